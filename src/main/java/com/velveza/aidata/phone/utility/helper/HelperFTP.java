/*
 * Signs in to one FTP account held in a Member and runs browsing and file operations on it through
 * Apache Commons Net. A static singleton (mFTP) and a static client (mClient) are shared by every
 * caller: the Build path replaces the singleton and drops the client, and getClient recreates the
 * client from the member's encryption setting. Each operation calls isLogin to connect and sign
 * in, runs its commands, then disconnects, so every call is its own session. Names are re-encoded
 * by decodeString depending on whether the server accepted OPTS UTF8 at sign-in. Long transfers
 * use a separate client from connectTransfer, and FTPLoginTask runs the sign-in off the main
 * thread before storing the account.
 */
package com.velveza.aidata.phone.utility.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import as.arc.tools.des3.Des3;

import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumFtp;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.Utility;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.FTPBaseTask;
import com.velveza.nasdata.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class HelperFTP {

	/**
	 * Static, so every HelperFTP shares it; getClient creates it lazily, Build sets it back to
	 * null and setClient replaces it.
	 */
	public static FTPClient mClient; 
	
	/**
	 * The singleton that the static methods use, and that the instance operations below use in
	 * place of this, so those operations act on the last-built account whatever helper they are
	 * called on.
	 */
	private static HelperFTP mFTP;
	
	/**
	 * Null until first read, then ISO-8859-1; isLogin switches it to UTF-8 when the server accepts
	 * OPTS UTF8, and being static the value carries over to later helpers.
	 */
	private static String mCharesetName;
	
	/**
	 * Created on first use by getDateFormat; it formats fourteen digits, year down to second, the
	 * form setModificationTime sends.
	 */
	private SimpleDateFormat dateFormat;
	
	/**
	 * Null until initMember and again after clearMember; every accessor below dereferences it, so
	 * calling one then throws NullPointerException.
	 */
	private Member mMember;
	
	private static int mTransMode = 0; // chosen at sign-in, kept for the helpers later tasks build
	
	private SimpleDateFormat getDateFormat(){
		if (dateFormat == null ) dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return dateFormat;
	}
	
	public String getCharestName(){
		if (mCharesetName == null ){
			mCharesetName = "ISO-8859-1"; // FTP's own control encoding, the one decodeString writes for
		}
		
		return mCharesetName; 
	}
	
	/**
	 * ImplicitTLS gives FTPSClient(true), ExplicitTLS gives FTPSClient(false), and any other value
	 * gives a plain client. The result is cached, so a new encryption only takes effect once Build
	 * clears mClient; the first call needs a member.
	 */
	public FTPClient getClient(){
		if (mClient == null) {
			EnumFtp.Encryption encry = EnumFtp.Encryption.getKey(mMember.getEncry());
			switch(encry)
			{
				case ExplicitTLS:
				case ImplicitTLS:
					mClient = new FTPSClient(encry == EnumFtp.Encryption.ImplicitTLS);
					break;
					
				default:
					mClient = new FTPClient();
					break;
			}
		}
		return mClient;
	}
	
	public void clearMember(){
		if (mMember != null){
			mMember = null;
		}
	}
	
	public Member getMember(){
		return mMember;
	}
	
	public void setService(String service) {
		mMember.setHost(service);
	}
	
	public String getService() {
		return mMember.getHost();
	}

	public void setPort(int port) {
		mMember.setPort(String.valueOf(port));
	}

	public int getPort() {
		return mMember.getPort();
	}
	
	public void setUserId(String id){
		mMember.setAcct(id);
	}
	
	public String getId(){
		return mMember.getAcct();
	}
	
	public void setPassword(String pw){
		mMember.setPw(pw);
	}
	
	/**
	 * The stored password is Des3-encoded; if decoding throws, the stored text is returned
	 * unchanged, so a password that was kept plain still signs in.
	 */
	public String getPassword(){
		try{
			return Des3.decode(mMember.getPw());
		} catch (Exception ex) {
			ex.printStackTrace();
			return mMember.getPw();
		}
	}
	
	public void setEncry(int encry){
		mMember.setEncry(encry);
	}
	
	public int getEncry(){
		return mMember.getEncry();
	}
	
	public void setTransMode(int mode){
		mTransMode = mode;
	}
	
	/**
	 * Replaces the whole member. The password is stored exactly as given, so callers pass it
	 * already encoded when getPassword is to decode it.
	 */
	public void initMember(String service, String port, String id, String password, int encry){
		mMember = new Member(EnumMember.Type.FTP);
		mMember.setHost(service);
		mMember.setPort(port);
		mMember.setAcct(id);
		mMember.setPw(password);
		mMember.setEncry(encry);
	}
	
	public void initMember(String service, int port, String id, String password, int encry){
		initMember(service, String.valueOf(port), id, password, encry);
	}
	
	// 解码文件名字符集 (UTF8->Ios8859)
	private static final String decodeString(String name) throws UnsupportedEncodingException{
		// With an ISO-8859-1 control encoding, the name's UTF-8 bytes are re-read as ISO-8859-1
		// characters, so the client writes the original UTF-8 bytes on the wire. This reads mFTP,
		// so a helper must already exist.
		return (!mFTP.getCharestName().equals("UTF-8"))?decodeStringToIso8859(name): name;
	}
	
	public static final String decodeStringToUTF8(String string) throws UnsupportedEncodingException {
		return new String(string.getBytes("ISO-8859-1"), "UTF-8");
	}

	public static final String decodeStringToIso8859(String string) throws UnsupportedEncodingException {
		return new String(string.getBytes( "UTF-8"), "ISO-8859-1");
	}
	
	
	/**
	 * Each getIntence overload goes through Build, so it replaces the singleton and drops the
	 * shared client.
	 */
	public static HelperFTP getIntence(String service, int port, String id, String password, int encry) {
		return Build(service,port, id, password, encry);
	}
	
	public static HelperFTP getIntence(String service, int port, int encry) {
		return Build(service, port, "", "", encry);
	}
	
	public static HelperFTP getIntence(Member member) {
		// The member's password is passed as stored, so it stays in whatever encoding the member
		// holds.
		return Build(member.getHost(), member.getPort(), member.getAcct(), member.getPw(), member.getEncry());
	}
	
	/**
	 * The helper the transfer code (UtilDownload, UtilUpload, UploadHelper) works with: the one
	 * last built, or an empty one that setParams fills.
	 */
	public static HelperFTP getInstance(Context context) {
		// Creates a helper only when none exists, otherwise returns the current one; the context
		// is not read.
		if (mFTP == null) mFTP = new HelperFTP();
		return mFTP;
	}
	
	/**
	 * Account of a transfer; password is the plain one. It is kept Des3-encoded, as in the
	 * accounts database, and getPassword decodes it.
	 */
	public void setParams(String service, String port, String id, String password) {
		// Keeps the current member's encryption and falls back to Normal when there is no member
		// yet.
		int encry = mMember != null ? mMember.getEncry() : EnumFtp.Encryption.Normal.getValue();
		try {
			// If encoding throws, the plain password is stored, and getPassword's fallback then
			// returns it as it is.
			password = Des3.encode(password);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		initMember(service, port, id, password, encry);
	}
	
	/**
	 * The browsing client, handed back by UtilDownload and UtilUpload; their transfers connect
	 * a client of their own (connectTransfer).
	 */
	public void setClient(FTPClient client) {
		mClient = client;
	}
	
	private static HelperFTP Build(String service, int port, String id, String password, int encry) {
		// Helpers built earlier keep their own member but still share the static client with this
		// one.
		mFTP = new HelperFTP();
		mClient = null; // the next account may use another encryption, so it gets its own client
		mFTP.initMember(service, port, id, password, encry);
		return mFTP;
	}
	
	/**
	 * Any IOException is ignored. getClient creates a client if none exists, and that needs a
	 * member.
	 */
	public static void disConnected() {
		try {
			if ((mFTP != null) && (mFTP.getClient() != null) ) {
				mFTP.getClient().disconnect();
			}
		}
		catch (IOException e) {
			
		} 
	}
	
	
	public boolean isLogin() throws NullPointerException, ConnectException, SocketTimeoutException, UnknownHostException, SocketException, IOException{

		boolean result = true;
		
		// Dropping a still-open session first means each call starts clean, including one left
		// connected by a refused login below.
		if (mFTP.getClient().isConnected()) disconnect(); // else the open session is left logged in on the server
		// 30 * 60000 ms is 1,800,000 ms, or thirty minutes. Connect errors propagate to the
		// caller.
		mFTP.getClient().setDefaultTimeout(30 * 60000);
		mFTP.getClient().connect(mFTP.getService(), mFTP.getPort());
				
		if (mFTP.getClient().login(mFTP.getId(), mFTP.getPassword())) {
			// check for utf8 support
		    if (FTPReply.isPositiveCompletion(getClient().sendCommand("OPTS UTF8", "ON")))
		    	mCharesetName = "UTF-8";
		    
		    // Set after login, so USER and PASS go out in the client's default encoding.
		    mClient.setControlEncoding(getCharestName());
		    // Only the Active value selects active mode; any other mTransMode value gives passive.
		    if (mTransMode == EnumFtp.TransferMode.Active.getValue()) mClient.enterLocalActiveMode(); else mClient.enterLocalPassiveMode();
		    mClient.setAutodetectUTF8(true);			   
		    
		}else{
			result = false;
		}
		
		return result;
	}
	
	
	/**
	 * Given a member, the singleton is rebuilt for it first, which drops the client; given null,
	 * the current singleton must exist. Afterwards the member is cleared, so member-reading calls
	 * fail until the next init.
	 */
	public static void logout(Member member) {
		if (member != null) {
			mFTP = HelperFTP.getIntence(member);
		}
		try {
			mFTP.getClient().disconnect();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		mFTP.clearMember();
	}
	
	
	public static void disconnect() throws IOException{
		mFTP.getClient().disconnect();
	}
	
	/**
	 * 取得根目錄下的所有檔案或目錄資訊
	 * @throws NullPointerException
	 * @throws SocketException
	 * @throws IOException
	 */
	public ArrayList<FileData> getFileList() throws NullPointerException, SocketException, IOException {
		// An empty path makes the inner method list the working directory the server gives after
		// login.
		return getFileList("");
	}

	/**
	 * 取得指定目錄下的所有檔案或目錄資訊
	 * @param path (需以'/'開頭)
	 * @throws IOException 
	 * @throws NullPointerException 
	 * @throws SocketException 
	 */
	public ArrayList<FileData> getFileList(String path) throws IOException {
		
		// The listing is fetched and the session closed before entries are built, so the loop
		// works only on the array already returned.
		if (!mFTP.isLogin()) return null;
		ArrayList<FileData> all = new ArrayList<FileData>();
		ArrayList<FileData> folders = new ArrayList<FileData>();
		ArrayList<FileData> files = new ArrayList<FileData>();



		FTPFile[] result;

		if (path != null && !path.equals("")) {
			result = mFTP.getClient().listFiles(decodeString(path));
		} else {
			result = mFTP.getClient().listFiles();
		}
		disconnect();
		for (final FTPFile ftpFile : result) {
			FileData file = new FileData();

			// The id joins the path and name with "/": path "" gives "/x", and path "/a" gives
			// "/a/x".
			String filePath = path + "/" + ftpFile.getName();
			file.setId(filePath);
			file.setShareLink("ftp://" + mMember.getHost() + ":" + mMember.getPort() + filePath);
			file.setName(ftpFile.getName());
			file.setFilePath(path);
			file.setSize(Double.valueOf(ftpFile.getSize()));
			file.setModifyTime(ftpFile.getTimestamp().getTimeInMillis());

			// TODO acl Permission
			file.setAclPermission("8191");

			if (ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
				file.setKind(EnumFile.Kind.Folder);
				folders.add(file);
			} else {
				file.setFileTypeByFileName(ftpFile.getName());
				files.add(file);
			}
		}

		// Folders and files go to CompareFile separately and are then appended folders first, so
		// every folder precedes every file in the result.
		Utility.CompareFile(folders);
		Utility.CompareFile(files);

		all.addAll(folders);
		all.addAll(files);
		
		return all;
	}

	
	
	
	/**
	 * FTP搜尋
	 * @param path
	 * @param keyword
	 * @throws IOException 
	 * @throws NullPointerException 
	 * @throws SocketException 
	 */
	public ArrayList<FileData> search(String path, final String keyword) throws IOException {
		if (!mFTP.isLogin()) return null;
		
		FTPFileFilter filter = new FTPFileFilter(){

			@Override
			public boolean accept(FTPFile ftpFile) {
				// Matches a case-insensitive substring of the name only; the filter is applied to
				// the single directory listed, not to subdirectories.
				return ftpFile.getName().toLowerCase().contains(keyword.toLowerCase());
			}
			
		};
		
		ArrayList<FileData> all = new ArrayList<FileData>();
		ArrayList<FileData> folders = new ArrayList<FileData>();
		ArrayList<FileData> files = new ArrayList<FileData>();

		FTPFile[] result;
		if (path != null && !path.equals("")) {
			result = mFTP.getClient().listFiles(decodeString(path), filter);
		} else {
			// An empty path lists "/" here, whereas getFileList lists the working directory.
			result = mFTP.getClient().listFiles("/", filter);
		}
		disconnect();
		for (final FTPFile ftpFile : result) {
			FileData file = new FileData();

			String filePath = path + "/" + ftpFile.getName();
			file.setId(filePath);
			file.setShareLink("ftp://" + mMember.getHost() + ":" + mMember.getPort() + filePath);
			file.setName(ftpFile.getName());
			file.setFilePath(path);
			file.setSize(Double.valueOf(ftpFile.getSize()));
			file.setModifyTime(ftpFile.getTimestamp().getTimeInMillis());

			// TODO acl Permission

			if (ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
				file.setKind(EnumFile.Kind.Folder);
				folders.add(file);
			} else {
				file.setFileTypeByFileName(ftpFile.getName());
				files.add(file);
			}
		}

		Utility.CompareFile(folders);
		Utility.CompareFile(files);

		all.addAll(folders);
		all.addAll(files);
		
		return all;
	}
	

	/**
	 * 複製目錄
	 * @param from
	 * @param to
	 * @throws IOException 
	 * @throws NullPointerException 
	 * @throws SocketException 
	 */
	public Boolean createFolderForCopy(String from, String to) throws NullPointerException, SocketException, IOException{
		// Lists the source, creates the target, then recurses into subfolders and copies files
		// through copy; returns false when the target cannot be made, for example when it already
		// exists.
		if (!mFTP.isLogin()) return false;
		
		FTPFile[] files  = mFTP.getClient().listFiles(decodeString(from));
		
		if (files == null ) return false;

		 
		if (mFTP.getClient().makeDirectory(decodeString(to))) {
			for (FTPFile file : files) {
				Boolean isCopy;
				
				String currentPath  = from + "/" + file.getName();
				
				if(file.getType() == FTPFile.DIRECTORY_TYPE) {
					isCopy = createFolderForCopy(currentPath,    to + "/" + file.getName() );
				}else {
					isCopy = copy(currentPath,       to + "/" + file.getName());
				}
				
				// The first failure ends the copy; entries already copied stay on the server.
				if(!isCopy) return false;
			}
		}else {
			disconnect();
			return false;
		}
		disconnect();
		return true;
	}
	
	/**
	 * 建立指定目錄下的資料夾
	 * @param path 指定目錄 (需以'/'開頭)
	 * @param name 資料夾名稱
	 * @throws IOException 
	 * @throws NullPointerException 
	 * @throws SocketException 
	 */
	public Boolean createFolder(String path, String name) throws NullPointerException, SocketException, IOException {
		// Returns null rather than false when sign-in fails, as deleteFile, deleteFolder and
		// rename also do, so callers can tell a refused login from a failed command; copy and
		// createFolderForCopy return false instead.
		if (!mFTP.isLogin()) return null;
		boolean isCreated   = mFTP.getClient().makeDirectory(decodeString(path + "/" + name));
		disconnect();
		return isCreated;
	}
	
	/**
	 * 刪除檔案
	 * @param path (需以'/'開頭)
	 * @throws IOException 
	 * @throws NullPointerException 
	 * @throws SocketException 
	 */
	public Boolean deleteFile(String path) throws NullPointerException, SocketException, IOException {
		if (!mFTP.isLogin()) return null;
		boolean isDeleted   = mFTP.getClient().deleteFile(decodeString(path));
		disconnect();
		return isDeleted;
	}
	

	/**
	 * 刪除資料夾
	 * @param path (需以'/'開頭)
	 * @throws IOException 
	 * @throws NullPointerException 
	 * @throws SocketException 
	 */
	public Boolean deleteFolder(String path) throws NullPointerException, SocketException, IOException{
		
		// Null means sign-in failed; false means some entry, or the directory itself, was not
		// removed.
		Boolean isAllDeleted = null;
		
		if (!mFTP.isLogin()) return null;
		
		
		
		FTPFile[] files  = mFTP.getClient().listFiles(decodeString(path));

		if (files == null ) {
			disconnect();
			return false;
		}

		isAllDeleted = true;
		
		// Depth first: children go before the directory, because RMD on a non-empty directory
		// fails. Each recursive call runs its own session, so the loop uses the array fetched
		// above.
		for (FTPFile file : files) {
			Boolean isDeleted;
			String curretPath  = path + "/" + file.getName();
			
			if(file.getType() == FTPFile.DIRECTORY_TYPE) {
				isDeleted  = deleteFolder(curretPath);
				
			}else {
				isDeleted   = deleteFile(curretPath);
			}
			
			// A failure does not stop the loop, so later entries are still deleted, but the
			// directory itself is then kept.
			if(!isDeleted) isAllDeleted = false;		
		}

		if(isAllDeleted) {
			// Signs in again, because the recursive calls above have disconnected the shared
			// client.
			if (!mFTP.isLogin()) return null;		
			isAllDeleted   = mFTP.getClient().removeDirectory(decodeString(path));
			disconnect();
		}
	
		disconnect();
		return isAllDeleted;
		
	}


	
	
	/**
	 * 複製檔案
	 * @param from
	 * @param to
	 * @throws IOException 
	 * @throws NullPointerException 
	 * @throws SocketException 
	 */
	public Boolean copy(String from, String to) throws NullPointerException, SocketException, IOException {
		
		// The whole file is read into memory and then stored from memory over the same session, so
		// memory use grows with file size.
		if (!mFTP.isLogin()) return false;
		
		mFTP.getClient().setFileType(FTPClient.BINARY_FILE_TYPE);	
		ByteArrayOutputStream  byteArrayOutputStream     = new ByteArrayOutputStream();
		boolean isRead = mFTP.getClient().retrieveFile(decodeString(from), byteArrayOutputStream);
		InputStream       is = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

		boolean isCopy = isRead && mFTP.getClient().storeFile(decodeString(to), is); // else an empty copy would be stored
		if(isCopy){
			// The copy is stamped with the current time, not the source file's time.
			String time = getDateFormat().format(System.currentTimeMillis());
			mFTP.getClient().setModificationTime(decodeString(to), time);
		}
		disconnect();
		
		return isCopy;
		
	}
	
	/**
	 * 重新命名
	 * @throws IOException 
	 * @throws NullPointerException 
	 * @throws SocketException 
	 */
	public Boolean rename(String from, String to) throws NullPointerException, SocketException, IOException{
		if (!mFTP.isLogin()) return null;
		boolean isRename = mFTP.getClient().rename(decodeString(from), decodeString(to));
		disconnect();
		return isRename;
	}
	

	/**
	 * 下載
	 * @param path 需以'/'開頭
	 * @return InputStream
	 * @throws IOException 
	 * @throws NullPointerException 
	 * @throws SocketException 
	 */
	public static InputStream download(String path) throws NullPointerException, SocketException, IOException {
		// Returns the open data stream and leaves the session open; the caller reads it, closes
		// it, then calls completCommand to read the server's final reply.
		if (!mFTP.isLogin()) return null;
		mFTP.getClient().setFileType(FTPClient.BINARY_FILE_TYPE);
		return mFTP.getClient().retrieveFileStream((!mFTP.getCharestName().equals("UTF-8"))?decodeString(path):path);
	}
	
	/**
	 * 上傳
	 * @throws IOException 
	 * @throws NullPointerException 
	 * @throws SocketException 
	 */
	@SuppressLint("SimpleDateFormat")
	public static OutputStream upload(String path) throws NullPointerException, SocketException, IOException {
		// Always uses passive mode, whatever mTransMode holds. The time comes from a local file at
		// the same path, and File.lastModified returns 0 when there is no such file. The caller
		// writes, closes the stream, then calls completCommand.
		if (!mFTP.isLogin()) return null;
		
		mFTP.getClient().enterLocalPassiveMode();
		mFTP.getClient().setFileType(FTPClient.BINARY_FILE_TYPE);
		
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = df.format(new File(path).lastModified());
		mFTP.getClient().setModificationTime(path, time);
		
		return mFTP.getClient().storeFileStream(decodeString(path));
	}
	
	
	public static boolean completCommand() throws IOException{
		// Reads the pending reply after a download or upload stream is closed; returns false when
		// there is no client.
		if (mFTP.getClient() != null) {
			return mFTP.getClient().completePendingCommand();
		} else {
			return false;
		}
	}
	
	/**
	 * A client of its own, signed in to this account, in the transfer mode chosen at sign-in and
	 * binary, for one transfer (DownloadService, UploadHelper): the static client is the file
	 * list's, which connects and disconnects as the list refreshes.
	 */
	public FTPClient connectTransfer(int timeout) throws IOException {
		// Here only Normal gives a plain client and every other value gives FTPS, whereas
		// getClient makes FTPS only for the two TLS values.
		EnumFtp.Encryption encryption = EnumFtp.Encryption.getKey(getEncry());
		FTPClient ftp = encryption == EnumFtp.Encryption.Normal ? new FTPClient()
				: new FTPSClient(encryption == EnumFtp.Encryption.ImplicitTLS);
		try {
			ftp.setDefaultTimeout(timeout);
			ftp.connect(getService(), getPort());
			if (!ftp.login(getId(), getPassword())) {
				// A refused login becomes an IOException so the catch below closes the socket
				// before the caller sees the error.
				throw new IOException("FTP sign-in refused: " + ftp.getReplyString());
			}
			if (FTPReply.isPositiveCompletion(ftp.sendCommand("OPTS UTF8", "ON"))) {
				// Only this line changes the encoding; otherwise the client keeps its default,
				// which transferPath checks.
				ftp.setControlEncoding("UTF-8");
			}
			if (mTransMode == EnumFtp.TransferMode.Active.getValue()) ftp.enterLocalActiveMode(); else ftp.enterLocalPassiveMode();
			ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
		} catch (IOException | RuntimeException e) {
			ftp.disconnect();
			throw e;
		}
		return ftp;
	}
	
	/** path as a transfer client sends it: UTF-8 bytes, as the browsing client sends names. */
	public static String transferPath(FTPClient ftp, String path) throws UnsupportedEncodingException {
		// With a non-UTF-8 encoding, "é" is sent as "Ã©", so its UTF-8 bytes reach the server
		// unchanged.
		return "UTF-8".equals(ftp.getControlEncoding()) ? path : decodeStringToIso8859(path);
	}
	
	public void login(Activity activity, HelperFTP helper){
		new FTPLoginTask(activity, helper).execute();
	}

	private class FTPLoginTask extends FTPBaseTask<Void, Void, RetAiDataError> {

		private Activity mParentActivity;

		public FTPLoginTask(Activity activity, HelperFTP helper) {
			super(activity, helper);
			
			mParentActivity = activity;
		}

		@Override
		protected RetAiDataError doInBackground(Void... v) {
			RetAiDataError result = new RetAiDataError();
			
			try {
				// Any exception leaves the result as constructed; success is set only when isLogin
				// returns.
				result.setSuccess(mFTP.isLogin());

			} catch (SocketException e1) {
			} catch (IOException | NullPointerException e1) {
			} catch (Throwable e) {
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(RetAiDataError result) {
			super.onPostExecute(result);
			
			if (result.isSuccess()) {
				HelperLogin login = new HelperLogin(mParentActivity);
				// The user name is id@host, so id u on host h gives "u@h".
				mFTP.getMember().setUserName(mFTP.getId() + "@" + mFTP.getService());
				mFTP.setPassword(login.ENCODE_PW(mFTP.getPassword())); // kept Des3-encoded, as getPassword and the transfer code read it
				login.setLoginByFTP(mFTP.getMember());
				mParentActivity.finish();
			} else {
				// Passes the outer helper's member, which rebuilds the singleton for it when it is
				// not null.
				logout(mMember);
			
				Toast.makeText(mParentActivity, mParentActivity.getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
			}
			
		}

	}
	
	/**
	 * Walks the tree depth first and adds only files to the list; folders are descended into but
	 * not added.
	 */
	public void getAllSubFileList(ArrayList<FileData> mList, String path) throws IOException{
		if (!mFTP.isLogin()) return;
		if (mList == null) mList = new ArrayList<FileData>();
		FTPFile[] result;

		if (path != null && !path.equals("")) {
			result = mFTP.getClient().listFiles(decodeString(path));
		} else {
			result = mFTP.getClient().listFiles();
		}
		disconnect();
		for (final FTPFile ftpFile : result) {
			FileData file = new FileData();

			String filePath = path + "/" + ftpFile.getName();

			if (ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
				getAllSubFileList(mList, filePath);
			}else{
			
			file.setId(filePath);
			file.setShareLink("ftp://" + mMember.getHost() + "/" + filePath);
			file.setName(ftpFile.getName());
			file.setFilePath(path);
			// Integer division before conversion: 1536 bytes gives 1 KB and anything under 1024
			// gives 0; the exact byte count goes into byteSize.
			file.setSize(Double.valueOf(ftpFile.getSize() / 1024)); // KB
			file.setByteSize(ftpFile.getSize());
			file.setModifyTime(ftpFile.getTimestamp().getTimeInMillis());

			// TODO acl Permission
			file.setAclPermission("8191");

			file.setFileTypeByFileName(ftpFile.getName());
			mList.add(file);
		
			}
			
		}
	}
	
	/**
	 * Sums the exact byte sizes; an empty list gives 0.
	 */
	public long getAllSubFileSize(ArrayList<FileData> mList){
		long mSize = 0;
		for (FileData mData : mList){
			mSize += mData.getByteSize();
		}
		return mSize;
	}
}
