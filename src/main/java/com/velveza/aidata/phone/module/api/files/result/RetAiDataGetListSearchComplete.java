/*
 * Gson reply carrying search hits. data starts empty, so a reply with no data key gives an empty
 * list rather than null.
 */
package com.velveza.aidata.phone.module.api.files.result;

import com.velveza.aidata.phone.module.api.RetAiDataError;

import java.util.ArrayList;

/** Reply of act=search_status / act=search_list: the hits so far. */
public class RetAiDataGetListSearchComplete extends RetAiDataError {
    private ArrayList<RetAiDataGetListDataSearch> data = new ArrayList<>();

    public ArrayList<RetAiDataGetListDataSearch> getData() {
        return data;
    }
}
