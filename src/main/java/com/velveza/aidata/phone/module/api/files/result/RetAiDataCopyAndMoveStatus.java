package com.velveza.aidata.phone.module.api.files.result;

import com.velveza.aidata.phone.module.api.RetAiDataError;

/**
 * Progress of a background job: percent (-1 unknown, 100 done), state ("ending" once done) and
 * the entry being worked on.
 */
public class RetAiDataCopyAndMoveStatus extends RetAiDataError {
    private int percent = -1;
    private String state = "";
    private String file;

    public int getPercent() {
        return percent;
    }

    public String getState() {
        return state;
    }

    public String getFile() {
        return file;
    }
}
