package com.velveza.aidata.phone.ezsync.model;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.utility.adapter.module.FileData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A file or folder of the NAS's EzSync folder. Besides the FileData fields (id = its path on the
 * NAS, name, size, kind, time) it has the EzSync uid, the uid of its folder, its version and its
 * type ("folder" or "file"). The EzSync entry of the share list is one too, with no uid.
 */
public class EzSyncFile extends FileData {
    private static final long serialVersionUID = 1L;
    public static final String TYPE_FOLDER = "folder";

    private String mUid = "";
    private String mParent = "";
    private String mVersion = "1";
    private String mType = TYPE_FOLDER;
    private String mExtension = "";

    public EzSyncFile() {
        setSize(0.0);
    }

    /** One entry of an ezsync.cgi list. */
    public static EzSyncFile fromJson(JSONObject entry) {
        EzSyncFile file = new EzSyncFile();
        file.mUid = entry.optString("uid");
        file.mParent = entry.optString("parent");
        file.mVersion = String.valueOf(entry.optInt("version", 1));
        file.mType = entry.optString("type", "file");
        file.mExtension = entry.optString("extension");
        String name = entry.optString("name");
        file.setId(entry.optString("path"));
        file.setName(name);
        file.setSize(entry.optDouble("size", 0));
        file.setModifyTime(entry.optString("mtime"));
        file.setKind(file.isFolder() ? EnumFile.Kind.Folder : EnumFile.Kind.getFileTypeByFileName(name));
        file.setAiFileType(file.isFolder() ? "dir" : file.mExtension.replace(".", ""));
        return file;
    }

    public static ArrayList<EzSyncFile> fromJson(JSONArray entries) {
        ArrayList<EzSyncFile> files = new ArrayList<EzSyncFile>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            files.add(fromJson(entries.optJSONObject(i)));
        }
        return files;
    }

    public boolean isFolder() {
        return TYPE_FOLDER.equalsIgnoreCase(mType);
    }

    public String getUid() {
        return mUid;
    }

    /** The uid of the folder it is in. */
    public String getParent() {
        return mParent;
    }

    /** A whole number, as text. */
    public String getVersion() {
        return mVersion;
    }

    public String getType() {
        return mType;
    }

    /** With its dot (".txt"), or "" for none. */
    public String getExtension() {
        return mExtension;
    }
}
