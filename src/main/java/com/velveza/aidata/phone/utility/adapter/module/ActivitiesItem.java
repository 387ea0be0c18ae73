/*
 * Holds the views of one list row (images, texts, a progress bar and a delete image) plus a
 * completion flag. It does no work beyond storing and returning them.
 */
package com.velveza.aidata.phone.utility.adapter.module;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActivitiesItem {
	private ImageView mFileType;
	private TextView mFileName;
	private TextView mFileLoaderSize;
	private TextView mFileSize;
	private ProgressBar mFileRate;
	private ImageView mStatus;
	/**
	 * Starts false and changes only through setComplete.
	 */
	private boolean mComplete = false;
	private ImageView mDelete;
	
	public ImageView getFileType() {
		return mFileType;
	}
	
	public void setFileType(ImageView img) {
		mFileType = img;
	}
	
	public TextView getFileName() {
		return mFileName;
	}
	
	public void setFileName(TextView text) {
		mFileName = text;
	}
	
	public TextView getFileLoaderSize() {
		return mFileLoaderSize;
	}
	
	public void setFileLoaderSize(TextView size) {
		mFileLoaderSize = size;
	}
	
	public TextView getFileSize() {
		return mFileSize;
	}
	
	public void setFileSize(TextView size) {
		mFileSize = size;
	}
	
	/**
	 * The progress bar getter and setter read and write the mFileRate field.
	 */
	public ProgressBar getProgressBar() {
		return mFileRate;
	}
	
	public void setProgressBar(ProgressBar bar) {
		mFileRate = bar;
	}
	
	public ImageView getDelete() {
		return mDelete;
	}
	
	public void setDelete(ImageView view) {
		mDelete = view;
	}
	
	public ImageView getStatus() {
		return mStatus;
	}
	
	public void setStatus(ImageView img) {
		mStatus = img;
	}
	
	public boolean getComplete() {
		return mComplete;
	}
	
	public void setComplete(boolean complete) {
		mComplete = complete;
	}
}
