package com.velveza.aidata.phone.module;

import java.io.Serializable;

/**
 * The folder a copy or move starts from, handed to FileActionActivity as the
 * "actions_folder_path" extra (a path for the NAS, Dropbox and FTP, an id for Box and Google Drive).
 */
public class ActionFilePath implements Serializable {

    private final String mPath;

    public ActionFilePath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
