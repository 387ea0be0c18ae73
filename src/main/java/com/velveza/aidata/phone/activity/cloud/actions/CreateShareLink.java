/*
 * Collects share-link settings for a list of cloud files, obtains the link text, and sends it
 * through a chooser, mail, SMS or the clipboard. onCreate reads the member, cloud type, folder
 * path and file list from the intent, then sets up the controls for that cloud type. Velveza and
 * EZSYNC show option controls first, and the menu action opens the footer of delivery buttons. A
 * delivery button stores its channel in mShareType and calls getShareLink. For Velveza and EZSYNC,
 * that runs GetShareLink; its result fills mShareLinkList and mExpirationDate and opens a
 * confirmation dialog whose OK calls executeShareAction. Other clouds open the footer at once and
 * fill mShareLink before calling executeShareAction directly.
 */
package com.velveza.aidata.phone.activity.cloud.actions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.ezsync.Utilities.UtilEzSharelink;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataShareLink;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataShareLinkData;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataShareLink;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetShare;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxShare;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperTimer;
import com.velveza.nasdata.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

// This class is responsible for creating sharelink, setting and send
// sharelink.
@SuppressLint("SimpleDateFormat")
public class CreateShareLink extends CloudBaseActivity {

	private final static String TAG = CreateShareLink.class.getName();

	// For sharelink expiration date
	private final static int ID_DATEPICKER = 0;
	/**
	 * Delivery channels. A footer button stores one of these in mShareType, and executeShareAction
	 * reads it after the link is ready.
	 */
	private final static int SHARE_TYPE_ALL = 0;
	private final static int SHARE_TYPE_MAIL = 1;
	private final static int SHARE_TYPE_SMS = 2;
	private final static int SHARE_TYPE_CLIPBOARD = 3;

	/**
	 * Expiry mode sent to the server: 0 means a relative days-hours span, 1 means the end of a
	 * chosen date, and 2 means no expiry. It starts at 1 to match rb_date, which setView checks.
	 * getShareLink and GetShareLink.onPostExecute both read it.
	 */
	private int mType = 1;
	/**
	 * Holds the chosen channel across the asynchronous link request, so it must be set before
	 * getShareLink runs.
	 */
	private int mShareType;
	/**
	 * Intent extra key whose value becomes mFolderPath. That path is passed to the share task, and
	 * its last segment names the zip in buildShareLinkString.
	 */
	public static final String FOLDER_PATH = "folder_path";

	/**
	 * Files to share. mFile caches the first one and stays null when the list is empty.
	 */
	private ArrayList<FileData> list;
	private FileData mFile;

	private ToggleButton switch_auth;
	private RadioButton rb_wan, rb_lan, rb_date, rb_time, rb_eternal, rb_links, rb_zip;
	private LinearLayout layout_share_as, layout_action, mask;
	private EditText edt_password;
	private TextView txt_expiration;
	private Spinner spinner_days, spinner_hours;
	private ProgressDialog loading;

