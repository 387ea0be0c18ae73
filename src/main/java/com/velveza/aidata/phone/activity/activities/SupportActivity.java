/*
 * Shows the support layout and gives its two buttons one shared listener. The listener opens
 * MailSenderActivity and passes it the app name and the kind of message.
 */
package com.velveza.aidata.phone.activity.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velveza.feedback.MailSenderActivity;
import com.velveza.nasdata.R;

/**
 * Support and feedback: report a problem or suggest a feature, each through the feedback mail.
 */
public class SupportActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		View.OnClickListener feedback = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SupportActivity.this, MailSenderActivity.class);
				// MESSAGE_TYPE is true for the problem button and false for the suggestion button;
				// the two are told apart by the clicked view's id.
				intent.putExtra(MailSenderActivity.MESSAGE_TYPE, v.getId() == R.id.btn_support_problem);
				intent.putExtra(MailSenderActivity.APP_TYPE, getString(R.string.app_name));
				startActivity(intent);
			}
		};
		findViewById(R.id.btn_support_problem).setOnClickListener(feedback);
		findViewById(R.id.btn_support_suggestion).setOnClickListener(feedback);
	}
}
