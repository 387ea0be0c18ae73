package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import biz.mosil.webtools.WebConf;
import biz.mosil.webtools.WebTools;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.nasdata.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

@SuppressLint({"NewApi", "DefaultLocale", "InflateParams"})
public class FileListActivity extends CloudBaseActivity implements
SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener{

	private boolean mDebugMode = false;
	private String TAG = "FileListActivity";
	private Download mDownload;

	// For cancel download support
	private ProgressDialog mDialogCancel;
	private WebTools 					mWebTools;
	private final Activity mThisActivity = this ;
	// Adapter for the list of file actions
	private class ActionListAdapter extends BaseAdapter{
		ArrayList<Integer> list;
		FileData file;
		public ActionListAdapter(ArrayList<Integer> list, FileData file){
			this.list = list;
			this.file = file;
		}
		public ArrayList<Integer> getList(){
			return this.list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemsHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_actions, null);
				holder = new ItemsHolder();
				holder.mActionIcon = (ImageView) convertView
						.findViewById(R.id.img_kind);
				holder.mActionName = (TextView) convertView
						.findViewById(R.id.txt_file_name);
				convertView.setTag(holder);
			} else {
				holder = (ItemsHolder) convertView.getTag();
			}

			final int actionID = list.get(position);

			// Depending on the action, set the proper icon and name.
			switch(actionID){
			case R.id.action_move:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_move);
				holder.mActionName.setText(R.string.actions_move);

				break;

			case R.id.action_rename:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_rename);
				holder.mActionName.setText(R.string.actions_rename);

				break;


			case R.id.action_remove:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_remove);
				holder.mActionName.setText(R.string.actions_remove);

				break;


			case R.id.action_download:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_download_disable);
				holder.mActionName.setText(R.string.actions_download);

				break;

			case R.id.action_copy:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_copy);
				holder.mActionName.setText(R.string.actions_copy);

				break;

			case R.id.action_compress:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_compress);
				holder.mActionName.setText(R.string.COMPRESS);

				break;

			case R.id.action_decompress:

				holder.mActionIcon.setImageResource(R.drawable.ic_action_extraction);
				holder.mActionName.setText(R.string.EXTRACT);

				break;

			case R.id.action_mail:

				holder.mActionIcon.setImageResource(R.drawable.icon_sharelink);
				holder.mActionName.setText(R.string.CREATE_SHARE_LINK);

				break;

			case R.id.action_recycle_restore:

				holder.mActionIcon.setImageResource(R.drawable.recycle_restore);
				holder.mActionName.setText(R.string.RECYCLE_RESTORE);

				break;

			case R.id.action_recycle_empty:

				holder.mActionIcon.setImageResource(R.drawable.recycle_empty);
				holder.mActionName.setText(R.string.RECYCLE_EMPTY);

				break;

			}

			return convertView;
		}

		public class ItemsHolder {
			ImageView 	mActionIcon;
			TextView 	mActionName;
		}
	}

	public class Download extends AsyncTask<Void, Double, Boolean>{

		private String mUrl;
		private FileData mFile;
		private EnumFile.Kind mFileType;
		private String mFileName;
		private File mSaveFile;
		ProgressDialog waiting;
		private double mDownloadedSize = 0;
		private String error_msg = "";
		private int error_msg_code = 0;
		private double mFileSize;
		private boolean mIsCancel;

		public Download(String url, FileData file, String fileName, EnumFile.Kind fileType) {
			mUrl = url;
			mFile = file;
			mFileName = fileName;
			mFileType = fileType;
			mIsCancel = false;
		}

		public void cancel(){
			mIsCancel = true;
			this.cancel(true);
		}
		@Override
		protected void onCancelled(Boolean result) 
		{
			super.onCancelled(result);

			if(mDialogCancel.isShowing() && !mThisActivity.isFinishing())
			{	
				mDialogCancel.dismiss();
	    		if(mDebugMode)
	    			Log.i("Async Stop","Cancel Dialog Show!!");
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			waiting = new ProgressDialog(FileListActivity.this);

			waiting.setMessage(FileListActivity.this.getString(R.string.msg_waiting));
			waiting.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			waiting.setOnDismissListener(lisDismissListener);

			if(!waiting.isShowing())
				waiting.show();
		}

		@Override
		protected void onProgressUpdate(Double... values) 
		{
			super.onProgressUpdate(values);

			Double rate = (values[0] / mFileSize) * 100;
			waiting.setProgress(rate.intValue());
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			InputStream 			inputStream;
			HttpURLConnection 		localHttpURLConnection;
			URL 					localUrl = null;
			FileOutputStream 		fileOutput;

			try {
				if(!_member.getMemType().equals(EnumMember.Type.Dropbox) && !_member.getMemType().equals(EnumMember.Type.FTP) && 
						!_member.getMemType().equals(EnumMember.Type.BoxNet))
				{
					// URL transform
					localUrl = new URL(mUrl);
				}
				// create storage directory
				File cacheDir = HelperFile.getCachePath(mThisActivity, mFileType.toString());
				if(!cacheDir.exists())
					cacheDir.mkdirs();

				// if created then to set path of file storage. 
				String saveFilePath = HelperFile.createFilePath(cacheDir, mFileName);
				mSaveFile = new File(saveFilePath);

				if(mDebugMode)
				{
					Log.w("Download" , mUrl);
					Log.w("Download" , mSaveFile.getAbsolutePath());
				}

				if(_member.getMemType().equals(EnumMember.Type.Dropbox))
				{
					dropboxApi.download(mSaveFile, mUrl);
				}
				// For Google Drive download file.
				else if(_member.getMemType().equals(EnumMember.Type.GoogleDrive))
				{
					mFileSize = mFile.getSize();
					inputStream = HelperGoogleDrive.download(googleDriveApi.getDriveService(), mUrl);

					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					fileOutput = new FileOutputStream(mSaveFile);

					while((bufferLength = inputStream.read(buffer)) > 0)
					{
						fileOutput.write(buffer, 0, bufferLength);
						mDownloadedSize += bufferLength;

						publishProgress(mDownloadedSize);						
					}
					fileOutput.close();
					inputStream.close();
				}
				else if(_member.getMemType().equals(EnumMember.Type.BoxNet))
				{
					mFileSize = mFile.getSize();
					inputStream = HelperBoxNet.download(mUrl);

					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					fileOutput = new FileOutputStream(mSaveFile);

					while(!this.isCancelled() && !mThisActivity.isFinishing())
					{
						if((bufferLength = inputStream.read(buffer)) <= 0)
							break;

						fileOutput.write(buffer, 0, bufferLength);
						mDownloadedSize += bufferLength;

						publishProgress(mDownloadedSize);						
					}
					fileOutput.close();
					inputStream.close();
				}
				else if(_member.getMemType().equals(EnumMember.Type.FTP))
				{
					mFileSize = mFile.getSize();
					inputStream = HelperFTP.download(mUrl);

					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					fileOutput = new FileOutputStream(mSaveFile);

					if(inputStream == null && mDebugMode)
						Log.i("IS is null", "FTP InputStream is null");
					
					while(!mIsCancel || !this.isCancelled())
					{
						if(mThisActivity.isFinishing())
							break;
						
						if((bufferLength = inputStream.read(buffer)) <= 0)
							break;

						fileOutput.write(buffer, 0, bufferLength);
						mDownloadedSize += bufferLength;

						publishProgress(mDownloadedSize);						
					}
					fileOutput.close();
					inputStream.close();
					HelperFTP.completCommand();
					HelperFTP.disConnected();
				}
				// For VELVEZA
				else
				{
					mWebTools = new WebTools(FileListActivity.this);
					if(((AiDataApp)getApplicationContext()).useSSLConnection)
					{
						//使用trustAllHosts()來完全接受全部的HTTPS網站連線。
						mWebTools.trustAllHosts();
						HttpsURLConnection https = (HttpsURLConnection ) localUrl.openConnection();
						https.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
						localHttpURLConnection = https;
					}
					else
					{
						localHttpURLConnection = 
								(HttpURLConnection)localUrl.openConnection();
					}

					localHttpURLConnection.setConnectTimeout(WebConf.CONNECT_TIME);
					localHttpURLConnection.setRequestMethod("GET");

					// Add HTTP Headers;
					localHttpURLConnection
					.setRequestProperty("Accept", WebConf.HEADER_ACCEPT_LOAD);
					localHttpURLConnection.setRequestProperty("Referer", mUrl);
					localHttpURLConnection.setRequestProperty("Accept-Charse", "utf-8");
					localHttpURLConnection.setRequestProperty("Connection", "Keep-Alive");
					// Connect;
					int statusCode = localHttpURLConnection.getResponseCode();

					// Follow a redirect over HTTPS
					if(statusCode/100 == 3){
						String location =
								localHttpURLConnection.getHeaderField("Location");
						localUrl = new URL(location);
						//使用trustAllHosts()來完全接受全部的HTTPS網站連線。
						mWebTools.trustAllHosts();
						HttpsURLConnection https = (HttpsURLConnection ) localUrl.openConnection();
						https.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
						localHttpURLConnection = https;
					}

					int retCode = localHttpURLConnection.getResponseCode();

					if(retCode != HttpURLConnection.HTTP_OK && retCode != HttpURLConnection.HTTP_PARTIAL){
						return false;
					}

					// Get content length;
					mFileSize = localHttpURLConnection.getContentLength();

					if(mFileSize == -1)
						return null;

					fileOutput = new FileOutputStream(mSaveFile);
					inputStream = new BufferedInputStream(localHttpURLConnection.getInputStream(), 8192);

					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					while(!mIsCancel || !this.isCancelled())
					{
						if(mThisActivity.isFinishing())
							break;

						if((bufferLength = inputStream.read(buffer)) <= 0)
							break;

						fileOutput.write(buffer, 0, bufferLength);
						mDownloadedSize += bufferLength;

						publishProgress(mDownloadedSize);
					}

					fileOutput.flush();
					fileOutput.close();
					inputStream.close();
				}
				return true;

			} catch (MalformedURLException e) {
				if(mDebugMode)
					Log.e("Download", e.toString());
			} catch (IOException e) {
				if(mDebugMode)
					Log.e("Download", e.toString());
			} catch (NullPointerException e) {
				if(mDebugMode)
					e.printStackTrace();
			}

			return false;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if(!mThisActivity.isFinishing())
			{
				if(waiting.isShowing())
					waiting.dismiss();

				if(mDialogCancel.isShowing())
					mDialogCancel.dismiss();
			}
			
			if(result != null && result)
			{
				mFile.setFilePath(mSaveFile.getAbsolutePath());
				mFile.setDownloadLink(mUrl);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				if(mDebugMode)
					Log.i(TAG, this.mFileType.toString());
				
				boolean isOverThenM = false;
				Uri uri = null;
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					isOverThenM = true;

				// Open file with user selected app		
				uri = Uri.fromFile(mSaveFile);
				
				if(isOverThenM)
				{
					uri = FileProvider.getUriForFile(FileListActivity.this, "com.velveza.nasdata.provider", mSaveFile);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				
				switch(this.mFileType)
				{
				case Video:
				case Audio:
					intent.setDataAndType(uri, "video/*");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					break;
				case Graph:
					intent.setDataAndType(uri, "image/*");
					break;
				case Document:

					if(uri.toString().contains(".doc") || uri.toString().contains(".docx")) {
						// Word document
						intent.setDataAndType(uri, "application/msword");
					} else if(uri.toString().contains(".pdf")) {
						// PDF file
						intent.setDataAndType(uri, "application/pdf");
					} else if(uri.toString().contains(".ppt") || uri.toString().contains(".pptx")) {
						// Powerpoint file
						intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
					} else if(uri.toString().contains(".xls") || uri.toString().contains(".xlsx")) {
						// Excel file
						intent.setDataAndType(uri, "application/vnd.ms-excel");
					} else {
						intent.setDataAndType(uri, "application/*");
					}    

					break;
				case Music:
				case Image:
				case Text:
					intent = getMediaIntent(mFile);
					break;			
				case APK:
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					break;
				case VCard:
					intent.setDataAndType(uri, "text/x-vcard");
					break;
				default:					
					intent.setDataAndType(uri, "application/*");
					break;
				}				

				// Check is there exist any intent which could handle this action
				if (intent != null && intent.resolveActivity(getPackageManager()) != null) {

					// Start a new activity to handle this intent
					startActivity(intent);
				} else {
					AlertDialog dialog = HelperDialog.getSimpleDialog(FileListActivity.this, getString(R.string.warn), getString(R.string.No_Activity_found_to_handle_Intent)).create();
					dialog.show();
				}

			} else {
				if(_cloudType == EnumMember.Type.Velveza)
					HelperDialog.toast(mThisActivity, RetAiDataErrorMsg.getErrorMsg(mThisActivity, error_msg_code));
			}

			mDownload = null;
		}

	}
}
