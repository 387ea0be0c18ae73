package com.velveza.aidata.phone.module.api.files.result;

import com.velveza.aidata.phone.module.api.RetAiDataError;

/** Reply of fileExplorer.cgi act=createdir. */
public class RetAiDataCreateFolder extends RetAiDataError {
}
