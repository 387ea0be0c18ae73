package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataDelete;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataShareLink;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataShareLinkData;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataDelete;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataShareLink;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetDelete;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetGetFile;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxDelete;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxShare;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPDelete;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPSearch;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveDelete;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperTimer;
import com.velveza.nasdata.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

@SuppressLint({ "NewApi", "DefaultLocale", "InflateParams" })
public class FileListActivity extends CloudBaseActivity implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener{
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstDisplayListener;
	private ProgressDialog mDialogDelete;
	// This holds the menu action id that decides which rows show a checkbox in edit mode.
	private int mActionType;
	private ArrayList<FileData> mFileList;
	//----- Debug -----
	private boolean mDebugMode = false;
	// This is an alias for the activity, used by the inner task classes for toasts.
	private final Activity mThisActivity = this;
	// This is passed to setFileList after deletes, so the redrawn list keeps the current search
	// mode.
	private boolean mSearchMode = false;
	// While this is set, the FTP search skips its base pre-execute step.
	private boolean mRefreshMode = false;

	// Adapter for the file rows. It reads mActionType and _cloudType from the enclosing activity.
	class MyFileListAdapter extends BaseAdapter{
		private Activity mActivity;
		private ArrayList<FileData> mFiles;
		private EnumMember.Type mType = EnumMember.Type.Velveza;
		private boolean mIsOpenCheck = false;

		public MyFileListAdapter(Activity activity, ArrayList<FileData> filelist, EnumMember.Type type){
			mActivity = activity;
			mFiles = filelist;
			mType = type;
		}

		public void setOpenCheck(boolean open){

			mIsOpenCheck = open;
		}

		public boolean isOpenCheck(){

			return mIsOpenCheck;
		}

