package com.velveza.ui.downloadhelper;

import com.velveza.task.define.TaskInfo;

/**
 * Told how many bytes of the detail being downloaded have arrived, out of the file's full size in
 * bytes. The call where downloaded reaches fileSize is the last one for that file.
 */
public interface DownloadListener {
    void onProgressUpdate(long downloaded, long fileSize, TaskInfo item);
}
