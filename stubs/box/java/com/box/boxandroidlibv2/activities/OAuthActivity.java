// STAND-IN for Box's sign-in screen, used by this project; not Box's SDK and not a Box sign-in.
// Box's OAuth is not rebuilt: this screen asks nothing. It has the local account (LocalBoxAccount)
// issue a token pair and returns it the way the app reads a Box sign-in: result OK with the
// BoxAndroidOAuthData in extra "boxAndroidClient_oauth" (the app starts it with request 201).
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.box.boxandroidlibv2.LocalBoxAccount;
import com.box.restclientv2.exceptions.BoxRestException;

public class OAuthActivity extends Activity {
    public static final String EXTRA_OAUTH = "boxAndroidClient_oauth";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent data = new Intent();
            data.putExtra(EXTRA_OAUTH, LocalBoxAccount.get(this).issueTokens());
            setResult(RESULT_OK, data);
        } catch (BoxRestException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
