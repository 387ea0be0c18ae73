/*
 * Wraps the Drive v2 client for one signed-in account. A lazily created shared instance holds the
 * OAuth credential and a cached Drive service, and every operation gets that service through
 * getDriveService. login opens the account picker, and the chosen name comes back through setLogin
 * and setAccountName, which hand it to the credential and sign-in object and then fetch the
 * service. Listing, search, copy, move, rename, delete and folder creation turn Drive File
 * metadata into FileData rows or plain results, and they report failure by returning false, null
 * or a shorter list. clear and logout drop the shared instance and service, so the next
 * getInstance starts afresh.
 */
package com.velveza.aidata.phone.utility.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import biz.mosil.webtools.R;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequestInitializer;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelperGoogleDrive {
	/**
	 * Shared by getIntence and getInstance; the context of whichever is called first is kept until
	 * clear or logout sets this to null.
	 */
	private static HelperGoogleDrive mHelperGoogleDrive = null;
	/**
	 * Static and replaced, along with mSignIn, each time a new instance is constructed.
	 */
	private static GoogleAccountCredential mCredential;
	private static Drive mService = null;
	/**
	 * Passed to Drive.Builder as the request initializer, so every request the service sends goes
	 * through it; setAccountName gives it the chosen account.
	 */
	private static GoogleSignInStandIn mSignIn;
	/**
	 * Cast to Activity by login, setLogin and the auth recovery in the listings, so those paths
	 * need an Activity; only the listings check the type first.
	 */
	private Context mParentActivity;

	/**
	 * Returns the same shared instance as getInstance; an existing instance keeps its first
	 * context and ignores mParent.
	 */
	public static HelperGoogleDrive getIntence(Activity mParent) {
		if (mHelperGoogleDrive == null) {
			mHelperGoogleDrive = new HelperGoogleDrive(mParent);
		}
		return mHelperGoogleDrive;
	}

	public static HelperGoogleDrive getInstance(Context context) {
		if (mHelperGoogleDrive == null) {
			mHelperGoogleDrive = new HelperGoogleDrive(context);
		}
		return mHelperGoogleDrive;
	}

	/**
	 * The static credential and sign-in object stay in place; they are replaced only when the next
	 * instance is built.
	 */
	public static void clear() {
		if (mService != null)
			mService = null;
		if (mHelperGoogleDrive != null)
			mHelperGoogleDrive = null;
	}

	private String getClientId() {
		return "YOUR_CLIENT_ID.apps.googleusercontent.com";
	}

	private HelperGoogleDrive(Context mParent) {
		mParentActivity = mParent;
		mSignIn = new GoogleSignInStandIn(mParent);
		mCredential = GoogleAccountCredential.usingOAuth2(mParentActivity,
				Arrays.asList(DriveScopes.DRIVE));
	}

	public void login() {
		// Request code 101 identifies the account picker's result in the activity's
		// onActivityResult.
		// Google's account chooser is not rebuilt: the stand-in asks for an account name and token.
		((Activity) mParentActivity).startActivityForResult(GoogleSignInStandIn.newChooseAccountIntent(mParentActivity), CloudBaseActivity.REQUEST_GOOGLE_DRIVE_PICKER);
	}
	
	/**
	 * Removes the stored account row for serverId, then drops the service and instance; the next
	 * getInstance builds a new credential with no account selected.
	 */
	public void logout(long serverId) {
		DBMember accountDB = new DBMember(mParentActivity);
		accountDB.remove(serverId);
		mService = null;
		mHelperGoogleDrive = null;
	}

	/**
	 * Applies the account to the credential and service first, then records the Google Drive login
	 * through HelperLogin.
	 */
	public void setLogin(String sMail) {
		if (mCredential != null) {
			HelperLogin mHLogin = new HelperLogin((Activity) mParentActivity);
			setAccountName(sMail);
			mHLogin.setLoginByGoogleDrive(sMail);
		}
	}
	
	/**
	 * Only an unset credential takes the name, so once an account is selected a different name is
	 * ignored until clear or logout lets a new instance start with an empty credential. The
	 * service is fetched either way, which builds it on the first call.
	 */
	public void setAccountName(String sMail) {
		if (mCredential.getSelectedAccount() == null) {
			mCredential.setSelectedAccountName(sMail);
			mSignIn.setAccountName(sMail);
		}
		getDriveService();
	}

	public Drive getDriveService() {
		// The client is built once and cached statically. clear and logout drop it so the next
		// call builds a new one, and so does a change of the root URL setting.
		String rootUrl = new HelperSetting(mParentActivity).getGoogleDriveRootUrl();
		if (mService == null || !mService.getRootUrl().equals(rootUrl)) {
			mService = new Drive.Builder(
					new NetHttpTransport(),
					new GsonFactory(), mSignIn)
					.setRootUrl(rootUrl)
					.setApplicationName(
							mParentActivity.getString(R.string.app_name))
					.setDriveRequestInitializer(
							new DriveRequestInitializer(getClientId()))
					.build();
		}
		return mService;
	}

	/**
	 * Patches only the title; setFields("title") limits the response to that field. Any
	 * IOException, such as an unknown id, makes this return false.
	 */
	public boolean rename(String sId, String sName) {
		boolean bRet = true;
		File file = new File();
		file.setTitle(sName);
		try {
			Drive.Files.Patch req = getDriveService().files().patch(sId, file);
			req.setFields("title");
			req.execute();
		} catch (IOException e) {
			e.printStackTrace();
			bRet = false;
			Log.e("Google Drive Rename", e.toString());
		}
		return bRet;
	}
	
	/**
	 * Sends a plain GET through the service's request factory, so the request carries the
	 * service's initializer. The caller must close the returned stream; null means the request
	 * failed.
	 */
	public static InputStream download(Drive service, String sDownloadUrl) {
		InputStream stream = null;
		try {
			HttpResponse resp =
					service.getRequestFactory().buildGetRequest(new GenericUrl(sDownloadUrl))
					.execute();
			stream = resp.getContent();
		} catch (IOException e) {
			// An error occurred.
			e.printStackTrace();
			stream = null;
			Log.e("Download Google Drive File", e.toString());
		}
		return  stream;
	}
	
	/**
	 * Returns false on any IOException from the delete call.
	 */
	public boolean remove(String sId) {
		boolean bRet = true;
		try {
			getDriveService().files().delete(sId).execute();
		} catch (IOException e) {
			e.printStackTrace();
			bRet = false;
			Log.e("Google Drive Remove", e.toString());
		}
		return bRet;
	}

	/**
	 * Files are copied server-side under the target with the source's title and MIME type; folders
	 * are rebuilt by creating a new folder and copying each child into it recursively. Child
	 * results are not checked, so a folder copy returns true once its new folder exists even if
	 * some children fail.
	 */
	public boolean copy(String sSourceId, String sTargetId) {
		boolean bRet = true;
		try {
			File oriFile = getDriveService().files().get(sSourceId).execute();
			File file = new File();
			file.setTitle(oriFile.getTitle());
			file.setMimeType(oriFile.getMimeType());
			ParentReference actualParent = new ParentReference();
			// An empty target id is resolved to the real root id because the parent reference
			// needs an id; isRoot also marks it as the root.
			if (sTargetId.equals("")) {
				sTargetId = getRootId();
				actualParent.setIsRoot(true);
			}
			actualParent.setId(sTargetId);
			file.setParents(Arrays.asList(actualParent));
			if (file.getMimeType().equalsIgnoreCase("application/vnd.google-apps.folder")) {
				// The children are listed before the new folder is made, so a folder copied into
				// itself does not copy its new copy again. createFolder returns null on failure.
				// The NullPointerException from getId is caught below and makes this call return
				// false.
				ArrayList<FileData> listFile = getFileList(sSourceId, sTargetId.equals(""));
				File newFile = createFolder(sTargetId, file.getTitle());
				// Children arrive folders first, so subfolders are recreated before files; for
				// example A/B/c.txt makes a new A, then a new B inside it, then copies c.txt into
				// that B.
				for (int i=0; i<listFile.size(); i++) {
					copy(listFile.get(i).getId(), newFile.getId());
				}
			} else {
				getDriveService().files().copy(sSourceId, file).execute();
			}
		} catch (IOException e) {
			e.printStackTrace();
			bRet = false;
			Log.e("Google Drive Copy", e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
			Log.e("Google Drive Copy", e.toString());
		}
		return bRet;
	}
	
	/**
	 * Moves the item by giving it the single target as its parent, keeping title and MIME type. It
	 * reads the first existing parent, so metadata with no parents throws inside the try and the
	 * call returns false.
	 */
	public boolean update(String sSourceId, String sTargetId) {
		boolean bRet = true;
		try {
			File oriFile = getDriveService().files().get(sSourceId).execute();
			File file = new File();
			file.setTitle(oriFile.getTitle());
			file.setMimeType(oriFile.getMimeType());
			ParentReference newParent = new ParentReference();
			if (sTargetId.equals("")) {
				sTargetId = getRootId();
				newParent.setIsRoot(true);
			}
			newParent.setId(sTargetId);
			newParent.setSelfLink(oriFile.getSelfLink());
			newParent.setParentLink(oriFile.getParents().get(0).getSelfLink());
			newParent.setKind(oriFile.getKind());
			file.setParents(Arrays.asList(newParent));
			
			getDriveService().files().update(sSourceId, file).execute();
		} catch (IOException e) {
			e.printStackTrace();
			bRet = false;
			Log.e("Google Drive Copy", e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
			Log.e("Google Drive Copy", e.toString());
		}
		return bRet;
	}

	// Escapes backslashes and single quotes for use inside a quoted Drive query value
	private static String escapeQueryValue(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added for a quote would itself be doubled, turning it's into it\\'s and closing the
		// quoted value early. In this order it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * A null folder searches the whole drive, and each hit records its parent; an empty folder id
	 * searches the root's direct children. Only the response to one list call is read. Results
	 * converted before an exception are still returned, folders first, because the merge runs in
	 * finally.
	 */
	public ArrayList<FileData> search(String sKeyword, String sFolderId) {
		ArrayList<FileData> allFiles = new ArrayList<FileData>();
		ArrayList<FileData> common = new ArrayList<FileData>();
		ArrayList<FileData> folders = new ArrayList<FileData>();
		Map<String, String> parentTitles = new HashMap<String, String>(); // fetched once per folder
		FileList files = null;
		String sSafeKeyword = escapeQueryValue(sKeyword);
		try {
			if (sFolderId == null) {
				files = getDriveService().files().list()
						.setQ("title contains '" + sSafeKeyword + "' and trashed = false").execute();
			} else {
				if (sFolderId.equalsIgnoreCase(""))
					sFolderId = "root";
				files = getDriveService()
						.files()
						.list()
						.setQ("title contains '" + sSafeKeyword + "' and '" + sFolderId + "' in parents and trashed = false")
						.execute();
			}
			for (File mGFile : files.getItems()) {
				FileData mDFile = new FileData();
				mDFile.setId(mGFile.getId());
				mDFile.setName(mGFile.getTitle());

				// Items without a download URL, such as native Google documents, get their PDF
				// export link; if neither exists the download link stays unset.
				if (mGFile.getDownloadUrl() == null) {
					if (mGFile.getExportLinks() != null) {
						mDFile.setDownloadLink(mGFile.getExportLinks().get(
								"application/pdf"));
					}
				} else {
					mDFile.setDownloadLink(mGFile.getDownloadUrl());
				}
				mDFile.setShareLink(mGFile.getAlternateLink());
				mDFile.setFileTypeByMimeType(mGFile.getMimeType());
				// An item with no modified date throws here, which ends the loop and keeps only
				// the items converted so far.
				mDFile.setModifyTime(mGFile.getModifiedDate().getValue());
				// A whole-drive result names the folder that holds it, for "go to location"; the
				// root opens as the list's top does.
				if (sFolderId == null && mGFile.getParents() != null && !mGFile.getParents().isEmpty()) {
					ParentReference parent = mGFile.getParents().get(0);
					if (Boolean.TRUE.equals(parent.getIsRoot()))
						mDFile.setParent("", "Google Drive");
					else {
						// Caching titles by parent id limits lookups to one get per distinct
						// folder; ten hits spread over two folders cost two extra requests.
						if (!parentTitles.containsKey(parent.getId()))
							parentTitles.put(parent.getId(), getDriveService().files().get(parent.getId()).execute().getTitle());
						mDFile.setParent(parent.getId(), parentTitles.get(parent.getId()));
					}
				}
				// The kind is derived by setFileTypeByMimeType above, so that call must come
				// first; folders get size 0 and a missing file size also counts as 0.
				if (mDFile.getKind().equals(EnumFile.Kind.Folder)) {
					mDFile.setSize(Double.valueOf(0));
					folders.add(mDFile);
				} else {
					mDFile.setSize(Double
							.valueOf(mGFile.getFileSize() == null ? 0
									: mGFile.getFileSize()));
					common.add(mDFile);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Google Drive get file list", e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Google Drive get file list", e.toString());
		} finally {
			allFiles.addAll(folders);
			allFiles.addAll(common);
		}
		return allFiles;
	}

	/**
	 * Creates the folder under parentId by id alone, without an isRoot flag; returns the created
	 * metadata, or null when the insert fails.
	 */
	public File createFolder(String parentId, String title) {
		File file = null;
		try {
			File content = new File();
			content.setTitle(title);
			content.setMimeType("application/vnd.google-apps.folder");
			ParentReference parent = new ParentReference();
			parent.setId(parentId);
			content.setParents(Arrays.asList(parent));
			file = getDriveService().files().insert(content).execute();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Google Drive Create Folder", e.toString());
		}
		return file;
	}

	/**
	 * Reads rootFolderId from the About resource. Any failure, auth errors included, is printed
	 * and swallowed, so callers get null rather than an exception.
	 */
	public String getRootId() throws IOException,
			UserRecoverableAuthIOException {
		String strRoot = null;
		About about= null;
		try {
			about = getDriveService().about().get().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (about!=null)  {
			strRoot = about.getRootFolderId();
		}
		return strRoot;
	}

	public ArrayList<FileData> getRootList() throws IOException,
			UserRecoverableAuthIOException {
		// The root id fetched here is passed but not used by the query, because bIdIsParent true
		// selects the 'root' alias.
		return getFileList(getRootId(), true);
	}

	/**
	 * Every page of a listing, as Drive returns a long one in pages.
	 */
	static List<File> listAll(Drive.Files.List request) throws IOException {
		List<File> items = new ArrayList<File>();
		// Each page's next token is written back into the same request, so the loop ends when
		// Drive returns no token; three pages mean three executes. The request is left with a null
		// page token.
		do {
			FileList page = request.execute();
			items.addAll(page.getItems());
			request.setPageToken(page.getNextPageToken());
		} while (request.getPageToken() != null);
		return items;
	}

	/**
	 * With bIdIsParent true the 'root' alias is queried and strId is ignored. Every page of results
	 * is read; items in the trash are left out.
	 */
	public ArrayList<FileData> getFileList(String strId, boolean bIdIsParent)
			throws UserRecoverableAuthIOException {
		ArrayList<FileData> allFiles = new ArrayList<FileData>();
		ArrayList<FileData> common = new ArrayList<FileData>();
		ArrayList<FileData> folders = new ArrayList<FileData>();
		// All pages are fetched before the loop starts. A network failure leaves the list empty,
		// while a failure during conversion returns the folders and files converted up to that
		// point, folders first.
		try {
			for (File file : listAll(getDriveService()
					.files()
					.list()
					.setQ((bIdIsParent ? "'root' in parents"
							: "'" + strId + "' in parents") + " and trashed = false"))) {
				
				Log.e("name", file.getTitle());
				Log.w("type", file.getMimeType());
				
				if(file.getAlternateLink()!=null)
					Log.i("getAlternateLink", file.getAlternateLink());
				if(file.getDefaultOpenWithLink()!=null)
					Log.i("getDefaultOpenWithLink", file.getDefaultOpenWithLink());
				if(file.getDownloadUrl()!=null)
					Log.i("getDownloadUrl", file.getDownloadUrl());
				if(file.getThumbnailLink()!=null)
					Log.i("getThumbnailLink", file.getThumbnailLink());
				if(file.getWebContentLink()!=null)
					Log.i("getWebContentLink", file.getWebContentLink());
				if(file.getSelfLink()!=null)
					Log.i("getSelfLink", file.getSelfLink());
				
				if(file.getUserPermission()!=null)
				{
					Permission per = file.getUserPermission();
					Log.d("per getSelfLink", per.getSelfLink());
					if(per.getEmailAddress()!=null)
						Log.i("per email", per.getEmailAddress());
					if(per.getRole()!=null)
						Log.i("per role", per.getRole());
					if(per.getType()!=null)
						Log.i("per type", per.getType());
					if(per.getDomain()!=null)
						Log.i("per domain", per.getDomain());
					if(per.getEtag()!=null)
						Log.i("per etag", per.getEtag());
					if(per.getKind()!=null)
						Log.i("per kind", per.getKind());
				}
				
				if(file.getExportLinks()!=null)
				{
					Map<String, String> m = file.getExportLinks();
					for(Map.Entry<String, String> entry : m.entrySet())
					{
						Log.i("getExportLinks Key" , entry.getKey());
						Log.i("getExportLinks Value" , entry.getValue());
					}
				}
				
				if(file.getOpenWithLinks()!=null)
				{
					Map<String, String> m = file.getOpenWithLinks();
					for(Map.Entry<String, String> entry : m.entrySet())
					{
						Log.i("OpenWithLinks Key" , entry.getKey());
						Log.i("OpenWithLinks Value" , entry.getValue());
					}
				}

				FileData mDFile = new FileData();
				mDFile.setId(file.getId());
				mDFile.setName(file.getTitle());
				mDFile.setAclPermission("8191");
				if (file.getDownloadUrl() == null) {
					if (file.getExportLinks() != null) {
						mDFile.setDownloadLink(file.getExportLinks().get(
								"application/pdf"));
					}
				} else {
					mDFile.setDownloadLink(file.getDownloadUrl());
				}
				mDFile.setShareLink(file.getAlternateLink());
				Log.e("GD GetFileList","GFile mime type : " + file.getMimeType());
				mDFile.setFileTypeByMimeType(file.getMimeType());
				Log.e("GD GetFileList","file type : " + mDFile.getItemType());
				mDFile.setModifyTime(file.getModifiedDate().getValue());
				if (file.getThumbnailLink()!=null) {
					mDFile.setThumbnailPath(file.getThumbnailLink());
				}
				// The path is built from the app's current navigation path, not from strId, so it
				// assumes the listed folder is the one being navigated.
				mDFile.setFilePath(AiDataApp.getNaviPath()+java.io.File.separator+mDFile.getName());
				
				if (mDFile.getKind().equals(EnumFile.Kind.Folder)) {
					mDFile.setSize(Double.valueOf(0));
					folders.add(mDFile);
				} else {
					mDFile.setSize(Double
							.valueOf(file.getFileSize() == null ? 0
									: file.getFileSize()));
					common.add(mDFile);
				}
			}
		} catch (UserRecoverableAuthIOException userRecoverableException) {
			if (mParentActivity instanceof Activity)
				((Activity) mParentActivity).startActivityForResult(
					userRecoverableException.getIntent(), CloudBaseActivity.REQUEST_GOOGLE_DRIVE_AUTH);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			allFiles.addAll(folders);
			allFiles.addAll(common);
		}
		return allFiles;
	}
	
	/**
	 * Walks the tree under strId depth first and adds only files to mList; each folder starts its
	 * own listing into the same list. An error inside one subfolder is caught by that nested call,
	 * so its siblings are still walked.
	 */
	public void getAllSubFileList(ArrayList<FileData> mList, String strId, boolean bIdIsParent)
			throws UserRecoverableAuthIOException {
		if (mList == null) mList = new ArrayList<FileData>();
		try {
			for (File file : listAll(getDriveService()
					.files()
					.list()
					.setQ((bIdIsParent ? "'root' in parents"
							: "'" + strId + "' in parents") + " and trashed = false"))) {
				
				Log.e("name", file.getTitle());
				Log.w("type", file.getMimeType());
				
				if(file.getAlternateLink()!=null)
					Log.i("getAlternateLink", file.getAlternateLink());
				if(file.getDefaultOpenWithLink()!=null)
					Log.i("getDefaultOpenWithLink", file.getDefaultOpenWithLink());
				if(file.getDownloadUrl()!=null)
					Log.i("getDownloadUrl", file.getDownloadUrl());
				if(file.getThumbnailLink()!=null)
					Log.i("getThumbnailLink", file.getThumbnailLink());
				if(file.getWebContentLink()!=null)
					Log.i("getWebContentLink", file.getWebContentLink());
				if(file.getSelfLink()!=null)
					Log.i("getSelfLink", file.getSelfLink());
				
				if(file.getUserPermission()!=null)
				{
					Permission per = file.getUserPermission();
					Log.d("per getSelfLink", per.getSelfLink());
					if(per.getEmailAddress()!=null)
						Log.i("per email", per.getEmailAddress());
					if(per.getRole()!=null)
						Log.i("per role", per.getRole());
					if(per.getType()!=null)
						Log.i("per type", per.getType());
					if(per.getDomain()!=null)
						Log.i("per domain", per.getDomain());
					if(per.getEtag()!=null)
						Log.i("per etag", per.getEtag());
					if(per.getKind()!=null)
						Log.i("per kind", per.getKind());
				}
				
				if(file.getExportLinks()!=null)
				{
					Map<String, String> m = file.getExportLinks();
					for(Map.Entry<String, String> entry : m.entrySet())
					{
						Log.i("getExportLinks Key" , entry.getKey());
						Log.i("getExportLinks Value" , entry.getValue());
					}
				}
				
				if(file.getOpenWithLinks()!=null)
				{
					Map<String, String> m = file.getOpenWithLinks();
					for(Map.Entry<String, String> entry : m.entrySet())
					{
						Log.i("OpenWithLinks Key" , entry.getKey());
						Log.i("OpenWithLinks Value" , entry.getValue());
					}
				}

				FileData mDFile = new FileData();
				mDFile.setId(file.getId());
				mDFile.setName(file.getTitle());
				mDFile.setAclPermission("8191");
				if (file.getDownloadUrl() == null) {
					if (file.getExportLinks() != null) {
						mDFile.setDownloadLink(file.getExportLinks().get(
								"application/pdf"));
					}
				} else {
					mDFile.setDownloadLink(file.getDownloadUrl());
				}
				mDFile.setShareLink(file.getAlternateLink());
				mDFile.setFileTypeByMimeType(file.getMimeType());
				mDFile.setModifyTime(file.getModifiedDate().getValue());
				if (file.getThumbnailLink()!=null) {
					mDFile.setThumbnailPath(file.getThumbnailLink());
				}
				mDFile.setFilePath(AiDataApp.getNaviPath()+java.io.File.separator+mDFile.getName());
				
				if (mDFile.getKind().equals(EnumFile.Kind.Folder)) {
					getAllSubFileList(mList, file.getId(), false);
				} else {
					// Size is stored in whole kilobytes by integer division, while the exact byte
					// count goes to byteSize; 5000 bytes gives a size of 4.0 and a byteSize of
					// 5000.
					mDFile.setSize(Double
							.valueOf(file.getFileSize() == null ? 0
									: file.getFileSize()/1024));
					mDFile.setByteSize(file.getFileSize());
					mList.add(mDFile);
				}
			}
		} catch (UserRecoverableAuthIOException userRecoverableException) {
			if (mParentActivity instanceof Activity)
				((Activity) mParentActivity).startActivityForResult(
					userRecoverableException.getIntent(), CloudBaseActivity.REQUEST_GOOGLE_DRIVE_AUTH);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sums byteSize over a list such as the one getAllSubFileList fills; files of 5000 and 3000
	 * bytes give 8000, and an empty list gives 0.
	 */
	public long getAllSubFileSize(ArrayList<FileData> mList){
		long mSize = 0;
		for(FileData mFile : mList){
			mSize += mFile.getByteSize();
		}
		return mSize;
	}
}
