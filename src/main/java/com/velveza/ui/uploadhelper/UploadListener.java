package com.velveza.ui.uploadhelper;

import com.velveza.task.define.TaskInfo;

/**
 * Told how many bytes of the detail being uploaded have been sent.
 */
public interface UploadListener {
    void onProgressUpdate(long uploaded, long fileSize, TaskInfo item);
}
