package com.velveza.aidata.phone.utility.helper;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.velveza.aidata.phone.activity.GoogleSignInStandInActivity;

import java.io.IOException;

/**
 * STAND-IN for Google sign-in, which this build does not rebuild (no Google account chooser, no Play
 * services tokens). GoogleSignInStandInActivity asks for an account name and an access token; the token
 * is kept here per account and sent as "Authorization: Bearer" on every Drive request. With no token,
 * or after the server rejects it, a request throws UserRecoverableAuthIOException whose intent opens the
 * same screen again, as Google's consent screen would (the app's request 102).
 */
public class GoogleSignInStandIn implements HttpRequestInitializer, HttpExecuteInterceptor,
		HttpUnsuccessfulResponseHandler {
	public static final String EXTRA_CONSENT = "google_signin_standin_consent";
	private static final String PREFS = "google_signin_standin";

	private final Context mContext;
	private String mAccountName;

	public GoogleSignInStandIn(Context context) {
		mContext = context.getApplicationContext();
	}

	public void setAccountName(String accountName) {
		mAccountName = accountName;
	}

	/** The picker of request 101: its result carries AccountManager.KEY_ACCOUNT_NAME. */
	public static Intent newChooseAccountIntent(Context context) {
		return new Intent(context, GoogleSignInStandInActivity.class);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void setToken(Context context, String accountName, String token) {
		if (token == null || token.isEmpty())
			prefs(context).edit().remove(accountName).commit();
		else
			prefs(context).edit().putString(accountName, token).commit();
	}

	public static String getToken(Context context, String accountName) {
		return accountName == null ? null : prefs(context).getString(accountName, null);
	}

	@Override
	public void initialize(HttpRequest request) {
		request.setInterceptor(this);
		request.setUnsuccessfulResponseHandler(this);
	}

	@Override
	public void intercept(HttpRequest request) throws IOException {
		String token = getToken(mContext, mAccountName);
		if (token == null) {
			Intent consent = newChooseAccountIntent(mContext)
					.putExtra(AccountManager.KEY_ACCOUNT_NAME, mAccountName)
					.putExtra(EXTRA_CONSENT, true);
			throw new UserRecoverableAuthIOException(new UserRecoverableAuthException("NeedPermission", consent));
		}
		request.getHeaders().setAuthorization("Bearer " + token);
	}

	@Override
	public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
		// A rejected token is dropped; the retry then asks for consent (see intercept).
		if (response.getStatusCode() == 401 && mAccountName != null && getToken(mContext, mAccountName) != null) {
			setToken(mContext, mAccountName, null);
			return supportsRetry;
		}
		return false;
	}
}
