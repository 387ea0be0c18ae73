package com.velveza.aidata.phone.module.api.files.result;

import com.velveza.aidata.phone.module.api.RetAiDataError;

import java.util.ArrayList;

/** Reply of act=share_link: one link per file (or one for a zip of all) and when they expire ("" = never). */
public class RetAiDataShareLink extends RetAiDataError {
    private ArrayList<RetAiDataShareLinkData> data = new ArrayList<>();
    private String expire_date;

    public ArrayList<RetAiDataShareLinkData> getDatas() {
        return data;
    }

    public String getExpirationDate() {
        return expire_date;
    }
}
