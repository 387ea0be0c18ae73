package com.velveza.aidata.phone.module.api.files.result;

import com.velveza.aidata.phone.module.api.RetAiDataError;

/** Reply of fileExplorer.cgi act=copy / act=move: the pid to poll with act=copy_progress. */
public class RetAiDataCopyAndMove extends RetAiDataError {
    private int pid;

    public int getPid() {
        return pid;
    }
}
