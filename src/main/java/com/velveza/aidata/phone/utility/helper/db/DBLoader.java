/*
 * Keeps a SQLite queue of file transfer jobs, one row per file in the Loader table. getInstance
 * shares one helper built on the application context, and its constructor opens the writable
 * database. The add methods build a Loader for each file, with a cloud-specific url and SSL flag,
 * and insert it through addLoader. The query methods pick rows by job type and LoaderResult state
 * and turn them back into Loader objects in getList; updateLoader changes only a row's state, and
 * refreshLoader clears finished and failed rows.
 */
package com.velveza.aidata.phone.utility.helper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velveza.aidata.phone.enumeration.EnumAiData.Overwrite;
import com.velveza.aidata.phone.enumeration.EnumLoader.LoaderResult;
import com.velveza.aidata.phone.enumeration.EnumLoader.LoaderType;
import com.velveza.aidata.phone.enumeration.EnumMember.Type;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.db.Loader;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperLogin;

import java.io.File;
import java.util.ArrayList;

public class DBLoader extends SQLiteOpenHelper{
	
	/**
	 * Column names; the order they take in onCreate fixes the cursor positions 0 to 10 that
	 * getList reads.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_URL = "loader_url";
	private static final String KEY_LOADER_TYPE = "loader_type";
	private static final String KEY_FILE_NAME = "file_name";
	private static final String KEY_FILE_SIZE = "file_size";
	private static final String KEY_CLOUD_TYPE = "cloud_type";
	private static final String KEY_UPLOAD_TO_CLOUD = "upload_cloud";
	private static final String KEY_UPLOAD_TO_CLOUD_PATH = "upload_to_path";
	private static final String KEY_UPLOAD_TO_CLOUD_TOKEN = "upload_to_token";
	private static final String KEY_LOADER_RESULT = "loader_result";
	private static final String KEY_LOADER_SSL = "loader_SSL";

	
	/**
	 * Created lazily by getInstance; getDatabase also reopens the database through it.
	 */
	private static DBLoader mInstance = null;
	SQLiteDatabase database;

