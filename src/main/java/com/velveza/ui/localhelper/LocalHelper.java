package com.velveza.ui.localhelper;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

/**
 * Holds the document tree a download on removable storage is copied into, for DownloadHelper's
 * copy step.
 */
public class LocalHelper {
    private static volatile LocalHelper instance;
    private DocumentFile mDocumentFile;

    public static LocalHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalHelper.class) {
                if (instance == null) {
                    instance = new LocalHelper();
                }
            }
        }
        return instance;
    }

    /**
     * The URI is the one the tree was made from; the tree already carries it.
     */
    public void setDocumentFile(DocumentFile documentFile, Uri uri) {
        mDocumentFile = documentFile;
    }

    public DocumentFile getDocumentFile() {
        return mDocumentFile;
    }
}
