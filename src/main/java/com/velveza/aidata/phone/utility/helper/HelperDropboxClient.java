package com.velveza.aidata.phone.utility.helper;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Builds the Dropbox clients of both Dropbox helpers (the screens' HelperDropbox and the transfer
 * queues' drive_helpers.HelperDropbox), and keeps the "Dropbox server" setting they are built for:
 * file "dropbox", key "SERVER". Empty (the default) means Dropbox's own hosts; otherwise a base URL
 * such as http://127.0.0.1:8090 that every request of the SDK is sent to (the replacement server
 * of stubs/dropbox, see README).
 */
public class HelperDropboxClient {
    public static final String PREF_SERVER = "SERVER";

    public static String getServer(Context context) {
        return context.getSharedPreferences("dropbox", Context.MODE_PRIVATE).getString(PREF_SERVER, "");
    }

    public static void setServer(Context context, String url) {
        context.getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit()
                .putString(PREF_SERVER, url == null ? "" : url.trim()).apply();
    }

    /**
     * A new client for the token, against the server of the setting.
     */
    public static DbxClientV2 newClient(Context context, String accessToken) {
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("dropbox/sample-app").withUserLocale("en_US");
        String server = getServer(context);
        if (!server.isEmpty()) {
            config.withHttpRequestor(new DropboxServerRequestor(server));
        }
        return new DbxClientV2(config.build(), accessToken);
    }
}
