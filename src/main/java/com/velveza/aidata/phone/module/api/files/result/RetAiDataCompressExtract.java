package com.velveza.aidata.phone.module.api.files.result;

import com.velveza.aidata.phone.module.api.RetAiDataError;

/** Reply of fileExplorer.cgi act=compress / act=extract: the pid to poll with act=compress_status. */
public class RetAiDataCompressExtract extends RetAiDataError {
    private int pid;

    public int getPid() {
        return pid;
    }
}
