/*
 * Builds its form in code, without a layout: a title, three single-line fields and an OK button
 * stacked vertically. The server field starts with the saved Drive root URL, and the account field
 * starts with the caller's KEY_ACCOUNT_NAME extra. OK runs done, which checks the fields, saves
 * the URL and the token, and returns the account name.
 */
package com.velveza.aidata.phone.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velveza.aidata.phone.utility.helper.GoogleSignInStandIn;
import com.velveza.aidata.phone.utility.helper.HelperSetting;

/**
 * STAND-IN for Google's account chooser and consent screen (see GoogleSignInStandIn): a plain form for
 * the Drive server's root URL (a setting whose default is Google's), an account name and an access
 * token. OK keeps them and returns the name under AccountManager.KEY_ACCOUNT_NAME.
 */
public class GoogleSignInStandInActivity extends Activity {
	private EditText mServer;
	private EditText mAccount;
	private EditText mToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("Google Drive sign-in (stand-in, not Google's)");
		layout.addView(title);
		mServer = field(layout, "Drive server root URL", new HelperSetting(this).getGoogleDriveRootUrl());
		mAccount = field(layout, "Account name", intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		mToken = field(layout, "Access token", null);
		// Masks the token as it is typed, as a password field does.
		mToken.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> done());
		layout.addView(ok);
		setContentView(layout);
	}

	private EditText field(LinearLayout layout, String hint, String value) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		edit.setSingleLine(true);
		edit.setText(value);
		layout.addView(edit);
		return edit;
	}

	private void done() {
		String server = mServer.getText().toString().trim();
		String account = mAccount.getText().toString().trim();
		String token = mToken.getText().toString().trim();
		// Account and token are both required. When both are empty, only the account field gets
		// the error, and nothing is saved or returned.
		if (account.isEmpty() || token.isEmpty()) {
			(account.isEmpty() ? mAccount : mToken).setError(account.isEmpty() ? "Account name" : "Access token");
			return;
		}
		// An empty server field leaves the saved URL as it is. Otherwise a missing trailing slash
		// is added, so "root" is stored as "root/".
		if (!server.isEmpty())
			new HelperSetting(this).setGoogleDriveRootUrl(server.endsWith("/") ? server : server + "/");
		// The token is stored under the account before the result is set, so it is in place when
		// the caller reads the name.
		GoogleSignInStandIn.setToken(this, account, token);
		setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		finish();
	}
}
