package com.velveza.aidata.phone.utility.helper;

import android.content.Context;
import android.os.Environment;

import com.velveza.aidata.phone.AiDataConfig;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumFile.PathFrom;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.utility.adapter.module.FileData;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Local files: folder listings as FileData, the favourites and cache folders, names and sizes.
 */
public class HelperFile {
    private static final String[] SIZE_UNITS = {"Bytes", "KB", "MB", "GB", "TB"};

    /**
     * The folder's entries, hidden ones left out, as FileData whose id is the absolute path. A
     * missing or unreadable folder gives an empty list.
     */
    public static ArrayList<FileData> getFileList(File folder) {
        ArrayList<FileData> list = new ArrayList<FileData>();
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return list;
        }
        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }
            FileData data = new FileData();
            data.setId(file.getAbsolutePath());
            data.setFilePath(data.getId());
            data.setName(file.getName());
            if (file.isDirectory()) {
                data.setKind(EnumFile.Kind.Folder);
                data.setAiFileType("dir");
                data.setSize(0d);
            } else {
                String extension = getFileExtension(file.getName());
                data.setKind(EnumFile.Kind.getKey(extension));
                data.setAiFileType(extension);
                data.setSize((double) file.length());
            }
            data.setModifyTime(file.lastModified());
            list.add(data);
        }
        return list;
    }

    /** As getFileList(File), but null when the path is not a folder. */
    public static ArrayList<FileData> getFileList(String path) {
        File folder = new File(path);
        return folder.isDirectory() ? getFileList(folder) : null;
    }

    /** The favourites folder of the storage type: in the app's files, or on the shared storage. */
    public static String getFilePath(Context context, PathFrom from) {
        File root = from == PathFrom.External ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        return root.getAbsolutePath() + AiDataConfig.PATH_AIDATA;
    }

    /** The favourites folder, made if missing. */
    public static String getFavPathAndCreate(Context context, PathFrom from) {
        String path = getFilePath(context, from);
        new File(path).mkdirs();
        return path;
    }

    /** Empties the favourites folder. */
    public static void removeFavFiles(Context context, PathFrom from) {
        File[] files = new File(getFilePath(context, from)).listFiles();
        if (files != null) {
            delFiles(files);
        }
    }

    /** What the favourites folder holds, with its unit, e.g. "1.5 KB". */
    public static String getFavUsedSizeByUnit(Context context, PathFrom from) {
        return getSizeWithUnit((double) usedSize(new File(getFilePath(context, from))));
    }

    private static long usedSize(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : files) {
            size += usedSize(child);
        }
        return size;
    }

    /** Deletes the files, and folders with all they hold. */
    public static void delFiles(File[] files) {
        for (File file : files) {
            File[] children = file.listFiles();
            if (children != null) {
                delFiles(children);
            }
            file.delete();
        }
    }

    /** The cache folder for one kind of file (e.g. "Image"), made if missing. */
    public static File getCachePath(Context context, String kind) {
        File folder = new File(context.getCacheDir(), kind);
        folder.mkdirs();
        return folder;
    }

    public static String createFilePath(File folder, String fileName) {
        return new File(folder, fileName).getAbsolutePath();
    }

    /** The text after the last dot of the name ("tar.gz" gives "gz"); "" when there is none. */
    public static String getFileExtension(String fileName) {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * A byte count in the largest unit of 1024 that keeps it at least 1, with up to two decimals,
     * e.g. 1536 gives "1.5 KB" and 1023 gives "1,023 Bytes"; "" for an unknown size.
     */
    public static String getSizeWithUnit(Double size) {
        if (size == null) {
            return "";
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value) + " " + SIZE_UNITS[unit];
    }

    /**
     * With same-file handling off, a name already in the list is refused before any request: a
     * failed result with the "already exists" error. Null when the name is free or the handling
     * is on (the server then decides).
     */
    public static RetAiDataError checkSameName(Context context, FileData file, ArrayList<FileData> list,
                                               boolean isSameFileHandling) {
        if (isSameFileHandling || list == null) {
            return null;
        }
        for (FileData existing : list) {
            if (file.getName().equals(existing.getName())) {
                int code = RetAiDataErrorMsg.ErrCode.AlreadyExists.getValue();
                RetAiDataError error = new RetAiDataError();
                error.setSuccess(false);
                error.setErrCode(code);
                error.setErrMsg(RetAiDataErrorMsg.getErrorMsg(context, code));
                return error;
            }
        }
        return null;
    }
}
