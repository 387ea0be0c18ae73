/*
 * Wraps the Dropbox v2 API for the app's file screens: it tracks login, runs file operations, and
 * loads thumbnails. Each operation builds a client from getClient(getAccessToken()), so a token
 * must already be in mAccessToken or the OAuth result; isLogin is the step that loads a stored
 * token into that field. Failures are printed and turned into null (or "" for links) instead of
 * being thrown. Listings convert Dropbox Metadata into FileData, with folders first and then
 * files. Thumbnails are fetched on a background task into a cache file, and ImageLoader then shows
 * that file in the view.
 */
package com.velveza.aidata.phone.utility.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.velveza.aidata.phone.activity.login.DropboxTokenActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.nasdata.R;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetTemporaryLinkErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationErrorException;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.ThumbnailErrorException;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsError;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class HelperDropbox {
    @SuppressWarnings("unused")
    private static final String TAG = "HelperDropbox";
    /**
     * login checks whether this key starts with "YOUR_" to choose between the OAuth flow and the
     * token-entry activity.
     */
    public static final String DROPBOX_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String DROPBOX_SECRET = "YOUR_DROPBOX_APP_SECRET";
    public static final String DROPBOX_ACCESS_KEY = "ACCESS_KEY";
    public static final String DROPBOX_ACCESS_SECRET = "ACCESS_SECRET";
    public static final String DROPBOX_PREFS_NAME = "prefs";
    private Activity mParentActivity;
    private Member mMember;
    /**
     * Cached token. It stays null until isLogin or getAccessToken finds one, and logout resets it.
     */
    private String mAccessToken = null;

    public HelperDropbox(Activity parent) {
        mParentActivity = parent;
    }

    public void setMember(Member mMember) {
        this.mMember = mMember;
    }

    // Login / Logout
    public void login() {
        // Without a registered app key Dropbox's OAuth cannot run: the stand-in screen takes a token.
        if (DROPBOX_KEY.startsWith("YOUR_")) {
            mParentActivity.startActivity(new Intent(mParentActivity, DropboxTokenActivity.class));
            return;
        }
        // Opens the Dropbox OAuth flow. The token it produces is picked up later through
        // Auth.getOAuth2Token in getAccessToken.
        Auth.startOAuth2Authentication(mParentActivity, DROPBOX_KEY);
    }

    public void setLogin() {
        // isLogin has already cached the token in mAccessToken at this point, so getAccessToken
        // returns that same value to HelperLogin.
        if (isLogin()) {
            HelperLogin mHelperLogin = new HelperLogin(mParentActivity);
            mHelperLogin.setLoginByDropbox(getAccessToken());
        }
    }

    public boolean isLogin() {
        // A token found in memory or from OAuth is written to preferences. When neither has one,
        // the last stored token is read back. In both cases the field ends up holding the result,
        // so later operations can use it.
        mAccessToken = getAccessToken();
        if (mAccessToken == null) {
            mAccessToken = getPrefAccessToken();
        } else {
            setPrefAccessToken(mAccessToken);
        }
        return (mAccessToken != null);
    }

    public void setPrefAccessToken(String accessToken) {
        // The token is kept in the private "dropbox" preferences under ACCESS_TOKEN, the same
        // place getPrefAccessToken reads. apply writes it to disk asynchronously.
        SharedPreferences mPref = mParentActivity.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPref.edit();
        mEditor.putString("ACCESS_TOKEN", accessToken);
        mEditor.apply();
    }

    public String getPrefAccessToken() {
        SharedPreferences mPref = mParentActivity.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        return mPref.getString("ACCESS_TOKEN", null);
    }

    public void logout() {
        // Only the in-memory token is cleared. The preference entry stays, so a later isLogin can
        // read it back.
        mAccessToken = null;
    }

    private String getAccessToken() {
        // Prefers the cached field and falls back to the OAuth result. Both may be null when no
        // login has happened.
        return (null != mAccessToken) ? mAccessToken : Auth.getOAuth2Token();
    }

    public DbxClientV2 getClient(String accessToken) {
        // Every operation calls this again, so each request gets a client built by
        // HelperDropboxClient from the token current at that moment.
        return HelperDropboxClient.newClient(mParentActivity, accessToken);
    }

    /**
     * A temporary link that streams the file, or the empty string when no member is set, no token
     * is found or the lookup fails.
     */
    public String getLink(FileData mFileData) {
        // isLogin runs here as a precondition. Besides checking, it loads a stored token into
        // mAccessToken for the request below.
        if (mMember != null && isLogin()) {
            try {
                // The FileData id is the lowercase Dropbox path that the listing methods store, so
                // it works as the path argument here.
                return getClient(getAccessToken()).files().getTemporaryLink(mFileData.getId()).getLink();
            } catch (GetTemporaryLinkErrorException mGetTemporaryLinkErrorException) {
                mGetTemporaryLinkErrorException.printStackTrace();
            } catch (DbxException mDbxException) {
                mDbxException.printStackTrace();
            }
        }
        return "";
    }

    public ArrayList<FileData> search(String path, String keyword, int size_limit, boolean include_deleted_file) {
        // Stays null when the search has no matches or anything throws. Callers therefore never
        // get an empty list from search and must check for null.
        ArrayList<FileData> allFile = null;
        try {
            ArrayList<FileData> folder = new ArrayList<FileData>();
            ArrayList<FileData> files = new ArrayList<FileData>();

            // The search is scoped to path and matches keyword. The size limit and deleted-file
            // flag are not passed on.
            SearchResult mSearchResult = getClient(getAccessToken()).files().searchBuilder(path, keyword).start();
            List<SearchMatch> mList = mSearchResult.getMatches();
            if (mList != null && mList.size() > 0) {
                for (int i = 0; i < mList.size(); i++) {
                    Metadata mMatch = mList.get(i).getMetadata();
                    FileData file = new FileData();
                    // The id holds the lowercase path, which later calls such as getLink and
                    // download use as the Dropbox path.
                    file.setId(mMatch.getPathLower());
                    file.setName(mMatch.getName());
                    // A matched folder is listed as a folder; a file is typed by its extension.
                    if (mMatch instanceof FolderMetadata) {
                        file.setSizeWithUnit("0");
                        file.setSize(Double.valueOf(0));
                        file.setKind(EnumFile.Kind.Folder);
                        folder.add(file);
                    } else {
                        FileMetadata mFileMetadata = (FileMetadata) mMatch;
                        file.setSizeWithUnit(String.valueOf(mFileMetadata.getSize()));
                        file.setSize(Double.valueOf(mFileMetadata.getSize()));
                        // The client-side modification time is stored as epoch milliseconds.
                        file.setModifyTime(mFileMetadata.getClientModified().getTime());
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        // The extension starts after the last dot, so "a.tar.gz" gives "gz".
                        // An unknown extension makes MimeTypeMap return null.
                        String ext = mFileMetadata.getName().substring(mFileMetadata.getName().lastIndexOf(".") + 1);
                        String type = mime.getMimeTypeFromExtension(ext);
                        file.setKind(EnumFile.Kind.getKey(type));
                        files.add(file);
                    }
                }

                // Folders go before files, and each group keeps the order Dropbox returned. The
                // same ordering is used by getFileList.
                allFile = new ArrayList<FileData>();
                allFile.addAll(folder);
                allFile.addAll(files);
            }

            return allFile;
        } catch (Throwable any) {

        }
        return allFile;
    }

    /*
     * 建立目錄
     */
    public FolderMetadata createFolder(String path) {
        try {
            // Returns the new folder's metadata, or null when Dropbox refuses, for example because
            // the path already exists.
            return getClient(getAccessToken()).files().createFolder(path);
        } catch (DbxException mDbxException) {
            mDbxException.printStackTrace();
        }
        return null;
    }

    /*
     * 拷貝目錄或檔案
     */
    public Metadata copy(String from, String to) {
        try {
            // from and to are Dropbox paths. The copy's metadata is returned, or null when the
            // relocation fails.
            return getClient(getAccessToken()).files().copy(from, to);
        } catch (RelocationErrorException mRelocationErrorException) {
            mRelocationErrorException.printStackTrace();
        } catch (DbxException mDbxException) {
            mDbxException.printStackTrace();
        }
        return null;
    }

    /*
     * 移動目錄或檔案
     */
    public Metadata move(String from, String to) {
        try {
            // Same contract as copy, but the source is removed. A null result means nothing should
            // be assumed moved.
            return getClient(getAccessToken()).files().move(from, to);
        } catch (RelocationErrorException mRelocationErrorException) {
            mRelocationErrorException.printStackTrace();
        } catch (DbxException mDbxException) {
            mDbxException.printStackTrace();
        }
        return null;
    }

    /*
     * 刪除目錄或檔案
     */
    public Metadata delete(String path) {
        try {
            // Returns the deleted entry's metadata, or null on failure.
            return getClient(getAccessToken()).files().delete(path);
        } catch (RelocationErrorException mRelocationErrorException) {
            mRelocationErrorException.printStackTrace();
        } catch (DbxException mDbxException) {
            mDbxException.printStackTrace();
        }
        return null;
    }

    /*
     * 分享檔案
     */
    public SharedLinkMetadata share(String path) {
        try {
            // Creates a public link with default settings. The already-exists case below turns a
            // repeat share into a normal result instead of null.
            return getClient(getAccessToken()).sharing().createSharedLinkWithSettings(path);
        } catch (CreateSharedLinkWithSettingsErrorException mCreateSharedLinkWithSettingsErrorException) {
            // A file shared before keeps its link, which Dropbox sends back with this error.
            CreateSharedLinkWithSettingsError mError = mCreateSharedLinkWithSettingsErrorException.errorValue;
            if (mError.isSharedLinkAlreadyExists() && mError.getSharedLinkAlreadyExistsValue() != null
                    && mError.getSharedLinkAlreadyExistsValue().isMetadata()) {
                return mError.getSharedLinkAlreadyExistsValue().getMetadataValue();
            }
            mCreateSharedLinkWithSettingsErrorException.printStackTrace();
        } catch (DbxException mDbxException) {
            mDbxException.printStackTrace();
        }
        return null;
    }

    /*
     * 上傳檔案
     */
    public FileMetadata upload(boolean isOverwrite, final String path, final InputStream inputStream,
            final long length) {
        try {
            // ADD or OVERWRITE decides what happens when path already exists. uploadAndFinish
            // reads inputStream to its end, and the stream is not closed here, so the caller still
            // owns it.
            return getClient(getAccessToken()).files().uploadBuilder(path)
                    .withMode(isOverwrite ? WriteMode.OVERWRITE : WriteMode.ADD).uploadAndFinish(inputStream);
        } catch (DbxException mDbxException) {
            mDbxException.printStackTrace();
        } catch (IOException mIOException) {
            mIOException.printStackTrace();
        }
        return null;
    }

    /*
     * 下載檔案
     */
    public FileMetadata download(File mTargetFile, String mPath) {
        // Opening the stream creates or empties mTargetFile before the request is sent. A failed
        // download therefore still leaves that file behind and returns null.
        try (OutputStream outputStream = new FileOutputStream(mTargetFile)) {
            return getClient(getAccessToken()).files().downloadBuilder(mPath).download(outputStream);
        } catch (DownloadErrorException mDownloadErrorException) {
            mDownloadErrorException.printStackTrace();
        } catch (FileNotFoundException mFileNotFoundException) {
            mFileNotFoundException.printStackTrace();
        } catch (DbxException mDbxException) {
            mDbxException.printStackTrace();
        } catch (IOException mIOException) {
            mIOException.printStackTrace();
        }
        return null;
    }

    /*
     * 下載檔案
     */
    public FileMetadata download(File mTargetFile, FileMetadata mMetadata) {
        // mTargetFile is treated as a directory here, and the file is saved under the remote name.
        File mDownloadFile = new File(mTargetFile.getPath(), mMetadata.getName());
        try (OutputStream outputStream = new FileOutputStream(mDownloadFile)) {
            // Passing the revision pins the download to the exact version described by mMetadata,
            // even if the file changed since it was listed.
            return getClient(getAccessToken()).files().download(mMetadata.getPathLower(),
                    mMetadata.getRev()).download(outputStream);
        } catch (DownloadErrorException mDownloadErrorException) {
            mDownloadErrorException.printStackTrace();
        } catch (FileNotFoundException mFileNotFoundException) {
            mFileNotFoundException.printStackTrace();
        } catch (DbxException mDbxException) {
            mDbxException.printStackTrace();
        } catch (IOException mIOException) {
            mIOException.printStackTrace();
        }
        return null;
    }

    public ArrayList<FileData> getFileList(String path, boolean isJustPath) {
        // Stays null only when listing throws. An empty folder gives an empty list, unlike search.
        ArrayList<FileData> allFile = null;
        try {
            ArrayList<FileData> folder = new ArrayList<FileData>();
            ArrayList<FileData> files = new ArrayList<FileData>();

            ListFolderResult mListResult = getClient(getAccessToken()).files().listFolder(path);
            // The first page is copied into a new list so that later pages can be appended to it.
            List<Metadata> mList = new ArrayList<Metadata>(mListResult.getEntries());
            // Dropbox returns a large folder in pages.
            while (mListResult.getHasMore()) {
                // The cursor from each page requests the next one, until Dropbox reports no more
                // entries.
                mListResult = getClient(getAccessToken()).files().listFolderContinue(mListResult.getCursor());
                mList.addAll(mListResult.getEntries());
            }

            for (Metadata mMetadata : mList) {
                if (mMetadata instanceof FolderMetadata) {
                    FolderMetadata mFolder = (FolderMetadata) mMetadata;
                    FileData file = new FileData();

                    file.setId(mFolder.getPathLower());
                    file.setAclPermission("8191");
                    file.setName(mFolder.getName());
                    file.setSizeWithUnit("0");
                    file.setSize(Double.valueOf(0));
                    // Folders carry no modification time, so an empty string is stored.
                    file.setModifyTime("");
                    file.setKind(EnumFile.Kind.Folder);
                    folder.add(file);
                } else {
                    FileMetadata mData = (FileMetadata) mMetadata;
                    FileData file = new FileData();
                    file.setId(mData.getPathLower());
                    file.setAclPermission("8191");
                    file.setName(mData.getName());
                    file.setSizeWithUnit(String.valueOf(mData.getSize()));
                    file.setSize(Double.valueOf(mData.getSize()));
                    file.setModifyTime(mData.getClientModified().getTime());

                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String ext = mData.getName().substring(mData.getName().lastIndexOf(".") + 1);
                    String type = mime.getMimeTypeFromExtension(ext);
                    file.setKind(EnumFile.Kind.getKey(type));
                    files.add(file);
                }
            }

            allFile = new ArrayList<FileData>();
            allFile.addAll(folder);
            allFile.addAll(files);

        } catch (Exception mException) {
            mException.printStackTrace();
        } catch (Throwable any) {

        }
        return allFile;
    }

    /*
     * 取得 檔案縮圖
     */
    public void displayThumbnail(final ImageView mView, final String mPath, ImageLoader mImageLoader,
            DisplayImageOptions options) {
        // The pool executor lets several thumbnails load in parallel instead of queueing behind
        // other AsyncTasks.
        new TaskDisplayThumbnail(mView, mPath, mImageLoader, options).executeOnExecutor(
                AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs in three phases. onPreExecute sets a placeholder, doInBackground writes the thumbnail
     * to the cache, and onPostExecute hands that cache file to ImageLoader.
     */
    private class TaskDisplayThumbnail extends AbstractAsyncTask<Void, Void, Void> {
        String mPath;
        ImageView mView;
        private ImageLoader mImageLoader;
        private DisplayImageOptions options;

        public void setImageLoader(ImageLoader mImageLoader, DisplayImageOptions options) {
            this.mImageLoader = mImageLoader;
            this.options = options;
        }

        public TaskDisplayThumbnail(ImageView mView, String mPath, ImageLoader mImageLoader,
                DisplayImageOptions options) {
            this.mView = mView;
            this.mPath = mPath;
            setImageLoader(mImageLoader, options);
        }

        /**
         * The listener handed to ImageLoader. setFilePath must be called before display so that
         * onLoadingComplete has a path to use.
         */
        public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
            String mPath;

            public void setFilePath(String path) {
                this.mPath = path;
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                File mFile = new File(mPath);
                mFile.delete();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the download, so the view shows a generic image icon
            // while the thumbnail loads.
            mView.setImageResource(R.drawable.ic_file_type_image);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            String mFilePath = "file://" + Environment.getExternalStorageDirectory()
                    + "/Android/data/com.velveza.aidata.phone/cache/" + mPath.hashCode() + ".jpg";

            AnimateFirstDisplayListener mAnimateFirstDisplayListener = new AnimateFirstDisplayListener();
            mAnimateFirstDisplayListener.setFilePath(mPath);

            mImageLoader.displayImage(mFilePath, mView, options, mAnimateFirstDisplayListener);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Asks Dropbox for a 64x64 JPEG rendering of the file at mPath.
                DbxDownloader<FileMetadata> mDbxDownloader = getClient(getAccessToken()).files()
                        .getThumbnailBuilder(mPath).withSize(ThumbnailSize.W64H64).withFormat(ThumbnailFormat.JPEG)
                        .start();

                // The file name depends only on mPath, so each thumbnail of the same path
                // overwrites the previous one. The cache folder is made when missing.
                File mSaveFile = new File(Environment.getExternalStorageDirectory()
                        + "/Android/data/com.velveza.aidata.phone/cache/" + mPath.hashCode() + ".jpg");
                // mkdirs creates the missing cache directories and does nothing when they already
                // exist.
                mSaveFile.getParentFile().mkdirs();

                FileOutputStream fileOutput = new FileOutputStream(mSaveFile);
                // Copies 1 KB at a time through an 8 KB buffered stream. The loop stops when read
                // returns -1 at the end of the data.
                InputStream inputStream = new BufferedInputStream(mDbxDownloader.getInputStream(), 8192);
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.flush();
                fileOutput.close();
                inputStream.close();
            } catch (IOException mIOException) {
                mIOException.printStackTrace();
            } catch (ThumbnailErrorException mThumbnailErrorException) {
                mThumbnailErrorException.printStackTrace();
            } catch (DbxException mDbxException) {
                mDbxException.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Walks the tree depth-first and appends every file below path into the caller's list.
     */
    public void getAllSubFileList(ArrayList<FileData> mList, String path) {
        if (mList == null) {
            mList = new ArrayList<FileData>();
        }
        try {

            ListFolderResult mListResult = getClient(getAccessToken()).files().listFolder(path);
            List<Metadata> mResultList = mListResult.getEntries();
            // Only the entries of the first page returned by listFolder are walked.
            for (Metadata mResultMetaData : mResultList) {
                // Folders are walked into; files are added.
                if (mResultMetaData instanceof FolderMetadata) {
                    // The recursive call has its own try block. A subfolder that fails to list is
                    // skipped, and the walk continues with the rest of the parent.
                    getAllSubFileList(mList, mResultMetaData.getPathLower());
                } else {
                    FileMetadata mMetaData = (FileMetadata) mResultMetaData;
                    FileData file = new FileData();
                    file.setId(mMetaData.getPathLower());
                    file.setAclPermission("8191");
                    file.setName(mMetaData.getName());
                    file.setSizeWithUnit(String.valueOf(mMetaData.getSize()));
                    file.setSize(Double.valueOf(mMetaData.getSize() / 1024));
                    // Stores the exact byte count. getAllSubFileSize adds these values up.
                    file.setByteSize(mMetaData.getSize());
                    file.setModifyTime(String.valueOf(mMetaData.getClientModified()));

                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    // The extension starts after the first dot here, so "a.tar.gz" gives "tar.gz".
                    String ext = mMetaData.getName().substring(mMetaData.getName().indexOf(".") + 1);
                    String type = mime.getMimeTypeFromExtension(ext);
                    file.setKind(EnumFile.Kind.getKey(ext));

                    mList.add(file);
                }
            }
        } catch (ListFolderErrorException mListFolderErrorException) {
            mListFolderErrorException.printStackTrace();
        } catch (DbxException mDbxException) {
            mDbxException.printStackTrace();
        }
    }

    public long getAllSubFileSize(ArrayList<FileData> mList) {
        // Adds getByteSize over the list; for example, files of 100, 200 and 300 bytes give 600.
        // An empty list gives 0. getAllSubFileList is the method in this class that fills in byte
        // sizes.
        long mSize = 0;

        for (FileData mData : mList) {
            mSize += mData.getByteSize();
        }
        return mSize;
    }
}