		@Override
		public int getCount() {

			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {

			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The id is the position, so ids are not stable when the list changes.
			return position;
		}

		/**
		 * This swaps the backing list but does not call notifyDataSetChanged; the caller has to
		 * refresh the view.
		 */
		public void setContent(ArrayList<FileData> filelist){
			mFiles = filelist;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ItemHolder holder;
			if(convertView == null){
				convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_files, null);
				holder = new ItemHolder();
				holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rlv_file_item);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_selected);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_kind);
				holder.fileName = (TextView) convertView.findViewById(R.id.txt_file_name);
				holder.fileLayout = (RelativeLayout) convertView.findViewById(R.id.llv_file_data);
				holder.fileSize = (TextView) convertView.findViewById(R.id.txt_file_size);
				holder.fileModTime = (TextView) convertView.findViewById(R.id.txt_file_modify_time);
				convertView.setTag(holder);
			}else{
				holder = (ItemHolder) convertView.getTag();
			}

			FileData file = mFiles.get(position);


			// Checkbox visibility is decided per action, and it is changed only when it differs
			// from the current state. That way the open or close animation plays only on a real
			// change, not on every rebind of a recycled row.
			if(isOpenCheck()){
				switch(mActionType){
				case R.id.action_mail:
				case R.id.action_compress:
				case R.id.action_rename:
				case R.id.action_remove:

					//recycle Bin can not use it.
					if(checkIsRecycleBin(file.getItemType())){

						holder.checkBox.setVisibility(View.GONE);

						break;
					}
					if(holder.checkBox.getVisibility() == View.GONE){
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_open));
					}
					break;

				case R.id.action_create_folder:
				case R.id.action_upload:
				case R.id.action_sort:
				case R.id.action_select_all:
					if(holder.checkBox.getVisibility() == View.VISIBLE){
						holder.checkBox.setVisibility(View.GONE);
						holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_close));
					}
					break;

				case R.id.action_copy:
				case R.id.action_move:
					if(holder.checkBox.getVisibility() == View.GONE){
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_open));
					}
					break;
				case R.id.action_download:
					// Files are always selectable for download. Folders are selectable only for
					// the cloud types listed here; for any other type the box is hidden.
					if (!file.getKind().equals(EnumFile.Kind.Folder)
							|| _cloudType.equals(EnumMember.Type.Velveza)
							|| _cloudType.equals(EnumMember.Type.Dropbox)
							|| _cloudType.equals(EnumMember.Type.FTP)
							|| _cloudType.equals(EnumMember.Type.GoogleDrive)
							|| _cloudType.equals(EnumMember.Type.BoxNet)) {
						if (holder.checkBox.getVisibility() == View.GONE) {
							holder.checkBox.setVisibility(View.VISIBLE);
							holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_open));
						}
					} else {
						if (holder.checkBox.getVisibility() == View.VISIBLE) {
							holder.checkBox.setVisibility(View.GONE);
							holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_close));
						}
					}
					break;

				case R.id.action_decompress:
					// Only archives of kind Compress can be picked for decompress. Every other row
					// hides its box.
					if(file.getKind().equals(EnumFile.Kind.Compress)){
						if(holder.checkBox.getVisibility() == View.GONE){
							holder.checkBox.setVisibility(View.VISIBLE);
							holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_open));
						}
					}else{
						if(holder.checkBox.getVisibility() == View.VISIBLE){
							holder.checkBox.setVisibility(View.GONE);
							holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_close));
						}
					}
					break;

				case R.id.action_recycle_restore:
				case R.id.action_location:

					if(holder.checkBox.getVisibility() == View.GONE){
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_open));
					}
					break;

				default:
					break;

				}
			}else{
				if(holder.checkBox.getVisibility() == View.VISIBLE){
					holder.checkBox.setVisibility(View.GONE);
					holder.itemLayout.setAnimation(AnimationUtils.loadAnimation(FileListActivity.this, R.anim.anim_checkbox_close));
				}
			}
			// The checked state comes from the FileData on every bind, because the holder may
			// still carry another row's state.
			holder.checkBox.setChecked(file.isChecked());
			holder.fileName.setText(file.getName());
			// The detail block is hidden by default and shown again only for non-folders, so
			// folders never show a stale size from a recycled row.
			holder.fileLayout.setVisibility(View.GONE);


			String host = HelperLogin.getHost(_member);


			String link = null;
			if (Integer.parseInt(HelperLogin.getVersion()) >= 322)
				link = createDisplayLink(FileListActivity.this, _member, file, host, false);
			else {
				link = host;
				link += "/portal/apis/fileExplorer/download.cgi?";
				link += ParamAiDataFiles.getPreviewFileParam(_member, file.getId(), file.getName());

				if (((AiDataApp) mActivity.getApplicationContext()).useSSLConnection) {
					link = "https://" + link;
				} else {
					link = "http://" + link;
				}
			}

			// Rows are recycled, so the icon size is reset to 45dp on every bind. Image rows then
			// enlarge it to 50dp.
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(Utility.convertDpToPixel(45, FileListActivity.this), Utility.convertDpToPixel(45, FileListActivity.this));

			holder.imgIcon.setLayoutParams(para);
			// Google Drive ignores the built link and loads the thumbnail path that comes with the
			// file.
			if(_cloudType.equals(EnumMember.Type.GoogleDrive)){
				link = file.getThumbnailPath();
			}

			if (!file.getKind().equals(EnumFile.Kind.Folder)) {
				//set image
				switch(file.getKind()){
				case Compress:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_compress);
					break;

				case Video:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_video);
					break;

				case Music:
				case Audio:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_music);
					break;

				case Image:
				case Graph:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_image);
					holder.imgIcon.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertDpToPixel(50, FileListActivity.this), Utility.convertDpToPixel(50, FileListActivity.this)));

					// Dropbox and Box thumbnails go through their own helpers using the file id.
					// Every other type loads the link through the shared image loader. The Dropbox
					// helper is created on first use.
					if(_cloudType.equals(EnumMember.Type.Dropbox)){
						if(dropboxApi == null){
							dropboxApi = new HelperDropbox(FileListActivity.this);
						}
						dropboxApi.displayThumbnail(holder.imgIcon, file.getId(), imageLoader, options);
					}else if(_cloudType.equals(EnumMember.Type.BoxNet)){
						HelperBoxNet.displayThumbnail(holder.imgIcon, file.getId(), imageLoader, options);
					}else{
						imageLoader.displayImage(link, holder.imgIcon, options, animateFirstDisplayListener);
					}
					break;

				default:
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_other);
					break;
				}

				//set Txt
				holder.fileLayout.setVisibility(View.VISIBLE);

				String date = HelperTimer.unifiedTimeStamp(FileListActivity.this, file.getModifyTime(), mType);
				// The date format follows the adapter's mType, which can differ from _cloudType
				// used for the link. Dropbox and the default branch show the raw modify time; the
				// others show the unified timestamp.
				switch(mType){
					case Velveza:
					case BoxNet:
						holder.fileSize.setText(file.getFileSize() + " - " + date);
						break;

					case Dropbox:
						holder.fileSize.setText(file.getFileSize() + " - " + file.getModifyTime());
						break;

					case GoogleDrive:
						// Google Drive hides the size line when the reported size is 0.
						holder.fileSize.setVisibility(file.getSize() == 0 ? View.GONE : View.VISIBLE);
						holder.fileSize.setText(file.getFileSize() + " - " + date);
						break;

					default:
						holder.fileSize.setText(file.getFileSize() + " - " + file.getModifyTime());
						break;
				}

				holder.fileModTime.setText("");
			} else {
				//recycle bin
				if (checkIsRecycleBin(file.getItemType())) {
					holder.imgIcon.setImageResource(R.drawable.ic_recycle_bin);
				} else {
					holder.imgIcon.setImageResource(R.drawable.ic_file_type_folder);
				}
			}

			return convertView;
		}



		/**
		 * Holds the row views so they are looked up only once, when the row is inflated.
		 */
		public class ItemHolder{
			RelativeLayout itemLayout;
			CheckBox checkBox;
			ImageView imgIcon;
			TextView fileName;
			RelativeLayout fileLayout;
			TextView fileSize;
			TextView fileModTime;
		}
	}

	public class GetBoxnetFile extends BoxnetGetFile {
		private FileData mFile;

		public GetBoxnetFile(Activity activity, Member member, String fileId) {
			super(activity, member, fileId);
		}

		public GetBoxnetFile(Activity activity, Member member, String fileId, FileData file) {
			super(activity, member, fileId);
			mFile = file;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			openFile(getFile().getSharedLink().getUrl(), mFile, mFile.getName(), mFile.getKind());
		}
	}

	public class getDropBoxLink extends AsyncTask<FileData, Void, String>{
		FileData file;
		ProgressDialog mDialog;
		public getDropBoxLink(FileData file){
			this.file = file;
			mDialog = new ProgressDialog(FileListActivity.this);
			mDialog.setMessage(getString(R.string.msg_waiting));

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The wait dialog is shown before the link request and dismissed when it completes.
			if(mDialog != null && !mDialog.isShowing()){
				mDialog.show();
			}
		}

		@Override
		protected String doInBackground(FileData... params) {

			return dropboxApi.getLink(file);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(mDialog.isShowing()){
				mDialog.dismiss();
			}
			openFile(file.getId(), file, file.getName(), file.getKind());
		}
	}

	private class GetDropboxShareLink extends DropboxShare {

		public GetDropboxShareLink(Activity activity, Member member, ArrayList<FileData> files) {
			super(activity, member, files);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if (result != null && result.isSuccess()) {
				sendEmail(getLinks());
			} else {
				HelperDialog.toast(mThisActivity, result.getErrMsg());
			}
		}
	}

	private class GetShareLink extends AiDataShareLink{

		public GetShareLink(Context context, String host, String params, String postData) {
			super(context, host, params, postData);
		}

		@Override
		protected void onPostExecute(RetAiDataShareLink result) {
			super.onPostExecute(result);
			if(result != null){
				// Only the first link in the result is mailed. A failed or empty result shows a
				// toast, and a null result does nothing.
				if(result.isSuccess() && result.getDatas().size() > 0){
					String link = ((RetAiDataShareLinkData) result.getDatas().get(0)).getLink();
					sendEmail(link);
				}else{
					HelperDialog.toast(mThisActivity, RetAiDataErrorMsg.getErrorMsg(mThisActivity, result.getErrCode()));
				}
			}
		}
	}

	private class ActDropboxAction extends GetDropbox{
		private EnumFile.Actions mActions;
		public ActDropboxAction(Member member, HelperDropbox api, EnumFile.Actions actions) {
			super(member, api);
			mActions = actions;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (FileListActivity.this.mDialog.isShowing()) {
				FileListActivity.this.mDialog.dismiss();
			}

			if(result){
				AiDataApp app = (AiDataApp)getApplication();
				// The copy or move continues only when a member is already selected (id other than
				// -1). That selection is then replaced with this member. A failed result shows the
				// login error instead.
				if(app.getSelectedMemberId() != -1){
					app.setSelectedMemberId(mMember.getId());

					goCopyOrMoveActions(mActions);
				}
			}else{
				showLoginError(null);
			}
		}
	}

	public class DelDropboxFiles extends DropboxDelete {

		public DelDropboxFiles(Activity activity, Member member, ArrayList<FileData> files) {
			super(activity, member, files);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mDialogDelete.isShowing()) {
				mDialogDelete.show();
			}
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if(mDialogDelete.isShowing()){
				mDialogDelete.dismiss();
			}
			if(result != null){
				if(result.isSuccess()){
					AiDataApp app = (AiDataApp)getApplication();
					// On success the selected items are removed from the list using FileData
					// equality. The list is then redrawn in the current search mode before edit
					// mode ends.
					mFileList.removeAll(app.getSelectedAction());
					setFileList(mSearchMode);
					removeEditMode();
				}else{
					HelperDialog.toast(mThisActivity, RetAiDataErrorMsg.getErrorMsg(mThisActivity, result.getErrCode()));
				}
			}
		}
	}

	public class DelBoxnetFiles extends BoxnetDelete {

		public DelBoxnetFiles(Member member, ArrayList<FileData> files) {
			super(FileListActivity.this, member, files);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mDialogDelete.isShowing()) {
				mDialogDelete.show();
			}
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if(mDialogDelete.isShowing()){
				mDialogDelete.dismiss();
			}
			if(result != null){
				if(result.isSuccess()){
					AiDataApp app = (AiDataApp)getApplication();
					mFileList.removeAll(app.getSelectedAction());
					setFileList(mSearchMode);
					removeEditMode();
				}else{
					HelperDialog.toast(mThisActivity, RetAiDataErrorMsg.getErrorMsg(mThisActivity, result.getErrCode()));
				}
			}
		}
	}

	public class DelGoogleDriveFiles extends GoogleDriveDelete {

		public DelGoogleDriveFiles(Activity activity, Member member, ArrayList<FileData> files) {
			super(activity, member, files);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if(mDialogDelete.isShowing()){
				mDialogDelete.dismiss();
			}
			if(result != null){
				if(result.isSuccess()){
					AiDataApp app = (AiDataApp)getApplication();
					mFileList.removeAll(app.getSelectedAction());
					setFileList(mSearchMode);
					removeEditMode();
				}else{
					HelperDialog.toast(mThisActivity, RetAiDataErrorMsg.getErrorMsg(mThisActivity, result.getErrCode()));
				}
			}
		}
	}

	public class DelFTPFiles extends FTPDelete{
		public DelFTPFiles(Activity activity, Member member, ArrayList<FileData> files) {
			super(activity, member, files);
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			if(result.isSuccess()){
				AiDataApp app = (AiDataApp)getApplication();
				mFileList.removeAll(app.getSelectedAction());
				setFileList(mSearchMode);
				removeEditMode();
			}
		}
	}

	private class DelFiles extends AiDataDelete{

		public DelFiles(Context context, String host, String params, String postData, Stack stack) {
			// The member's SSL-only flag is passed through to the delete request.
			super(context, host, params, postData, _member.getSSLOnly(), stack, _member);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!mDialogDelete.isShowing()){
				mDialogDelete.show();
			}
		}

		@Override
		protected void onPostExecute(RetAiDataDelete result) {
			super.onPostExecute(result);
			if(mDialogDelete.isShowing()){
				mDialogDelete.dismiss();
			}
			// A null result is reported as a connection time-out. A non-null failure shows the
			// message for its error code.
			if(result != null){
				if(result.isSuccess()){
					AiDataApp app = (AiDataApp)getApplication();
					mFileList.removeAll(app.getSelectedAction());
					setFileList(mSearchMode);
					removeEditMode();
				}else{
					HelperDialog.toast(FileListActivity.this, RetAiDataErrorMsg.getErrorMsg(FileListActivity.this, result.getErrCode()));
				}
			}else{
				HelperDialog.toast(FileListActivity.this, getString(R.string.msg_connect_time_out));
			}
		}
	}

	public class SearchFTP extends FTPSearch{
		public SearchFTP(Activity activity, Member member, String path, String condition) {
			super(activity, member, path, condition);
		}

		@Override
		protected void onPreExecute() {
			// During a refresh the base pre-execute step is skipped. The search itself still runs.
			if(!mRefreshMode){
				super.onPreExecute();
			}
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);

			if (result.isSuccess()) {
				FileListActivity.this.mFileList = getFileList();
				setListView();
			}else{
				// Error -500 is treated as a login failure. The FTP client is disconnected and the
				// activity closes. Other errors leave the current list as it is.
				if (result.getErrCode() == -500){
					Toast.makeText(FileListActivity.this, getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
					if(mFTP != null && mFTP.getClient() != null){
						try {
							mFTP.getClient().disconnect();
						} catch (IOException e) {
							if(mDebugMode ){
								e.printStackTrace();
							}
						}
					}
					finish();
				}
			}
		}
	}
}
