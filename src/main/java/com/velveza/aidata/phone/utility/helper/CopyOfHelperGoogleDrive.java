/*
 * Wraps the Google Drive v2 API for one signed-in account: choosing the account, building an
 * authorized Drive service, and renaming, deleting, copying, moving, creating folders and listing
 * files. The credential, the service and the single helper instance are static, so every caller of
 * getIntence shares them. setAccountName, directly or through setLogin, must run before any Drive
 * call so the service has an account. rename, remove, copy and update return false on an
 * IOException instead of throwing. getRootId and the list methods pass IOException on to the
 * caller.
 */
package com.velveza.aidata.phone.utility.helper;

import android.app.Activity;

import biz.mosil.webtools.R;

import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequestInitializer;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class CopyOfHelperGoogleDrive {

    /**
     * Rebuilt by each new instance, so it belongs to the activity that created the current helper.
     */
    private static GoogleAccountCredential mCredential;
    private static CopyOfHelperGoogleDrive mHelperGoogleDrive;
    private static Drive mService;

    private Activity mParentActivity;

    /**
     * The activity is used only when no instance exists yet. Later calls return the existing
     * helper, which stays tied to its first activity.
     */
    public static CopyOfHelperGoogleDrive getIntence(Activity activity)
    {
        if (mHelperGoogleDrive == null)
        {
            mHelperGoogleDrive = new CopyOfHelperGoogleDrive(activity);
        }

        return mHelperGoogleDrive;
    }

    /**
     * After this, the next getIntence builds a new helper and a new credential, so the account
     * must be set again.
     */
    public static void clear()
    {
        if (mService != null)
        {
            mService = null;
        }

        if (mHelperGoogleDrive != null)
        {
            mHelperGoogleDrive  = null;
        }
    }

    private String getClientId()
    {
        return "YOUR_CLIENT_ID.apps.googleusercontent.com";
    }


    private CopyOfHelperGoogleDrive(Activity activity) {
        this.mParentActivity = activity;
        mCredential = GoogleAccountCredential.usingOAuth2(
                mParentActivity,
                Arrays.asList(DriveScopes.DRIVE));
    }

    public void login() {
        // The chosen account comes back through the activity's onActivityResult under
        // REQUEST_GOOGLE_DRIVE_PICKER.
        mParentActivity.startActivityForResult(mCredential.newChooseAccountIntent(),
                CloudBaseActivity.REQUEST_GOOGLE_DRIVE_PICKER);
    }

    /**
     * Deletes the stored member row with this id, then drops the service and the instance so the
     * next getIntence starts fresh.
     */
    public void logout(long fid) {
        DBMember db = new DBMember(mParentActivity);
        db.remove(fid);

        mService = null;
        mHelperGoogleDrive = null;
    }

    public void setLogin(String accoutName)
    {
        if (mCredential != null)
        {
            HelperLogin helperLogin = new HelperLogin(mParentActivity);
            setAccountName(accoutName);
            helperLogin.setLoginByGoogleDrive(accoutName);
        }
    }

    public void setAccountName(String accoutName) {
        // An account that is already selected is kept, so a different name passed later has no
        // effect until a new helper is built.
        if (mCredential.getSelectedAccount() == null) {
            mCredential.setSelectedAccountName(accoutName);
        }


        getDriveService();
    }

    public Drive getDriveService() {
        // Built once and cached in a static field. It keeps the credential it was built with until
        // clear or logout sets it to null.
        if (mService == null) {
            mService = new Drive.Builder(
                    new NetHttpTransport(), new GsonFactory(), mCredential)
                    .setApplicationName(mParentActivity.getString(R.string.app_name))
                    .setDriveRequestInitializer(new DriveRequestInitializer(getClientId()))
                    .build();
        }

        return mService;
    }

    public boolean rename(String fileId, String name) {
        File file = new File();
        file.setTitle(name);

        boolean result = false;

        try {

            // The patch sends only the title, so other metadata is left unchanged. setFields
            // limits the response to that field.
            Drive.Files.Patch patchReq = getDriveService().files().patch(fileId, file);
            patchReq.setFields("title");

            patchReq.execute();

            result = true;
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * The GET goes through the service's request factory so the credential's token is attached.
     * The stream is returned open for the caller to read and close, or null on an I/O error.
     */
    public static InputStream download(Drive service, String fileUrl)
    {

        InputStream result = null;

        try {
            HttpResponse resp =
                    service.getRequestFactory().buildGetRequest(new GenericUrl(fileUrl))
                            .execute();

            result = resp.getContent();

        } catch (IOException e) {
        }

        return result;
    }

    public boolean remove(String fileId)
    {
        boolean result = false;

        try {
            getDriveService().files().delete(fileId).execute();

            result = true;

        } catch (IOException e) {

        }

        return result;
    }

    public boolean copy(String fileId, String dstFolderId)
    {
        // Starts true and becomes false on any exception.
        boolean result = true;
        try {
            File oriFile = getDriveService().files().get(fileId).execute();

            File file = new File();
            file.setTitle(oriFile.getTitle());
            file.setMimeType(oriFile.getMimeType());

            ParentReference parentRef = new ParentReference();

            // An empty destination means the Drive root: its id is fetched and the reference is
            // marked as root.
            if (dstFolderId.equals(""))
            {
                dstFolderId = getRootId();

                parentRef.setIsRoot(true);
            }

            parentRef.setId(dstFolderId);
            file.setParents(Arrays.asList(parentRef));

            Drive service = getDriveService();
            service.files().copy(fileId, file).execute();

        } catch (IOException e) {
            result = false;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public boolean update(String fileId, String dstFolderId)
    {
        boolean result = false;
        try {
            // Moves the file by replacing its parent list with the single destination. The first
            // old parent's link is copied in, so a file with no parents throws and the method
            // returns false.
            File oriFile = getDriveService().files().get(fileId).execute();

            File file = new File();
            file.setTitle(oriFile.getTitle());
            file.setMimeType(oriFile.getMimeType());

            ParentReference parentRef = new ParentReference();

            if (dstFolderId.equals(""))
            {
                dstFolderId = getRootId();

                parentRef.setIsRoot(true);
            }
            parentRef.setId(dstFolderId);
            parentRef.setSelfLink(oriFile.getSelfLink());
            parentRef.setParentLink(oriFile.getParents().get(0).getSelfLink());
            parentRef.setKind(oriFile.getKind());
            file.setParents(Arrays.asList(parentRef));

            Drive service = getDriveService();
            service.files().update(fileId, file).execute();

            result = true;

        } catch (IOException e) {
            result = false;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public boolean createFolder(String parentId, String name)
    {
        // True unless the insert throws an IOException; other exceptions propagate.
        boolean result = true;

        try {
            File file = new File();
            file.setTitle(name);
            // This MIME type makes Drive create a folder instead of an empty file.
            file.setMimeType("application/vnd.google-apps.folder");

            ParentReference parentRef = new ParentReference();
            parentRef.setId(parentId);
            file.setParents(Arrays.asList(parentRef));

            getDriveService().files().insert(file).execute();


        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    public String getRootId() throws IOException, UserRecoverableAuthIOException {
        About about = getDriveService().about().get().execute();
        return about.getRootFolderId();
    }

    /**
     * getRootId costs one About request, although with isRoot true getFileList queries the 'root'
     * alias and does not use the id.
     */
    public ArrayList<FileData> getRootList()
            throws IOException, UserRecoverableAuthIOException {
        return getFileList(getRootId(), true);
    }

    public ArrayList<FileData> getFileList(String folderId, boolean isRoot)
            throws IOException, UserRecoverableAuthIOException {

        ArrayList<FileData> allFile = new ArrayList<FileData>();
        ArrayList<FileData> files = new ArrayList<FileData>();
        ArrayList<FileData> folder = new ArrayList<FileData>();

        // A failed request, the auth one included, is thrown to the caller; other errors are
        // swallowed.
        try {
            Drive service = getDriveService();
            String q = null;
            if (isRoot) {
                q = "'root' in parents";
            } else {
                // For folder id abc the full query becomes 'abc' in parents and trashed = false.
                q = "'" + folderId + "' in parents";
            }


            // Every page is read, and items in the trash are left out.
            FileData file;

            for (File gFile : HelperGoogleDrive.listAll(service.files().list().setQ(q + " and trashed = false"))) {
                file = new FileData();
                file.setId(gFile.getId());
                file.setName(gFile.getTitle());

                // Google Docs files have no download URL; fall back to the PDF export
                if (gFile.getDownloadUrl() == null) {
                    if (gFile.getExportLinks() != null) {
                        file.setDownloadLink(gFile.getExportLinks().get(
                                "application/pdf"));
                    }
                } else {
                    file.setDownloadLink(gFile.getDownloadUrl());
                }

                file.setShareLink(gFile.getAlternateLink());

                // The kind checked below comes from this MIME type.
                file.setFileTypeByMimeType(gFile.getMimeType());
                file.setModifyTime(gFile.getModifiedDate().getValue());


                if (file.getKind().equals(EnumFile.Kind.Folder)) {
                    folder.add(file);
                } else {
                    // A missing size is stored as 0.
                    file.setSize((double)(gFile.getFileSize() == null ? 0 : gFile.getFileSize()));
                    files.add(file);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
        } catch (Throwable e) {
        } finally {

            // Because this runs in finally, folders stay ahead of files. After a swallowed error,
            // the items read before it are still returned.
            allFile.addAll(folder);
            allFile.addAll(files);
        }


        return allFile;
    }
}
