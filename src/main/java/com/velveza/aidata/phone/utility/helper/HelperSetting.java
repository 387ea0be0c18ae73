/*
 * Reads and writes user settings as typed values in the "AiData_State" shared preferences, the
 * same file HelperLogin opens. Each setter commits synchronously, and each getter supplies its own
 * default when the key is missing. Because of this, instances created at different times see the
 * same stored values. The static setLockScreen applies the keep-screen-on setting to an activity's
 * window.
 */
package com.velveza.aidata.phone.utility.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.WindowManager;

import com.google.api.services.drive.Drive;
import com.velveza.aidata.phone.enumeration.EnumFile.FavroiteSize;
import com.velveza.aidata.phone.enumeration.EnumFile.PathFrom;

import java.io.File;

public class HelperSetting
{
	private SharedPreferences mPrefs;
	private Context mParentContext = null;
	
	public HelperSetting(Context context)
	{
		this.mParentContext = context;
		mPrefs = mParentContext.getSharedPreferences("AiData_State", Context.MODE_PRIVATE);
	}

	public void setStorageType(PathFrom type)
	{
		mPrefs.edit().putInt("StorageType", type.getValue()).commit();
	}
	public PathFrom getStorageType()
	{
		// Internal when nothing was saved; the stored int is turned back into a type through
		// PathFrom.getKey.
		int type = mPrefs.getInt("StorageType", PathFrom.Internal.getValue());
		return PathFrom.getKey(type);
	}
	public void setLimitedSize(FavroiteSize size){
		mPrefs.edit().putInt("LimitedSize", size.getValue()).commit();
	}
	public FavroiteSize getLimitedSize(){
		int size = mPrefs.getInt("LimitedSize", FavroiteSize.Infinity.getValue());
		return FavroiteSize.getKey(size);
	}
	public void setIsLockScreen(boolean on){
		mPrefs.edit().putBoolean("Lockscreen", on).commit();
	}
	public boolean isLockScreen(){
		return mPrefs.getBoolean("Lockscreen", false);
	}
	/**
	 * Builds a new HelperSetting for the activity and sets or clears FLAG_KEEP_SCREEN_ON to match
	 * Lockscreen, so it also undoes an earlier set.
	 */
	public static void setLockScreen(Activity activity){
		HelperSetting setting = new HelperSetting(activity);
		if(setting.isLockScreen())
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
		             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public void setIs3GNotification(boolean on){
		mPrefs.edit().putBoolean("ThreeGNotification", on).commit();
	}
	/**
	 * Defaults to true when never set, as isSameFileHandling does; the lock flags default to
	 * false.
	 */
	public boolean is3GNotification(){
		return mPrefs.getBoolean("ThreeGNotification", true);
	}
	public void setIsSameFileHandling(boolean on){
		mPrefs.edit().putBoolean("SameFileHandling", on).commit();
	}
	public boolean isSameFileHandling(){
		return mPrefs.getBoolean("SameFileHandling", true);
	}
	public void setStoragePath(String path){
		mPrefs.edit().putString("StoragePath", path).commit();
	}
	/**
	 * Creates the default AiData folder on external storage on every call, even when another path
	 * is stored, then returns the stored path or that default.
	 */
	public String getStoragePath(){
		String mnt = Environment.getExternalStorageDirectory() + "/AiData";
		File file = new File(mnt);
	    file.mkdirs();
	    
		return mPrefs.getString("StoragePath", mnt);
	}
	
	public void setIsAppLock(boolean on){
		mPrefs.edit().putBoolean("AppLock", on).commit();
	}
	public boolean isAppLock(){
		return mPrefs.getBoolean("AppLock", false);
	}
	public void setAppLockPassword(String password){
		mPrefs.edit().putString("AppLockPassword", password).commit();
	}
	public String getAppLockPassword(){
		return mPrefs.getString("AppLockPassword", "");
	}


	long size;
	public void setDownloadSize(long size)
	{
		this.size = size;
		mPrefs.edit().putLong("download_size", size).commit();
	}
	/**
	 * Reads the stored preference rather than the field, and returns 0 until a size is saved.
	 */
	public long getDownloadSize()
	{
		return this.mPrefs.getLong("download_size", 0);
	}
	long mByteSize;
	public void setByteDownloadSize(long byteSize)
	{
		this.mByteSize = byteSize;
		mPrefs.edit().putLong("byte_download_size", byteSize).commit();
	}
	public long getByteDownloadSize()
	{
		return this.mPrefs.getLong("byte_download_size", 0);
	}

	public void setSortType(int sortType)
	{
		mPrefs.edit().putInt("SortType", sortType).commit();
	}
	public int getSortType()
	{
		return mPrefs.getInt("SortType", 0);
	}

	/**
	 * Maps the sort code to a field and an order. Codes 0, 2 and 3 give name, size and
	 * modifiedtime ascending, and adding 4 gives the same field descending, so 6 gives size desc.
	 * Any other code, such as 1 or 5, falls back to name asc.
	 */
	public String[] getSortTypeString()
	{
		String[] sort = new String[2];
		switch (mPrefs.getInt("SortType", 0))
		{
			case 0:
				sort[0] = "name";
				sort[1] = "asc";
				break;
			case 4:
				sort[0] = "name";
				sort[1] = "desc";
				break;
			case 2:
				sort[0] = "size";
				sort[1] = "asc";
				break;
			case 6:
				sort[0] = "size";
				sort[1] = "desc";
				break;
			case 3:
				sort[0] = "modifiedtime";
				sort[1] = "asc";
				break;
			case 7:
				sort[0] = "modifiedtime";
				sort[1] = "desc";
				break;
			default:
				sort[0] = "name";
				sort[1] = "asc";
				break;
		}
		return sort;
	}

	/** Root URL of the Google Drive API; Google's by default, or a replacement server's. */
	public void setGoogleDriveRootUrl(String url){
		mPrefs.edit().putString("GoogleDriveRootUrl", url).commit();
	}
	public String getGoogleDriveRootUrl(){
		return mPrefs.getString("GoogleDriveRootUrl", Drive.DEFAULT_ROOT_URL);
	}
}
