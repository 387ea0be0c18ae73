/*
 * Gson reply listing the share folders. Each entry binds the same keys as a folder-listing entry,
 * and data defaults to an empty list.
 */
package com.velveza.aidata.phone.module.api.files.result;

import com.velveza.aidata.phone.module.api.RetAiDataError;

import java.util.ArrayList;

/** Reply of act=get_tree: the share folders. */
public class RetAiDataGetTree extends RetAiDataError {
    private ArrayList<RetAiDataGetTreeData> data = new ArrayList<>();

    public ArrayList<RetAiDataGetTreeData> getData() {
        return data;
    }
}
