/*
 * Collects a feedback message and turns it into a mailto intent. The subject carries the app name
 * and the problem-or-suggestion label, and the body adds the app version, Android release, device
 * and the NasProperties lines. onCreate reads the extras and wires the send button. send() checks
 * the text, builds the intent and hands it to a chooser, then closes the screen.
 */
package com.velveza.feedback;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.nasdata.R;

/**
 * Feedback form: the user's message goes out by the device's mail app to the support address,
 * with the app, device and NAS facts appended.
 * Extras: MESSAGE_TYPE (boolean, true for a problem report, false for a suggestion) and APP_TYPE
 * (the app's name, put in the subject).
 */
public class MailSenderActivity extends Activity {
	public static final String MESSAGE_TYPE = "message_type";
	public static final String APP_TYPE = "app_type";

	private boolean mIsProblem;
	private String mAppName;
	private EditText mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_sender);
		// A missing MESSAGE_TYPE extra counts as a problem report.
		mIsProblem = getIntent().getBooleanExtra(MESSAGE_TYPE, true);
		mAppName = getIntent().getStringExtra(APP_TYPE);
		if (mAppName == null) {
			mAppName = getString(R.string.app_name);
		}
		((TextView) findViewById(R.id.txt_header_title)).setText(mIsProblem ? R.string.feedback_problem : R.string.feedback_suggestion);
		mMessage = findViewById(R.id.edt_mail_message);
		findViewById(R.id.btn_mail_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		String message = mMessage.getText().toString().trim();
		// The text is trimmed first, so a message of only spaces or newlines is refused like an
		// empty one and the form stays open.
		if (message.equals("")) {
			Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_LONG).show();
			return;
		}
		String version = "";
		try {
			// If the package lookup fails, the version stays empty and the footer shows the app
			// name followed by a blank.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		String body = message + "\n\n--\n" + mAppName + " " + version + "\nAndroid " + Build.VERSION.RELEASE + " ("
				+ Build.MANUFACTURER + " " + Build.MODEL + ")\n" + NasProperties.describe();
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_mail_address)));
		mail.putExtra(Intent.EXTRA_SUBJECT, "[" + mAppName + "] " + getString(mIsProblem ? R.string.feedback_problem : R.string.feedback_suggestion));
		mail.putExtra(Intent.EXTRA_TEXT, body);
		// This is checked before the chooser, so a device without a mail app gets a toast instead
		// of an empty chooser, and the typed text is kept.
		if (mail.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, R.string.feedback_no_mail_app, Toast.LENGTH_LONG).show();
			return;
		}
		startActivity(Intent.createChooser(mail, getString(R.string.feedback_send)));
		// The screen closes only after the chooser has been started.
		finish();
	}
}
