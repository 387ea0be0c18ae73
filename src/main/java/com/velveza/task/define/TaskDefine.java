/*
 * Gathers string constants in one class so other code can share the exact same text instead of
 * repeating literals. They fall into three groups: action names for download, upload and
 * navigation events, key names such as path, progress and task id, and four task status codes.
 */
package com.velveza.task.define;

public class TaskDefine
{
    public static String ACTION = "action";
    /**
     * The download and upload groups each hold their own helper, start, update and complete
     * values, and both groups are plain strings compared by value.
     */
    public static String DOWNLOAD_HELPER = "download_helper";
    public static String DOWNLOAD_COMPLETE = "download_complete";
    public static String DOWNLOAD_UPDATE = "download_update";
    public static String DOWNLOAD_START = "download_start";
    public static String DOWNLOAD_RESUME = "download_resume";
    public static String DOWNLOAD_PAUSE = "download_pause";
    public static String DOWNLOAD_CANCEL = "download_cancel";
    public static String DOWNLOAD_EMPTY = "download_empty";
    public static String UPLOAD_HELPER = "upload_helper";
    public static String UPLOAD_COMPLETE = "upload_complete";
    public static String UPLOAD_UPDATE = "upload_update";
    public static String UPLOAD_START = "upload_start";
    public static String UPLOAD_ERROR = "upload_error";
    public static String TASK_DETAIL = "task_detail";
    public static String NAVIGATION_BACK = "navigation_back";
    public static String DELETE_COMPLETE = "delete_complete";
    public static String PATH = "path";
    public static String PROGRESS = "progress";
    public static String TASK_ID = "task_id";
    public static String POSITION = "position";
    public static String TARGET_PATH = "target_path";
    public static String FILE_NAME = "file_name";
    /**
     * Status codes are the digit strings "0" to "3", not ints, so they must be compared with
     * equals; TaskInfo.getStatus falls back to STATUS_WAITTING when no status is stored.
     */
    public static String STATUS_PROGRESSING = "0";
    public static String STATUS_WAITTING = "1";
    public static String STATUS_ERROR = "2";
    public static String STATUS_COMPLETE = "3";
}
