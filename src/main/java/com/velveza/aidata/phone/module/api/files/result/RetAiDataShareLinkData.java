package com.velveza.aidata.phone.module.api.files.result;

/** One share link and the NAS path it gives. */
public class RetAiDataShareLinkData {
    private String link;
    private String file_path;

    public RetAiDataShareLinkData() {
    }

    public String getLink() {
        return link;
    }

    public String getFilePath() {
        return file_path;
    }
}
