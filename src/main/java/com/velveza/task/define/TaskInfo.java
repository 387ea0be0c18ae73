/*
 * Holds one task's record in a Serializable bean: id, file names, source and target paths, status,
 * thumbnail, cloud type, sizes, time, flags and progress. Nearly every field is a String, and only
 * progress is an int. Each field has a getter/setter pair that stores or returns the value
 * unchanged, with no validation. Only getStatus adds logic, by supplying a default.
 */
package com.velveza.task.define;

import java.io.Serializable;

public class TaskInfo implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable while the class stays
	 * compatible; changing it makes those instances fail to deserialize.
	 */
	private static final long serialVersionUID = -2184908973891008850L;
	private String mTaskId;
    private String mFileName;
    private String mPath;
    private String mTargetPath;
    private String mStatus;
    private String mThumbnail;
    private String mProgrsssingFileName;
    private String mCloudType;
    /**
     * Sizes are kept as text, and nothing here parses them, so any arithmetic needs callers to
     * convert them first.
     */
    private String mDownloadedSize;
    private String mFileSize;
    /**
     * These three fields are public and also have accessors, so a direct write and a setter call
     * change the same value.
     */
    public String mIsDownload;
    private String mTime;
    public String mComplete;
    public String mChildCound;
    /**
     * The only primitive field, it defaults to 0 on a new object, and setProgress accepts any int
     * without clamping.
     */
    private int mProgress;
    
    public String getStatus()
    {
		// A null status reads as STATUS_WAITTING ("1"), so a new object, or one given
		// setStatus(null), reports waiting rather than null.
		if (mStatus == null)
		{
			return TaskDefine.STATUS_WAITTING;
		}

        return mStatus;
    }

    public void setStatus(String status)
    {
        mStatus = status;
    }

    public String getProgrsssingFileName()
    {
        return mProgrsssingFileName;
    }

    public void setProgrsssingFileName(String fileName)
    {
        mProgrsssingFileName = fileName;
    }

    public String getDownloadedSize()
    {
        return mDownloadedSize;
    }

    public void setDownloadedSize(String downloadedSize)
    {
        mDownloadedSize = downloadedSize;
    }

    public String getFileSize()
    {
        return mFileSize;
    }

    public void setFileSize(String fileSize)
    {
        mFileSize = fileSize;
    }

    public String getCloudType()
    {
        return mCloudType;
    }

    public void setCloudType(String cloudType)
    {
        mCloudType = cloudType;
    }

    public void setMTime(String time)
    {
        mTime = time;
    }

    public String getMTime()
    {
        return mTime;
    }

    /**
     * The accessor names differ from the fields they use: this pair reads and writes mComplete,
     * and the child-count pair uses mChildCound.
     */
    public void setIsComplete(String isComplete)
    {
        mComplete = isComplete;
    }

    public String getIsComplete()
    {
        return mComplete;
    }

    public void setIsDownload(String isDownload)
    {
        mIsDownload = isDownload;
    }

    public String getIsDownload()
    {
        return mIsDownload;
    }
    
    public void setChildCount(String childCount)
    {
        mChildCound = childCount;
    }
    
    public String getChildCount()
    {
        return mChildCound;
    }

    public void setFileName(String name)
    {
        mFileName = name;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public void setTaskId(String taskId)
    {
        mTaskId = taskId;
    }

    public String getTaskId()
    {
        return mTaskId;
    }

    public void setPath(String path)
    {
        mPath = path;
    }

    public String getPath()
    {
        return mPath;
    }

    public void setTargetPath(String targetPath)
    {
        mTargetPath = targetPath;
    }

    public String getTargetPath()
    {
        return mTargetPath;
    }

    public void setProgress(int progress)
    {
        mProgress = progress;
    }

    public int getProgress()
    {
        return mProgress;
    }

    /**
     * The thumbnail is stored as whatever string is passed, including null, and getThumbnail
     * returns it unchanged.
     */
    public void setThumbnail(String thumbnail)
    {
        mThumbnail = thumbnail;
    }

    public String getThumbnail()
    {
        return mThumbnail;
    }
}
