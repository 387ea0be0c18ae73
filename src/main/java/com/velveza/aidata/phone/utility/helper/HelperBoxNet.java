package com.velveza.aidata.phone.utility.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The Box account of the app: one static client (mClient) shared by the Box tasks and, through
 * drive_helpers.HelperBoxNet.setClient, by the transfers. The OAuth tokens are kept in the Box
 * member: access token in sid, refresh token in pw.
 */
public class HelperBoxNet {
	private static final String TAG = "HelperBoxNet";
	private static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
	/** Same code as CloudBaseActivity.REQUEST_BOXNET_PICKER, whose result carries the OAuth data. */
	private static final int REQUEST_LOGIN = CloudBaseActivity.REQUEST_BOXNET_PICKER;

	public static BoxAndroidClient mClient;
	private static HelperBoxNet mHelperBoxNet;
	private Member mMember;

	public static HelperBoxNet getInstance() {
		if (mHelperBoxNet == null) {
			mHelperBoxNet = new HelperBoxNet();
		}
		return mHelperBoxNet;
	}

	public static HelperBoxNet getInstance(Member member) {
		getInstance().mMember = member;
		return mHelperBoxNet;
	}

	private static BoxAndroidClient getClient(Context context) {
		if (mClient == null) {
			mClient = new BoxAndroidClient(CLIENT_ID, CLIENT_SECRET, context.getApplicationContext());
		}
		return mClient;
	}

	public BoxAndroidClient getClient() {
		return mClient;
	}

	/** Starts the Box sign-in; its result comes back to the activity with request 201. */
	public void login(Activity activity) {
		activity.startActivityForResult(new Intent(activity, OAuthActivity.class), REQUEST_LOGIN);
	}

	/** Signs the client in with the returned tokens and saves them in the (single) Box member. */
	public void setLogin(Activity activity, BoxAndroidOAuthData oauth) {
		if (oauth == null)
			return;
		getClient(activity).authenticate(oauth);
		Member member = mMember != null ? mMember : new Member(EnumMember.Type.BoxNet);
		member.setAcct(member.getUserName());
		member.setSid(oauth.getAccessToken());
		member.setPw(oauth.getRefreshToken());
		new HelperLogin(activity).setLoginByBoxNet(member);
		mMember = member;
	}

	/** True when the client is signed in, signing it in from the member's saved tokens if needed. */
	public boolean isLogin(Activity activity, Member member) {
		BoxAndroidClient client = getClient(activity);
		if (!client.isAuthenticated() && member != null && member.getSid() != null
				&& member.getSid().length() > 0) {
			client.authenticate(new BoxAndroidOAuthData(member.getSid(), member.getPw()));
		}
		return client.isAuthenticated();
	}

	/**
	 * Folders first as the account lists them. The file path is the item's place under the root,
	 * from its path collection: the parent's path for a file, its own path for a folder. The
	 * parent is the collection's last folder.
	 */
	public ArrayList<FileData> getFileList(BoxAndroidCollection collection) {
		ArrayList<FileData> list = new ArrayList<FileData>();
		if (collection == null)
			return list;
		for (BoxItem item : collection.getEntries()) {
			FileData file = new FileData();
			file.setId(item.getId());
			file.setName(item.getName());
			file.setAclPermission("8191");
			StringBuilder path = new StringBuilder();
			if (item.getPathCollection() != null) {
				for (BoxItem parent : item.getPathCollection().getEntries()) {
					file.setParent(parent.getId(), parent.getName());
					if (!"0".equals(parent.getId()))
						path.append(File.separator).append(parent.getName());
				}
			}
			if (item instanceof BoxFolder) {
				file.setKind(EnumFile.Kind.Folder);
				path.append(File.separator).append(item.getName());
			} else {
				file.setFileTypeByFileName(item.getName());
			}
			file.setFilePath(path.toString());
			double size = item.getSize() == null ? 0 : item.getSize();
			file.setSize(size);
			file.setByteSize((long) size);
			if (item.getModifiedAt() != null)
				file.setModifyTime(item.getModifiedAt().getTime());
			file.setShareLink(item.getSharedLink() == null ? "" : item.getSharedLink().getUrl());
			list.add(file);
		}
		return list;
	}

