/*
 * One archive entry as Gson binds it from the reply's keys. Every field is a string, sizes and
 * date included, so callers must parse them. Any key missing from the reply leaves its field null,
 * and with no setters Gson is the only thing that fills them.
 */
package com.velveza.aidata.phone.module.api.files.result;

/** One entry of an archive. */
public class RetAiDataCompressListData {
    private String filename;
    private String size;
    private String packedsize;
    private String date;
    private String method;
    /** "D" for a folder entry. */
    private String attributes;
    /** "+" when encrypted, else "-". */
    private String encrypted;
    private String text;

    public String getFilename() {
        return filename;
    }

    public String getSize() {
        return size;
    }

    public String getPackedsize() {
        return packedsize;
    }

    public String getDate() {
        return date;
    }

    public String getMethod() {
        return method;
    }

    public String getAttributes() {
        return attributes;
    }

    public String getEncrypted() {
        return encrypted;
    }

    public String getText() {
        return text;
    }
}
