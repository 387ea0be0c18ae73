package com.velveza.aidata.phone.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dropbox.core.android.AuthActivity;
import com.velveza.aidata.phone.utility.helper.HelperDropboxClient;

/**
 * STAND-IN for Dropbox's OAuth sign-in, which is not rebuilt here: a plain screen where the user
 * enters the Dropbox server (empty = Dropbox's own hosts) and an access token (for the
 * replacement server of stubs/dropbox: the token it was started with). OK hands the token over the
 * way Dropbox's AuthActivity does (AuthActivity.result), so HelperDropbox.setLogin() reads it with
 * Auth.getOAuth2Token() and stores it in the "dropbox" preferences and the member table.
 */
public class DropboxTokenActivity extends Activity {
    EditText mServer;
    EditText mToken;
    Button mOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mServer = new EditText(this);
        mServer.setHint("Dropbox server (empty: api.dropboxapi.com)");
        mServer.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        mServer.setText(HelperDropboxClient.getServer(this));
        mToken = new EditText(this);
        mToken.setHint("Access token");
        mOk = new Button(this);
        mOk.setText(android.R.string.ok);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = mToken.getText().toString().trim();
                if (token.isEmpty()) {
                    return;
                }
                HelperDropboxClient.setServer(DropboxTokenActivity.this, mServer.getText().toString());
                Intent result = new Intent();
                result.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:");
                result.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token);
                result.putExtra(AuthActivity.EXTRA_UID, "0");
                AuthActivity.result = result;
                finish();
            }
        });
        layout.addView(mServer);
        layout.addView(mToken);
        layout.addView(mOk);
        setContentView(layout);
    }
}