	public boolean createFolder(String parentId, String name)
			throws BoxRestException, AuthFatalFailureException {
		try {
			mClient.getFoldersManager().createFolder(
					BoxFolderRequestObject.createFolderRequestObject(name, parentId));
			return true;
		} catch (BoxServerException e) {
			Log.e(TAG, e.toString());
			return false;
		}
	}

	public void copy(boolean isFolder, String targetId, String itemId)
			throws BoxRestException, BoxServerException, AuthFatalFailureException {
		if (isFolder)
			mClient.getFoldersManager().copyFolder(itemId, targetId);
		else
			mClient.getFilesManager().copyFile(itemId, targetId);
	}

	public void move(boolean isFolder, String itemId, String targetId)
			throws BoxRestException, BoxServerException, AuthFatalFailureException {
		if (isFolder)
			mClient.getFoldersManager().moveFolder(itemId, targetId);
		else
			mClient.getFilesManager().moveFile(itemId, targetId);
	}

	public void rename(boolean isFolder, String itemId, String name)
			throws BoxRestException, BoxServerException, AuthFatalFailureException {
		if (isFolder)
			mClient.getFoldersManager().renameFolder(itemId, name);
		else
			mClient.getFilesManager().renameFile(itemId, name);
	}

	/** Deletes the folder with everything in it. */
	public boolean deleteFolder(String folderId) throws BoxRestException, AuthFatalFailureException {
		try {
			mClient.getFoldersManager().deleteFolder(folderId, true);
			return true;
		} catch (BoxServerException e) {
			Log.e(TAG, e.toString());
			return false;
		}
	}

	public boolean delete(String fileId) throws BoxRestException, AuthFatalFailureException {
		try {
			mClient.getFilesManager().deleteFile(fileId);
			return true;
		} catch (BoxServerException e) {
			Log.e(TAG, e.toString());
			return false;
		}
	}

	/** The item's shared link, made when it has none; the id may name a file or a folder. */
	public String getShareLink(String id) throws BoxRestException, BoxServerException, AuthFatalFailureException {
		try {
			return mClient.getFilesManager().createSharedLink(id).getSharedLink().getUrl();
		} catch (BoxServerException e) {
			if (e.getStatusCode() != 404)
				throw e;
			return mClient.getFoldersManager().createSharedLink(id).getSharedLink().getUrl();
		}
	}

	/**
	 * The file's bytes. They are fetched into a temporary file first, which goes away when the
	 * stream is closed.
	 */
	public static InputStream download(String fileId) throws IOException {
		final File temp = File.createTempFile("box-", ".download");
		try {
			mClient.getFilesManager().downloadFile(fileId, temp, null, null);
		} catch (Exception e) {
			temp.delete();
			throw new IOException("Box download of " + fileId + " failed: " + e, e);
		}
		return new FileInputStream(temp) {
			@Override
			public void close() throws IOException {
				super.close();
				temp.delete();
			}
		};
	}

	/** Shows the image file's picture: fetched once into the cache, then drawn by the image loader. */
	public static void displayThumbnail(final ImageView view, final String fileId, final ImageLoader imageLoader,
			final DisplayImageOptions options) {
		final File dir = new File(view.getContext().getCacheDir(), "boxnet-thumbnails");
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... params) {
				File thumb = new File(dir, fileId);
				try {
					if (!thumb.exists()) {
						dir.mkdirs();
						mClient.getFilesManager().downloadFile(fileId, thumb, null, null);
					}
					return thumb;
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					return null;
				}
			}

			@Override
			protected void onPostExecute(File thumb) {
				if (thumb != null)
					imageLoader.displayImage("file://" + thumb.getAbsolutePath(), view, options);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
