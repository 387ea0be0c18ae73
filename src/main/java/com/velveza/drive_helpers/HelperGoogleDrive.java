/*
 * Keeps one shared helper that holds an OAuth2 credential with full Drive scope and builds a Drive
 * client from it only when first needed. The client is then reused until clear() drops it. Callers
 * get the instance, set an account name, then read the root folder id, create folders under a
 * parent, or stream a URL through the client's authorized request factory. The credential and
 * client are static, so every instance shares them. Download and folder-creation failures come
 * back as null rather than as exceptions.
 */
package com.velveza.drive_helpers;

import android.content.Context;

import com.velveza.ui.downloadhelper.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequestInitializer;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class HelperGoogleDrive {
    private Context context;
    private static HelperGoogleDrive mHelperGoogleDrive;
    private static GoogleAccountCredential mCredential;
    private static Drive mService;

    /**
     * The context passed on the first call is the one kept; later calls ignore their argument
     * until clear() runs.
     */
    public static HelperGoogleDrive getInstance(Context context) {
        if (mHelperGoogleDrive == null) {
            synchronized (HelperGoogleDrive.class) {
                if (mHelperGoogleDrive == null) {
                    mHelperGoogleDrive = new HelperGoogleDrive(context);
                }
            }
        }
        return mHelperGoogleDrive;
    }

    /**
     * Only the instance and client are dropped; the credential stays until the next getInstance
     * builds a new one.
     */
    public static void clear() {
        if (mService != null) {
            mService = null;
        }
        if (mHelperGoogleDrive != null)
            mHelperGoogleDrive = null;
    }

    /**
     * Sent as the request key on every Drive call through the initializer below.
     */
    private String getClientId() {
        return "YOUR_CLIENT_ID.apps.googleusercontent.com";
    }

    private HelperGoogleDrive(Context context) {
        this.context = context;

        mCredential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList("https://www.googleapis.com/auth/drive"));
    }

    /**
     * An account already selected is kept, so a later call with another name does not switch
     * accounts.
     */
    public void setAccountName(String accountName) {
        if (mCredential.getSelectedAccount() == null)
            mCredential.setSelectedAccountName(accountName);
        getDriveService();
    }

    /*
Build a Drive service object, authorized with the selected account.
*/
    public Drive getDriveService() {
        if (mService == null) {

            mService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                    mCredential).setApplicationName(context.getString(R.string.app_name)).setDriveRequestInitializer(new DriveRequestInitializer(getClientId())).build();
        }
        return mService;
    }

    /**
     * Going through the service's request factory applies the credential to the GET; the caller
     * owns and must close the stream.
     */
    public static InputStream download(Drive service, String url) {
        InputStream is = null;
        GenericUrl generic = new GenericUrl(url);
        try {
            HttpResponse resp = service.getRequestFactory().buildGetRequest(generic).execute();
            is = resp.getContent();
        } catch (IOException e) {
            // An error occurred.
        }
        return is;
    }

    /**
     * A failed request, the recoverable auth error among them, is thrown to the caller; any other
     * failure comes back as null.
     */
    public String getRootId() throws IOException, UserRecoverableAuthIOException {
        About about = null;
        try {
            about = getDriveService().about().get().execute();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Without a response, for example after a runtime error, the root id is null.
        return about == null ? null : about.getRootFolderId();
    }

    public File createFolder(String parentId, String name) {
        File newfolder = null;
        try {
            File content = new File();
            content.setTitle(name);
            // This mime type makes Drive create a folder instead of a file.
            content.setMimeType("application/vnd.google-apps.folder");
            ParentReference parentRef = new ParentReference();
            parentRef.setId(parentId);
            content.setParents(Arrays.asList(parentRef));
            // The returned metadata carries the new folder's id; on an IOException the result
            // stays null.
            newfolder = getDriveService().files().insert(content).execute();
        } catch (IOException e) {
        }
        return newfolder;
    }
}
