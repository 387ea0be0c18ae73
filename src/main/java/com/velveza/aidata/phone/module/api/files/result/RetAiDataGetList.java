/*
 * Gson reply of a folder listing. data defaults to an empty list, so a reply without data yields
 * no entries rather than null.
 */
package com.velveza.aidata.phone.module.api.files.result;

import com.velveza.aidata.phone.module.api.RetAiDataError;

import java.util.ArrayList;

/** Reply of act=get_file_list. */
public class RetAiDataGetList extends RetAiDataError {
    private ArrayList<RetAiDataGetListData> data = new ArrayList<>();

    public ArrayList<RetAiDataGetListData> getData() {
        return data;
    }
}