	/**
	 * mExpirationDate is shown in the confirmation dialog. For clouds other than Velveza and
	 * EZSYNC, mShareLink holds the finished text. For Velveza and EZSYNC it holds the first
	 * returned link.
	 */
	private String mExpirationDate, mShareLink, mDays, mHours, mHyperShareLink, mFolderPath;
	/**
	 * One entry per link returned by the server, filled in GetShareLink.onPostExecute. Zip mode
	 * reads only index 0; links mode reads every entry.
	 */
	private ArrayList<RetAiDataShareLinkData> mShareLinkList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_share_link);

		// init must run first because setView reads _cloudType and list. The adapters need the
		// spinners that findView binds.
		init();
		findView();
		setView();
		setExpirationDaysAdapter();
		setExpirationHoursAdapter();

		// For clouds other than AiMaster and Ezsync, show the share actions
		// right away.
		if (_cloudType.equals(EnumMember.Type.Velveza) || _cloudType.equals(EnumMember.Type.EZSYNC)) {
		} else {
			goCreateSharelink();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no current member, all cloud activities are removed, the inherited flag is set, and
		// the launcher opens with CLEAR_TOP before this activity finishes.
		if (AiDataApp.getCurrentMember() == null) {
			AiDataApp.removeAllCloudActivity();
			isRemoveAllCloudActivity = true;
			Intent it = new Intent(this, LauncherActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			finish();
		}
	}

	private void init() {
		getSupportActionBar().setTitle(R.string.CREATE_SHARE_LINK);
		_member = (Member) getIntent().getSerializableExtra("member");
		// The cloud type defaults to Velveza's value when the "cloud_type" extra is absent.
		_cloudType = EnumMember.Type.getKey(getIntent().getIntExtra("cloud_type", EnumMember.Type.Velveza.getValue()));
		mFolderPath = getIntent().getExtras().getString(FOLDER_PATH);
		// Ezsync keeps its share list in UtilEzSharelink
		if (_cloudType.equals(EnumMember.Type.EZSYNC)) {
			list = new ArrayList<FileData>();
			list.addAll(UtilEzSharelink.getInstance().getShareList());
		} else {
			// The "list" extra is a parcelable list whose first element is itself the ArrayList of
			// FileData.
			list = (ArrayList<FileData>) getIntent().getExtras().getParcelableArrayList("list").get(0);
		}
		// When the list is empty, mFile stays null. buildShareLinkString reads mFile only in zip
		// mode with at most one file.
		if (list != null && list.size() > 0)
			mFile = list.get(0);
	}

	private void findView() {
		txt_expiration = (TextView) findViewById(R.id.txt_expiration);
		edt_password = (EditText) findViewById(R.id.edt_password);
		switch_auth = (ToggleButton) findViewById(R.id.switch_auth);
		rb_wan = (RadioButton) findViewById(R.id.rb_wan);
		rb_lan = (RadioButton) findViewById(R.id.rb_lan);
		layout_action = (LinearLayout) findViewById(R.id.layout_action);
		mask = (LinearLayout) findViewById(R.id.mask);
		spinner_days = (Spinner) findViewById(R.id.spinner_days);
		spinner_hours = (Spinner) findViewById(R.id.spinner_hours);
		rb_date = (RadioButton) findViewById(R.id.rb_date);
		rb_time = (RadioButton) findViewById(R.id.rb_time);
		rb_zip = (RadioButton) findViewById(R.id.rb_zip);
		rb_links = (RadioButton) findViewById(R.id.rb_links);
		rb_eternal = (RadioButton) findViewById(R.id.rb_eternal);
		layout_share_as = (LinearLayout) findViewById(R.id.layout_share_as);
	}

	private void setView() {
		// The spinners start disabled because the default expiry mode is a fixed date. Only
		// choosing rb_time enables them.
		spinner_days.setEnabled(false);
		spinner_hours.setEnabled(false);
		// Velveza and EZSYNC get the full option set: password toggle, WAN or LAN, expiry mode,
		// and zip or separate links. The defaults are WAN, date and zip.
		if (_cloudType.equals(EnumMember.Type.Velveza) || _cloudType.equals(EnumMember.Type.EZSYNC)) {

			switch_auth.setEnabled(true);
			switch_auth.setOnCheckedChangeListener(onCheckedChangedListener);
			rb_wan.setEnabled(true);
			rb_lan.setEnabled(true);
			rb_wan.setChecked(true);
			rb_wan.setOnClickListener(onRBCheckedchangedListener);
			rb_lan.setOnClickListener(onRBCheckedchangedListener);

			rb_date.setEnabled(true);
			rb_time.setEnabled(true);
			rb_eternal.setEnabled(true);
			rb_date.setChecked(true);
			rb_eternal.setOnClickListener(onRBCheckedchangedListener);
			rb_date.setOnClickListener(onRBCheckedchangedListener);
			rb_time.setOnClickListener(onRBCheckedchangedListener);

			txt_expiration.setTextColor(getResources().getColor(R.color.actionbar_background));
			txt_expiration.setOnClickListener(mExpirationDateClickListener);

			layout_share_as.setVisibility(View.VISIBLE);
			rb_zip.setEnabled(true);
			rb_links.setEnabled(true);
			rb_zip.setChecked(true);
			rb_zip.setOnClickListener(onRBCheckedchangedListener);
			rb_links.setOnClickListener(onRBCheckedchangedListener);
		} else {
			// Other clouds get a greyed expiration text with no click listener and no share-as
			// row. Their branches in getShareLink ignore these options.
			txt_expiration.setTextColor(getResources().getColor(R.color.list_bg));
			layout_share_as.setVisibility(View.GONE);
		}
		// The initial text comes from HelperTimer. onCreateDialog parses it as MM-dd-yyyy, and
		// getShareLink appends "-23-59" to it in date mode.
		txt_expiration.setText(HelperTimer.getShareLinkFormatDate());

		// With one file the zip-or-links row is hidden, but rb_zip stays checked.
		// buildShareLinkString then uses that file's own name without ".zip".
		if (list.size() == 1) {
			layout_share_as.setVisibility(View.GONE);
		}
	}

	/**
	 * Footer button handlers (the View parameter suits a layout onClick). Each records the channel
	 * and starts fetching the link; delivery happens later in executeShareAction.
	 */
	public void shareAll(View v) {
		mShareType = SHARE_TYPE_ALL;
		getShareLink();
	}

	public void shareMail(View v) {
		mShareType = SHARE_TYPE_MAIL;
		getShareLink();
	}

	public void shareSMS(View v) {
		mShareType = SHARE_TYPE_SMS;
		getShareLink();
	}

	public void shareClipboard(View v) {
		mShareType = SHARE_TYPE_CLIPBOARD;
		getShareLink();
	}

	public void shareCancel(View v) {
		// Hides the footer and mask with an animation. It is also called from executeShareAction
		// and from the Back key.
		Animation anim = AnimationUtils.loadAnimation(CreateShareLink.this, R.anim.footer_disappear);
		layout_action.setAnimation(anim);
		layout_action.setVisibility(View.GONE);
		mask.setVisibility(View.GONE);

		// For clouds other than AiMaster and Ezsync, close this activity if
		// user cancels the share link.
		if (_cloudType.equals(EnumMember.Type.Velveza) || _cloudType.equals(EnumMember.Type.EZSYNC)) {
		} else {
			finish();
		}
	}

	private void executeShareAction() {
		// The footer is closed before delivery. For clouds other than Velveza and EZSYNC,
		// shareCancel also calls finish() here.
		shareCancel(null);
		switch (mShareType) {
		case SHARE_TYPE_ALL:
			// Plain text through a generic chooser under the email subject string.
			final Intent intent_all = new Intent(Intent.ACTION_SEND);
			intent_all.setType("text/*");
			intent_all.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_link));
			intent_all.putExtra(Intent.EXTRA_TEXT, buildShareLinkString(false));
			startActivity(Intent.createChooser(intent_all, getString(R.string.SHARE_TO)));
			break;
		case SHARE_TYPE_MAIL:
			final Intent intent_mail = new Intent(Intent.ACTION_SEND);
			// Mail uses text/html, and buildShareLinkString(true) passes each link through
			// Html.fromHtml after turning newlines into <br />.
			intent_mail.setType("text/html");
			intent_mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_link));
			intent_mail.putExtra(Intent.EXTRA_TEXT, buildShareLinkString(true));
			startActivity(Intent.createChooser(intent_mail, getString(R.string.msg_choose_email_client)));
			break;
		case SHARE_TYPE_SMS:
			// SMS opens the messaging view with the text in the "sms_body" extra.
			// goCreateSharelink shows this button only on devices with telephony.
			final Intent intent_sms = new Intent(Intent.ACTION_VIEW);
			intent_sms.putExtra("sms_body", buildShareLinkString(false));
			intent_sms.setType("vnd.android-dir/mms-sms");
			startActivity(intent_sms);
			break;
		case SHARE_TYPE_CLIPBOARD:
            // Copies the plain text under the clip label "mShareLink", then shows a confirmation
            // dialog.
            ClipboardManager mClipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("mShareLink", buildShareLinkString(false));
            mClipBoard.setPrimaryClip(mClipData);
            HelperDialog.getSimpleDialog(this, getString(R.string.CONFIRMATION), getString(R.string.COPIED_TO_CLIPBOARD)).show();
			break;
		}
	}

	/**
	 * Only the Velveza and EZSYNC path reaches this method. It appends the expiration so the user
	 * can review it. OK shows a progress dialog in the outer loading field, which
	 * buildShareLinkString dismisses.
	 */
	private void buildShareLinkDialog() {
		String link = buildShareLinkString(false);
		link = link + //
		"\n\n\n" + getString(R.string.EXPIRATION_DATE) + " : " + mExpirationDate;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share_link)//
				.setMessage(link)//
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loading = ProgressDialog.show(CreateShareLink.this, "", getString(R.string.LOADING));
						executeShareAction();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Example in zip mode with three files and mFolderPath "/docs/report": the result is
	 * "report.zip\n" plus the first link. In links mode each entry is "filePath\nlink", with a
	 * blank line between entries. In the email case the Spanned from Html.fromHtml joins the
	 * string through its toString().
	 */
	private String buildShareLinkString(boolean isEmail) {
		String links = "";
		if (_cloudType.equals(EnumMember.Type.Velveza) || _cloudType.equals(EnumMember.Type.EZSYNC)) {
			// one zip sharelink if user chose zip, else one link per file
			// (HTML for mail)
			if (rb_zip.isChecked()) {
				String fileName;
				if (list.size() <= 1) {
					fileName = mFile.getName();
				} else {
					// Takes the text after the last "/". With no slash, lastIndexOf gives -1, so
					// the whole path is used.
					fileName = mFolderPath.substring(mFolderPath.lastIndexOf("/") + 1);
				}
				links = fileName + (list.size() <= 1 ? "" : ".zip") + "\n"//
						+ (isEmail ? Html.fromHtml(mShareLinkList.get(0).getLink().replace("\n", "<br />")) : mShareLinkList.get(0).getLink());
			} else {
				for (int i = 0; i < mShareLinkList.size(); i++) {
					if (i == 0) {
						links = mShareLinkList.get(i).getFilePath() + "\n"//
								+ //
								(isEmail ? Html.fromHtml(mShareLinkList.get(i).getLink().replace("\n", "<br />")) : mShareLinkList.get(i).getLink());
					} else {
						links = links + "\n\n" + mShareLinkList.get(i).getFilePath() + "\n"//
								+ //
								(isEmail ? Html.fromHtml(mShareLinkList.get(i).getLink().replace("\n", "<br />")) : mShareLinkList.get(i).getLink());
					}
				}
			}
			// Dismisses the progress dialog opened by the OK button in buildShareLinkDialog.
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
		} else {
			// Other clouds have already stored the formatted text in mShareLink before this call.
			links = mShareLink;
		}
		return links;
	}

	/**
	 * Dispatches on cloud type. Velveza and EZSYNC request the link from the server; Dropbox and
	 * BoxNet run their own tasks; GoogleDrive and FTP use links already held on each FileData.
	 */
	private void getShareLink() {
		switch (_cloudType) {
		case Velveza:
		case EZSYNC:
			String mEndDate = "";
			switch (mType) {
			case 0:
				// Mode 0 sends "days-hours"; for example, day 1 with hour "05" gives "1-05". Mode
				// 1 sends "MM-dd-yyyy-23-59", the end of the chosen day. Mode 2 sends an empty end
				// date.
				mEndDate = spinner_days.getSelectedItem().toString() + "-" + spinner_hours.getSelectedItem().toString();
				break;
			case 1:
				mEndDate = txt_expiration.getText().toString() + "-23-59";
				break;
			case 2:
				mEndDate = "";
				break;
			}
			// The password is sent only when switch_auth is on; otherwise an empty string is sent.
			// The folder path goes in as the task's fileName argument.
			String host = HelperLogin.getHost(_member);
			// access mode: 0 for LAN, 1 for WAN; combine mode: 1 for zip
			AiDataShareLink shareLinkTask = new GetShareLink(this, host, mFolderPath,//
					ParamAiDataFiles.getShareLinkParam(_member, HelperTimer.getShareLinkFormat(), list, mType, mEndDate, switch_auth.isChecked() ? edt_password.getText().toString() : "", rb_lan.isChecked() ? 0 : 1, rb_zip.isChecked() ? 1 : 0));
			shareLinkTask.execute();
			break;
		case Dropbox:
			// These tasks fill mShareLink in onPostExecute and then call executeShareAction, with
			// no confirmation dialog.
			new GetDropboxShareLink(CreateShareLink.this, _member, list).execute();
			break;
		case BoxNet:
			new GetBoxnetShareLink(CreateShareLink.this, _member, list).execute();
			break;
		case GoogleDrive:
		case FTP:
			// Builds "\n\n\nname\nlink" per file without a network call. For example, files a and
			// b give "\n\n\na\nlinkA\n\n\nb\nlinkB".
			mShareLink = "";
			for (int i = 0; i < list.size(); i++) {
				mShareLink = mShareLink + //
				"\n\n\n" + list.get(i).getName();
				mShareLink = mShareLink + //
				"\n" + list.get(i).getShareLink();
			}
			executeShareAction();
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		// The action_share_link item in this menu opens the footer through goCreateSharelink.
		inflater.inflate(R.menu.action_menu_share_link, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_share_link:
			goCreateSharelink();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void goCreateSharelink() {
		Animation anim = AnimationUtils.loadAnimation(CreateShareLink.this, R.anim.footer_appear);
		layout_action.setAnimation(anim);
		layout_action.setVisibility(View.VISIBLE);
		mask.setVisibility(View.VISIBLE);
		// The SMS row is shown only when the device reports the telephony feature.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			((LinearLayout) findViewById(R.id.layout_action_sms)).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) findViewById(R.id.layout_action_sms)).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// When the footer's mask is showing, Back closes the footer instead of leaving for
			// Velveza and EZSYNC; other clouds finish. The method returns true for every key code.
			if (mask.getVisibility() == View.VISIBLE) {
				shareCancel(null);
				// For clouds other than AiMaster and Ezsync, close this
				// activity if user cancels the share link.
				if (_cloudType.equals(EnumMember.Type.Velveza) || _cloudType.equals(EnumMember.Type.EZSYNC)) {
				} else {
					finish();
				}
			} else
				finish();
			break;
		}
		return true;
	}

	/**
	 * Keeps its own progress dialog, separate from the outer loading field. On success,
	 * DropboxShare's getLinks becomes mShareLink. A failed non-null result shows a toast; a null
	 * result does nothing.
	 */
	private class GetDropboxShareLink extends DropboxShare {
		public GetDropboxShareLink(Activity activity, Member member, ArrayList<FileData> list) {
			super(activity, member, list);
		}

		ProgressDialog loading;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = ProgressDialog.show(CreateShareLink.this, "", getString(R.string.msg_waiting_share));
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			if (result != null && result.isSuccess()) {
				mShareLink = getLinks();
				executeShareAction();
			} else if (result != null) {
				HelperDialog.toast(CreateShareLink.this, result.getErrMsg());
			}
		};
	};

	/**
	 * On success it formats getShareFiles the same way as the GoogleDrive and FTP branch. Its
	 * local list hides the outer field.
	 */
	private class GetBoxnetShareLink extends BoxnetShare {
		public GetBoxnetShareLink(Activity activity, Member member, ArrayList<FileData> list) {
			super(activity, member, list);
		}

		ProgressDialog loading;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = ProgressDialog.show(CreateShareLink.this, "", getString(R.string.msg_waiting_share));
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			if (result != null && result.isSuccess()) {
				ArrayList<FileData> list = getShareFiles();
				mShareLink = "";
				for (int i = 0; i < list.size(); i++) {
					mShareLink = mShareLink + //
					"\n\n\n" + list.get(i).getName();
					mShareLink = mShareLink + //
					"\n" + list.get(i).getShareLink();
				}
				executeShareAction();
			} else if (result != null) {
				HelperDialog.toast(CreateShareLink.this, result.getErrMsg());
			}
		};
	};

	/**
	 * Server request for Velveza and EZSYNC. The fileName argument receives mFolderPath from
	 * getShareLink.
	 */
	private class GetShareLink extends AiDataShareLink {

		public GetShareLink(Context context, String host, String fileName, String params) {
			super(context, host, fileName, params);
		}

		ProgressDialog loading;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = ProgressDialog.show(CreateShareLink.this, "", getString(R.string.msg_waiting_share));
		}

		@Override
		protected void onPostExecute(RetAiDataShareLink result) {
			super.onPostExecute(result);
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			if (result != null) {
				// Success also requires at least one data entry; otherwise the error code is
				// mapped to a message and shown as a toast.
				if (result.isSuccess() && result.getDatas().size() > 0) {
					// Never-expiring links show the localized FOREVER text instead of the server's
					// date.
					if (mType == 2) {
						mExpirationDate = getString(R.string.FOREVER);
					} else {
						mExpirationDate = result.getExpirationDate();
					}
					// reason ArrayList : for single part or multi part.
					mShareLinkList = new ArrayList<RetAiDataShareLinkData>();
					// Copies every returned entry so both zip mode and links mode can read them.
					// mShareLink keeps the first link.
					for (int i = 0; i < result.getDatas().size(); i++) {
						mShareLinkList.add(result.getDatas().get(i));
					}
					mShareLink = result.getDatas().get(0).getLink();
					buildShareLinkDialog();
				} else {
					HelperDialog.toast(CreateShareLink.this, RetAiDataErrorMsg.getErrorMsg(CreateShareLink.this, result.getErrCode()));
				}
			}
		};
	};

	/**
	 * Keeps each option group to one checked button by unchecking its siblings by hand. The expiry
	 * buttons also set mType and enable either the spinners or the date text.
	 */
	private View.OnClickListener onRBCheckedchangedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rb_wan:
				if (rb_wan.isChecked()) {
					rb_lan.setChecked(false);
					rb_wan.setChecked(true);
				}
				break;
			case R.id.rb_lan:
				if (rb_lan.isChecked()) {
					rb_lan.setChecked(true);
					rb_wan.setChecked(false);
				}
				break;

			case R.id.rb_date:
				if (rb_date.isChecked()) {
					mType = 1;
					spinner_days.setEnabled(false);
					spinner_hours.setEnabled(false);
					txt_expiration.setEnabled(true);
					txt_expiration.setTextColor(getResources().getColor(R.color.actionbar_background));
					rb_date.setChecked(true);
					rb_time.setChecked(false);
					rb_eternal.setChecked(false);
				}
				break;
			case R.id.rb_time:
				if (rb_time.isChecked()) {
					mType = 0;
					spinner_days.setEnabled(true);
					spinner_hours.setEnabled(true);
					txt_expiration.setEnabled(false);
					txt_expiration.setTextColor(getResources().getColor(R.color.list_bg));
					rb_date.setChecked(false);
					rb_time.setChecked(true);
					rb_eternal.setChecked(false);
				}
				break;
			case R.id.rb_eternal:
				if (rb_eternal.isChecked()) {
					mType = 2;
					spinner_days.setEnabled(false);
					spinner_hours.setEnabled(false);
					txt_expiration.setEnabled(false);
					txt_expiration.setTextColor(getResources().getColor(R.color.list_bg));
					rb_date.setChecked(false);
					rb_time.setChecked(false);
					rb_eternal.setChecked(true);
				}
				break;
			case R.id.rb_zip:
				if (rb_zip.isChecked()) {
					rb_links.setChecked(false);
					rb_zip.setChecked(true);
				}
				break;
			case R.id.rb_links:
				if (rb_links.isChecked()) {
					rb_links.setChecked(true);
					rb_zip.setChecked(false);
				}
				break;
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener onCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Shows and enables the password field only while the toggle is on. getShareLink reads
			// its text only in that state.
			edt_password.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			edt_password.setEnabled(isChecked);
			edt_password.setTextColor(isChecked ? getResources().getColor(R.color.actionbar_background) : getResources().getColor(R.color.list_bg));
		}
	};

	private void setExpirationDaysAdapter() {
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_textview_share_link);
		adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown_share_link);

		// Days run from "0" to "31". setSelection(1) makes "1" the default.
		for (int i = 0; i < 32; i++) {
			adapter.add(String.valueOf(i));
		}
		spinner_days.setAdapter(adapter);
		spinner_days.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mDays = spinner_days.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinner_days.setSelection(1);
	}

	private void setExpirationHoursAdapter() {
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_textview_share_link);
		adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown_share_link);

		// Hours run from "00" to "23", padded to two digits; for example, i = 7 gives "07". The
		// default is "00".
		for (int i = 0; i < 24; i++) {
			String value;
			if (i < 10) {
				value = "0" + i;
			} else {
				value = "" + i;
			}
			adapter.add(value);
		}
		spinner_hours.setAdapter(adapter);
		spinner_hours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mHours = spinner_hours.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinner_hours.setSelection(0);
	}

	/**
	 * showDialog creates each managed dialog once, so this runs on the first tap. The picker opens
	 * on today, with its minimum set to the date then shown in txt_expiration. If that text does
	 * not parse as MM-dd-yyyy, no minimum is set.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog mDialog = null;
		DatePickerDialog mDatePickerDialog;

		switch (id) {
		case ID_DATEPICKER:
			mDatePickerDialog = new DatePickerDialog(//
					this, //
					myDateSetListener,//
					Calendar.getInstance().get(Calendar.YEAR),//
					Calendar.getInstance().get(Calendar.MONTH),//
					Calendar.getInstance().get(Calendar.DATE));
			mDialog = mDatePickerDialog;

			SimpleDateFormat sharelinkFormat = new SimpleDateFormat("MM-dd-yyyy");
			Date date;
			try {
				date = sharelinkFormat.parse(txt_expiration.getText().toString());
				mDatePickerDialog.getDatePicker().setMinDate(date.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		}
		return mDialog;
	}

	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String mMonth = "";
			String mDay = "";
			// The month index starts at zero, so 1 is added and both parts are padded. For
			// example, month index 2 and day 5 give "03-05-" followed by the year.
			if (monthOfYear + 1 < 10) {
				mMonth = "0" + (monthOfYear + 1);
			} else {
				mMonth = "" + (monthOfYear + 1);
			}

			if (dayOfMonth < 10) {
				mDay = "0" + dayOfMonth;
			} else {
				mDay = "" + dayOfMonth;
			}

			txt_expiration.setText(mMonth + "-" + mDay + "-" + year);
		}
	};

	private TextView.OnClickListener mExpirationDateClickListener = new TextView.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the date picker. This listener is attached only for Velveza and EZSYNC, and
			// the text is disabled in the time and never-expire modes.
			showDialog(ID_DATEPICKER);
		}
	};
}
