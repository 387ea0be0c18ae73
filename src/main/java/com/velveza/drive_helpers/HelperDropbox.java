package com.velveza.drive_helpers;

import android.content.Context;

import com.velveza.aidata.phone.utility.helper.HelperDropboxClient;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The transfer queues' Dropbox helper (UtilDownload, UtilUpload, UploadHelper). One instance per
 * process. It uses the token of the member handed to setAccessTokenPair, else the token stored in
 * the "dropbox" preferences at sign-in, and gets its client from HelperDropboxClient like the
 * screens' helper, so the "Dropbox server" setting applies here too. Failures are printed and
 * reported as false or null.
 */
public class HelperDropbox {
    private static final long CHUNK_SIZE = 4194304L;
    private static HelperDropbox mHelperDropbox;
    private Context context;
    private String mAccessToken;

    /**
     * The instance is made once; each call hands it the caller's application context.
     */
    public static synchronized HelperDropbox getInstance(Context context) {
        if (mHelperDropbox == null) {
            mHelperDropbox = new HelperDropbox();
        }
        mHelperDropbox.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return mHelperDropbox;
    }

    /**
     * A Dropbox member keeps its OAuth2 token in acct (and the same value in sid).
     */
    public void setAccessTokenPair(String acct, String sid) {
        mAccessToken = acct;
    }

    public boolean isLogin() {
        if (mAccessToken == null || mAccessToken.isEmpty()) {
            mAccessToken = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE)
                    .getString("ACCESS_TOKEN", null);
        }
        return mAccessToken != null && !mAccessToken.isEmpty();
    }

    private DbxClientV2 getClient() {
        isLogin();
        return HelperDropboxClient.newClient(context, mAccessToken);
    }

    private WriteMode mode(boolean isOverwrite) {
        return isOverwrite ? WriteMode.OVERWRITE : WriteMode.ADD;
    }

    public boolean createFolder(String path) {
        try {
            getClient().files().createFolder(path);
            return true;
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uploads the whole stream in one request (files under 4 MiB).
     */
    public boolean upload(boolean isOverwrite, String path, InputStream inputStream, long length) {
        try {
            getClient().files().uploadBuilder(path).withMode(mode(isOverwrite)).uploadAndFinish(inputStream);
            return true;
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
        }
        return false;
    }

    /**
     * Uploads the stream in 4 MiB pieces through an upload session: start with the first piece,
     * append the middle ones, and finish with the last piece and the commit of path.
     */
    public boolean chunkedUploadFile(boolean isOverwrite, InputStream inputStream, String path, File file) {
        try {
            DbxClientV2 client = getClient();
            long size = file.length();
            long sent = Math.min(CHUNK_SIZE, size);
            String session = client.files().uploadSessionStart().uploadAndFinish(inputStream, sent).getSessionId();
            while (size - sent > CHUNK_SIZE) {
                client.files().uploadSessionAppendV2(new UploadSessionCursor(session, sent))
                        .uploadAndFinish(inputStream, CHUNK_SIZE);
                sent += CHUNK_SIZE;
            }
            CommitInfo commit = CommitInfo.newBuilder(path).withMode(mode(isOverwrite)).build();
            client.files().uploadSessionFinish(new UploadSessionCursor(session, sent), commit)
                    .uploadAndFinish(inputStream, size - sent);
            return true;
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
        }
        return false;
    }

    /**
     * Opens the file at path from byte offset on. getResult().getSize() is the whole file's size;
     * the caller reads getInputStream() and closes the downloader.
     */
    public DbxDownloader<FileMetadata> download(String path, long offset) {
        try {
            if (offset > 0) {
                return getClient().files().downloadBuilder(path).range(offset).start();
            }
            return getClient().files().downloadBuilder(path).start();
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void close(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
