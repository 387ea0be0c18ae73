/*
 * Gson reply for an archive listing. data starts as an empty list, so getData returns a list
 * rather than null when the reply has no data key.
 */
package com.velveza.aidata.phone.module.api.files.result;

import com.velveza.aidata.phone.module.api.RetAiDataError;

import java.util.ArrayList;

/** Reply of act=list_archive: the archive's entries. */
public class RetAiDataCompressList extends RetAiDataError {
    private ArrayList<RetAiDataCompressListData> data = new ArrayList<>();

    public ArrayList<RetAiDataCompressListData> getData() {
        return data;
    }
}
