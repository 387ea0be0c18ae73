/*
 * Holds one loader entry as plain fields: a URL, file name and size, upload target details, an SSL
 * flag, and the progress and downloaded size shown to the user. Loader type, cloud type and result
 * are kept as raw ints, and each getter turns them into an enum constant through that enum's
 * getKey. The five-argument constructor starts an entry in the Waitting result with id 0, while
 * the seven-argument one takes id and result from the caller.
 */
package com.velveza.aidata.phone.module.db;

import com.velveza.aidata.phone.enumeration.EnumLoader;
import com.velveza.aidata.phone.enumeration.EnumMember;

public class Loader {

    private int mId;
    private String mUrl;
    private int mLoaderType;
    private String mFileName;
    private double mFileSize;
    private int mCloudType;
    private String mUploadToCloudPath;                  // 上傳cloud directory path
    private long mUploadToCloudIdFromDB;                // 上傳 id from sqlite
    private String mUploadToCloudToken;                 // 上傳 token (dropbox)
    private boolean isSSL;                              // 是否用 https (for AiData3: http or https)
    private int mLoaderResult;
    /**
     * Stays -1 until setProgress is called, and downloaded size stays "0" until setDowloadedSize
     * is called, so a new entry shows no progress yet.
     */
    private int progress = -1;
    private String dowloadedSize = "0";

    public Loader() {

    }

    /**
     * Takes id and result as given, but always resets the upload path and token to "" and the
     * upload id to its default, so upload details have to be set afterwards.
     */
    public Loader(int id, String url, int loaderType, String filename, double filesize, int cloudType, int result) {
        mId = id;
        mUrl = url;
        mLoaderType = loaderType;
        mFileName = filename;
        mFileSize = filesize;
        mCloudType = cloudType;
        mUploadToCloudPath = "";
        // The upload id starts as the numeric value of EnumMember.Type.Other rather than 0.
        mUploadToCloudIdFromDB = EnumMember.Type.Other.getValue();
        mUploadToCloudToken = "";
        mLoaderResult = result;
    }

    /**
     * Leaves mId at 0 and isSSL at false, and starts the result at Waitting, so the id is expected
     * to come later through setId.
     */
    public Loader(String url, int loaderType, String filename, double filesize, int cloudType) {
        mUrl = url;
        mLoaderType = loaderType;
        mFileName = filename;
        mFileSize = filesize;
        mCloudType = cloudType;
        mUploadToCloudPath = "";
        mUploadToCloudIdFromDB = EnumMember.Type.Other.getValue();
        mUploadToCloudToken = "";
        mLoaderResult = EnumLoader.LoaderResult.Waitting.getValue();
    }

    public boolean checkIsSSL() {
        return isSSL;
    }

    public void setIsSSL(boolean isSSL) {
        this.isSSL = isSSL;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Only the int is stored, so setLoaderType(x) followed by this getter returns whatever
     * EnumLoader.LoaderType.getKey(x) maps x to.
     */
    public EnumLoader.LoaderType getLoaderType() {
        return EnumLoader.LoaderType.getKey(mLoaderType);
    }

    public void setLoaderType(int loaderType) {
        mLoaderType = loaderType;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String filename) {
        mFileName = filename;
    }

    /**
     * The primitive field is boxed on return, so the result is never null.
     */
    public Double getFileSize() {
        return mFileSize;
    }

    public void setFileSize(double filesize) {
        mFileSize = filesize;
    }

    public EnumMember.Type getCloudType() {
        return EnumMember.Type.getKey(mCloudType);
    }

    public void setCloudType(int cloudType) {
        mCloudType = cloudType;
    }

    public String getUploadToCloudPath() {
        return mUploadToCloudPath;
    }

    public void setUploadToCloudPath(String uploadToCloudPath) {
        mUploadToCloudPath = uploadToCloudPath;
    }

    public long getUploadCloudIdFromDB() {
        return mUploadToCloudIdFromDB;
    }

    public void setUploadCloudIdFromDB(long cloudId) {
        mUploadToCloudIdFromDB = cloudId;
    }

    public String getUploadToCloudToken() {
        return mUploadToCloudToken;
    }

    public void setUploadCloudToken(String uploadToCloudToken) {
        mUploadToCloudToken = uploadToCloudToken;
    }

    public EnumLoader.LoaderResult getLoaderResult() {
        return EnumLoader.LoaderResult.getKey(mLoaderResult);
    }

    /**
     * Takes the raw int, and getLoaderResult maps it back to an enum constant.
     */
    public void setResult(int result) {
        mLoaderResult = result;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setDowloadedSize(String dowloadedSize) {
        this.dowloadedSize = dowloadedSize;
    }

    public String getDowloadedSize() {
        return dowloadedSize;
    }

}
