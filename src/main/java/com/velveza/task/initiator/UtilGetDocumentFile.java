package com.velveza.task.initiator;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * Finds a File on removable storage inside the document tree the user granted for it (the
 * "sd_path" entry of the "auth_sd" preferences), since such files cannot be written through
 * java.io.
 */
public class UtilGetDocumentFile {
    private static volatile UtilGetDocumentFile instance;
    private final Context context;

    private UtilGetDocumentFile(Context context) {
        this.context = context.getApplicationContext();
    }

    public static UtilGetDocumentFile getInstance(Context context) {
        if (instance == null) {
            synchronized (UtilGetDocumentFile.class) {
                if (instance == null) {
                    instance = new UtilGetDocumentFile(context);
                }
            }
        }
        return instance;
    }

    /**
     * Walks the granted tree down to file. Missing folders on the way, and the file itself, are
     * created unless readOnly is set; the file is made as a folder when isDirectory. Returns null
     * when no tree was granted, file lies on no removable volume, or a missing part may not be
     * created.
     */
    public DocumentFile getDocumentFile(File file, boolean isDirectory, boolean readOnly) {
        String tree = context.getSharedPreferences("auth_sd", Context.MODE_PRIVATE).getString("sd_path", null);
        String root = getVolumeRoot(file.getAbsolutePath());
        if (tree == null || root == null) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(tree));
        String relative = file.getAbsolutePath().substring(root.length());
        String[] parts = relative.split("/");
        for (int i = 0; i < parts.length && document != null; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            DocumentFile next = document.findFile(parts[i]);
            if (next == null && !readOnly) {
                boolean last = i == parts.length - 1;
                next = (last && !isDirectory)
                        ? document.createFile("application/octet-stream", parts[i])
                        : document.createDirectory(parts[i]);
            }
            document = next;
        }
        return document;
    }

    /**
     * The root of the removable volume holding path, taken from the app's own folders on each
     * volume ("<root>/Android/data/<package>/files"); the first of them is primary storage.
     */
    private String getVolumeRoot(String path) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String appDir = dirs[i].getAbsolutePath();
            int end = appDir.indexOf("/Android/data/");
            if (end > 0 && path.startsWith(appDir.substring(0, end) + "/")) {
                return appDir.substring(0, end);
            }
        }
        return null;
    }
}