	public DBLoader(Context context) {
		// Version 2; a stored database at version 1 is rebuilt by onUpgrade.
		super(context, "aidata.db.loader", null, 2);
		// Opening the writable database here makes SQLite run onCreate or onUpgrade while the
		// helper is built, and keeps the handle for later calls.
		setDatabase(getWritableDatabase());
	}
	/**
	 * Synchronized so that concurrent first calls build only one helper; using the application
	 * context keeps an activity from being held by the singleton.
	 */
	public static synchronized DBLoader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBLoader(context.getApplicationContext());
        }
        return mInstance;
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String create_Loader_table = 
				"CREATE TABLE IF NOT EXISTS Loader (" +
		        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		        KEY_URL + " TEXT, " +
		        KEY_LOADER_TYPE + " INTEGER, " +
		        KEY_FILE_NAME + " TEXT, " +
		        KEY_FILE_SIZE + " REAL, " +
		        KEY_CLOUD_TYPE + " INTEGER, " +
		        KEY_UPLOAD_TO_CLOUD + " INTEGER, " +
		        KEY_UPLOAD_TO_CLOUD_PATH + " TEXT, " +
		        KEY_UPLOAD_TO_CLOUD_TOKEN + " TEXT, " +
		        KEY_LOADER_RESULT + " INTEGER, " +
		        KEY_LOADER_SSL + " TEXT" + ")";
		// IF NOT EXISTS lets this run again on an existing table without error, as the else branch
		// of onUpgrade does.
		db.execSQL(create_Loader_table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(newVersion>oldVersion){
			db.beginTransaction();
			boolean isSuccess = false;
			// From version 1, the table is dropped and recreated inside the transaction, so queued
			// jobs are lost, and the case falls through to the break of case 2. Any other old
			// version changes nothing and the transaction ends without a commit; for example,
			// going from old 2 to new 3 keeps the table as it is.
			switch(oldVersion) {
				case 1:
					db.execSQL("DROP TABLE IF EXISTS Loader");
					onCreate(db);
					isSuccess = true;
	            case 2:
	            	break;
				default:
					break;
			}
			if (isSuccess) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		}else{
			onCreate(db);
		}
	}
	
	/**
	 * Drops the Loader table without creating it again.
	 */
	public void dropTable(){
		getDatabase().execSQL("DROP TABLE IF EXISTS Loader");
	}
	
	private void setDatabase(SQLiteDatabase database){
		this.database = database;
	}
	
	private SQLiteDatabase getDatabase(){
		// A closed handle is replaced by a new writable one from the shared instance, so this
		// needs getInstance to have run first.
		if(!database.isOpen()) database = mInstance.getWritableDatabase();
		return database;
	}
	
	
	//** Actions **//
	public void addLoader(Loader loader, SQLiteDatabase database){
		// Stores one Loader as a row, using the caller's handle unless it is closed. insertOrThrow
		// raises SQLException on failure, which ends the caller's loop with earlier rows already
		// written, since no transaction wraps them.
		if(!database.isOpen()) database = getDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_URL, loader.getUrl());
		values.put(KEY_LOADER_TYPE, loader.getLoaderType().getValue());
		values.put(KEY_FILE_NAME, loader.getFileName());
		values.put(KEY_FILE_SIZE, loader.getFileSize());
		values.put(KEY_CLOUD_TYPE, loader.getCloudType().getValue());
		values.put(KEY_UPLOAD_TO_CLOUD, loader.getUploadCloudIdFromDB());
		values.put(KEY_UPLOAD_TO_CLOUD_PATH, loader.getUploadToCloudPath());
		values.put(KEY_UPLOAD_TO_CLOUD_TOKEN, loader.getUploadToCloudToken());
		values.put(KEY_LOADER_RESULT, loader.getLoaderResult().getValue());
		// SSL is stored as the text "true" or "false", which getList reads back
		// case-insensitively.
		values.put(KEY_LOADER_SSL, loader.checkIsSSL() ? "true":"false");
		database.insertOrThrow("Loader", null, values);
	}
	
	/**
	 * Queues one row per FileData with the given loaderType, the file's name and size, and a url
	 * chosen by cloudType; the SSL flag is true only for a Velveza member whose getSSLOnly equals
	 * "true", ignoring case.
	 */
	public void addAiDataDownloader(Member currentMember, ArrayList<FileData> fileDatas, LoaderType loaderType, Type cloudType){
		SQLiteDatabase database = getDatabase();
		for(FileData file : fileDatas){
			String url = "";
			boolean sslOnly = false;
			switch(cloudType){
				case Velveza:
					// Only Velveza jobs carry the SSL flag; for every other cloud it stays false.
					if(currentMember.getSSLOnly().equalsIgnoreCase("true")){
						sslOnly = true;
					}else{
						sslOnly = false;
					}
					// Velveza jobs get a download.cgi URL on the member's host. Other clouds store
					// the download link or the file id as url, and unlisted types store an empty
					// string.
					url = HelperLogin.getHost(currentMember) +
							"/portal/apis/fileExplorer/download.cgi?" + 
							ParamAiDataFiles.getDownload(currentMember, file.getId(), file.getName(), 1);
					break;
				case GoogleDrive:
					url = file.getDownloadLink();
					break;
				case Dropbox:
					url = file.getId();
					break;
				case BoxNet:
					url = file.getId();
					break;
				case FTP:
					url = file.getId();
					break;
				default:
					break;
			}
			Loader newLoader = new Loader(url, loaderType.getValue(), file.getName(), file.getSize(), cloudType.getValue());
			newLoader.setIsSSL(sslOnly);
			addLoader(newLoader, database);
		}
	}
	/**
	 * Builds the same per-file url and SSL flag as addAiDataDownloader from cloudType, then adds
	 * the stored cloud id, upload path and access token to every row.
	 */
	public void addAiDataCrossUploader(Member currentMember, ArrayList<FileData> fileDatas, LoaderType loaderType, Type cloudType,
			long upload_id_from_db, String upload_path, Type cloud_type, String access_token){
		SQLiteDatabase database = getDatabase();
		for(FileData file : fileDatas){
			String url = "";
			boolean sslOnly = false;
			switch(cloudType){
				case Velveza:
					if(currentMember.getSSLOnly().equalsIgnoreCase("true")){
						sslOnly = true;
					}else{
						sslOnly = false;
					}
					url = HelperLogin.getHost(currentMember) +
							"/portal/apis/fileExplorer/download.cgi?" + 
							ParamAiDataFiles.getDownload(currentMember, file.getId(), file.getName(), 1);
					break;
				case GoogleDrive:
					url = file.getDownloadLink();
					break;
				case Dropbox:
					url = file.getId();
					break;
				case BoxNet:
					url = file.getId();
					break;
				case FTP:
					url = file.getId();
					break;
				default:
					break;
			}
			Loader newLoader = new Loader(url, loaderType.getValue(), file.getName(), file.getSize(), cloudType.getValue());
			newLoader.setUploadCloudIdFromDB(upload_id_from_db);
			newLoader.setUploadToCloudPath(upload_path);
			newLoader.setUploadCloudToken(access_token);
			newLoader.setIsSSL(sslOnly);
			addLoader(newLoader, database);
		}
	}
	/**
	 * Files missing on disk are dropped before queueing, so two paths of which one exists give one
	 * row. Each row stores the full path as its file name, File.length as its size, and one url
	 * shared by all the files.
	 */
	public void addAiDataUploader(Member currentMember, String target, String[] upload_files_string, Overwrite overwrite, Type cloudType){
		SQLiteDatabase database = getDatabase();
		ArrayList<File> upload_files_File = new ArrayList<File>();
		for(String file_name : upload_files_string){
			File file = new File(file_name);
			if(file.exists()) upload_files_File.add(file);
		}
		boolean sslOnly = false;
		String url = "";
		switch(cloudType){
			case Velveza:
				if(currentMember.getSSLOnly().equalsIgnoreCase("true")){
					sslOnly = true;
				}else{
					sslOnly = false;
				}
				url = HelperLogin.getHost(currentMember) +
						"/portal/apis/fileExplorer/upload.cgi?" +
						ParamAiDataFiles.getUpload(currentMember, target, overwrite);
				break;
			default:
				// For non-Velveza clouds the target itself is stored as the url, shared by every
				// file.
				url = target;
				break;
		}
		for(File file : upload_files_File){
			Loader newLoader = new Loader(url, LoaderType.Upload.getValue(), file.getPath(), file.length(), cloudType.getValue());
			newLoader.setIsSSL(sslOnly);
			addLoader(newLoader, database);
		}
	}
	/**
	 * Deletes by id; an id with no row deletes nothing.
	 */
	public void removeLoader(Loader loader){
		SQLiteDatabase database = getDatabase();
		 database.delete(
                 "Loader",
                 KEY_ID + " = ?",
                 new String[]{String.valueOf(loader.getId())});
	}
	public ArrayList<Loader> getAllLoader(){
		String search = 
				"SELECT * FROM Loader";
		return getList(search);
	}
	/**
	 * Waiting rows of both Download and CrossUpload type are returned together.
	 */
	public ArrayList<Loader> getDownloadList(){
		String search = 
				"SELECT * FROM Loader " +
				"WHERE " + KEY_LOADER_TYPE + " IN(" + String.valueOf(LoaderType.Download.getValue()) + " , " + String.valueOf(LoaderType.CrossUpload.getValue()) + ") " +
				"AND " + KEY_LOADER_RESULT + " = " + String.valueOf(LoaderResult.Waitting.getValue());
		return getList(search);
	}
	/**
	 * Only Upload rows that are still waiting.
	 */
	public ArrayList<Loader> getUploadList(){
		String search = 
				"SELECT * FROM Loader " +
				"WHERE " + KEY_LOADER_TYPE + " = " + String.valueOf(LoaderType.Upload.getValue()) +
				" AND " + KEY_LOADER_RESULT + " = " + String.valueOf(LoaderResult.Waitting.getValue());
		return getList(search);
	}
	public ArrayList<Loader> getErrorList(){
		String search = 
				"SELECT * FROM Loader " +
				"WHERE " + KEY_LOADER_RESULT + " = " + String.valueOf(LoaderResult.Error.getValue());
		return getList(search);
	}
	public ArrayList<Loader> getFilNotFoundList(){
		String search = 
				"SELECT * FROM Loader " +
				"WHERE " + KEY_LOADER_RESULT + " = " + String.valueOf(LoaderResult.FileNotFound.getValue());
		return getList(search);
	}
	/**
	 * Reads each column by position and parses numbers from their text, so a row with NULL in a
	 * parsed column throws; addLoader always writes "true" or "false" to column 10, which becomes
	 * the SSL flag.
	 */
	private ArrayList<Loader> getList(String search){
		ArrayList<Loader> loaders = new ArrayList<Loader>();
        Cursor cursor = getDatabase().rawQuery(search, null);
        if (cursor.moveToFirst()) {
            do {
                Loader loader = new Loader();
                loader.setId(Integer.parseInt(cursor.getString(0)));
                loader.setUrl(cursor.getString(1));
                loader.setLoaderType(Integer.parseInt(cursor.getString(2)));
                loader.setFileName(cursor.getString(3));
                loader.setFileSize(Double.parseDouble(cursor.getString(4)));
                loader.setCloudType(Integer.parseInt(cursor.getString(5)));
                loader.setUploadCloudIdFromDB(Integer.parseInt(cursor.getString(6)));
                loader.setUploadToCloudPath(cursor.getString(7));
                loader.setUploadCloudToken(cursor.getString(8));
                loader.setResult(Integer.parseInt(cursor.getString(9)));
                loader.setIsSSL(cursor.getString(10).equalsIgnoreCase("true"));
                loaders.add(loader);
            } while (cursor.moveToNext());
        }
        cursor.close();
		return loaders;
	}
	/**
	 * Counts jobs still waiting or loading; the rows are fetched only to get the cursor count.
	 */
	public int getLoaderCount(){
		String search = 
				"SELECT * FROM Loader " +
				"WHERE " + KEY_LOADER_RESULT + " IN(" + String.valueOf(LoaderResult.Waitting.getValue()) + "," + String.valueOf(LoaderResult.Loading.getValue()) + ")";
		Cursor cursor = getDatabase().rawQuery(search, null);
		int count = cursor.getCount();
		cursor.close();
        return count;
	}
	public int getLoaderErrorCount(){
		String search = 
				"SELECT * FROM Loader " +
				"WHERE " + KEY_LOADER_RESULT + " IN(" + String.valueOf(LoaderResult.Error.getValue()) + ")";
		Cursor cursor = getDatabase().rawQuery(search, null);
		int count = cursor.getCount();
		cursor.close();
        return count;
	}
	/**
	 * Writes only the result state for the loader's id and returns the number of rows changed,
	 * which is 0 when the id is absent.
	 */
	public int updateLoader(Loader loader){
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_LOADER_RESULT, loader.getLoaderResult().getValue());
		int result = database.update("Loader", values, KEY_ID + " = ?",
		        new String[] { String.valueOf(loader.getId()) });
        return result;
	}
	/**
	 * Deletes Success and Error rows and returns what is left, such as Waiting, Loading and
	 * FileNotFound jobs.
	 */
	public ArrayList<Loader> refreshLoader(){
		SQLiteDatabase database = getDatabase();
		database.delete(
                "Loader",
                KEY_LOADER_RESULT + " IN (?, ?)",
                new String[]{String.valueOf(LoaderResult.Success.getValue()), String.valueOf(LoaderResult.Error.getValue())});
		return getAllLoader();
	}
}
