/*
 * Declares a Retrofit interface for HTTP calls to two server CGI endpoints. The string constants
 * supply the endpoint paths, the query parameter keys and the action values that callers pass as
 * the first argument. Each method binds its arguments to named query parameters, and most return
 * the raw ResponseBody for the caller to parse. The ezsync calls identify the session with
 * client_id and user, while the two file explorer calls pass sid instead. The relocation progress
 * call is the only one whose body Retrofit converts into a typed result.
 */
package com.velveza.aidata.phone.ezsync.cgis;

import com.velveza.aidata.phone.module.api.files.result.RetAiDataCopyAndMoveStatus;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CgiService {
    /**
     * Both paths begin with "/", so Retrofit resolves them against the host of the base URL and
     * drops any path part that the base URL has.
     */
    String EZ_SYNC_CGI = "/portal/apis/backupRestore/ezsync.cgi";
    String FILE_EXPLORER_CGI = "/portal/apis/fileExplorer/fileExplorer.cgi";

    /**
     * The constants below mix two kinds: query keys such as ACT, SID and UID, and action values
     * such as the ACT_ ones. DOWNLOAD and ACT_DOWNLOAD hold the same text, and downloadFile uses
     * DOWNLOAD as a query key.
     */
    String ACT_COPY_PROGRESS = "copy_progress";
    String DOWNLOAD = "download";
    String ACT = "act";
    String ACT_DEVICE_LOGIN = "device_login";
    String SID = "sid";
    String DEVICE_NAME = "device_name";
    String DEVICE_TYPE = "device_type";
    String ACT_DEVICE_LOGOUT = "device_logout";
    String CLIENT_ID = "client_id";
    String USER = "user";
    String ACT_GET_SETTING = "get_setting";
    String ACT_LIST_FOLDER = "list_folder";
    String ACT_LIST_PARENT = "list_parent";
    String UID = "uid";
    String RECURSIVE = "recursive";
    String START = "start";
    String LIMIT = "limit";
    String SORT_BY = "sort_by";
    String ORDER_BY = "order_by";
    String KEYWORD = "search_key";
    String LOCATION = "location";
    /**
     * RECYCLE_BIN is used as a query key by downloadFile, not as an action value.
     */
    String RECYCLE_BIN = "recycle_bin";
    String LIST_RECYCLE_BIN_FOLDER = "list_recycle_bin_folder";
    String LIST_RECYCLE_BIN_PARENT = "list_recycle_bin_parent";
    String ACT_RESTORE_FILE_FROM_RECYCLE_BIN = "restore_file_from_recycle_bin";
    String CONFLICT_ACT = "conflict_act";
    String ACT_REMOVE_FILE_FROM_RECYCLE_BIN = "remove_file_from_recycle_bin";
    String ACT_REMOVE_ALL_FILE_FROM_RECYCLE_BIN = "remove_all_file_from_recycle_bin";
    String VERSION = "version";
    String ACT_DELETE = "delete";
    String REAL_DELETE = "real_delete";
    String ACT_COPY = "copy";
    String ACT_UPDATE_MATADATA = "update_matadata";
    String ACT_CREATE_FOLDER = "create_folder";
    String NAME = "name";
    String PARENT = "parent";
    String ACT_DOWNLOAD = "download";
    String TIMEOUT = "timeout";


    String OVER_WRITE = "overwrite";
    String TOTAL = "total";
    String DEST_PATH = "dest_path";
    String PID = "pid";
    String FILE = "file";

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> deviceLogin(
            @Query(ACT) String act,
            @Query(SID) String sid,
            @Query(DEVICE_NAME) String deviceName,
            @Query(DEVICE_TYPE) String deviceType
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> deviceLogout(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> getEzPrefSetting(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user
    );

    /**
     * The three getFolderList overloads differ only in the trailing keyword and location keys.
     * Because null query values are omitted, passing null for keyword gives the same URL as the
     * shorter overload. The boolean is sent as "true" or "false", and start and limit are sent as
     * decimal integers.
     */
    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> getFolderList(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid,
            @Query(RECURSIVE) boolean recursive,
            @Query(START) int start,
            @Query(LIMIT) int limit,
            @Query(SORT_BY) String sortBy,
            @Query(ORDER_BY) String orderBy
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> getFolderList(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid,
            @Query(RECURSIVE) boolean recursive,
            @Query(START) int start,
            @Query(LIMIT) int limit,
            @Query(SORT_BY) String sortBy,
            @Query(ORDER_BY) String orderBy,
            @Query(KEYWORD) String keyword
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> getFolderList(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid,
            @Query(RECURSIVE) boolean recursive,
            @Query(START) int start,
            @Query(LIMIT) int limit,
            @Query(SORT_BY) String sortBy,
            @Query(ORDER_BY) String orderBy,
            @Query(KEYWORD) String keyword,
            @Query(LOCATION) String location
    );

    /**
     * The four getEzRecycleBinFolder overloads follow the same pattern as getFolderList, adding
     * keyword and then location at the end.
     */
    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> getEzRecycleBinFolder(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid,
            @Query(RECURSIVE) boolean recursive,
            @Query(START) int start,
            @Query(LIMIT) int limit,
            @Query(SORT_BY) String sortBy,
            @Query(ORDER_BY) String orderBy
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> getEzRecycleBinFolder(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid,
            @Query(RECURSIVE) boolean recursive,
            @Query(START) int start,
            @Query(LIMIT) int limit,
            @Query(SORT_BY) String sortBy,
            @Query(ORDER_BY) String orderBy,
            @Query(KEYWORD) String keyword
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> getEzRecycleBinFolder(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid,
            @Query(RECURSIVE) boolean recursive,
            @Query(START) int start,
            @Query(LIMIT) int limit,
            @Query(SORT_BY) String sortBy,
            @Query(ORDER_BY) String orderBy,
            @Query(KEYWORD) String keyword,
            @Query(LOCATION) String location
    );

    /**
     * This is the only listing overload without a uid parameter. It also has the same count of
     * parameters as the keyword overload above, but its types differ (no String before the
     * boolean), so Java can still tell them apart.
     */
    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> getEzRecycleBinFolder(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(RECURSIVE) boolean recursive,
            @Query(START) int start,
            @Query(LIMIT) int limit,
            @Query(SORT_BY) String sortBy,
            @Query(ORDER_BY) String orderBy,
            @Query(KEYWORD) String keyword
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> getParentList(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> getEzRecycleBinParentList(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> actRestoreFileFromRecycleBin(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid,
            @Query(CONFLICT_ACT) String conflictAct
    );

    /**
     * The timeout value is a long and is written into the query string as a decimal number.
     */
    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> actRemoveFileFromRecycleBin(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid,
            @Query(VERSION) String version,
            @Query(TIMEOUT) long timeout
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> actCleanRecycleBin(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user
    );

    /**
     * Here version is a String, while downloadFile takes an int version. The realDelete flag is
     * sent as "true" or "false".
     */
    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> actionRemoveFile(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid,
            @Query(VERSION) String version,
            @Query(REAL_DELETE) boolean realDelete
    );

    /**
     * This is the only POST in the interface. The query parameters still go in the URL, and the
     * caller builds the RequestBody, which sets its own content type.
     */
    @POST(EZ_SYNC_CGI)
    Call<ResponseBody> updateMetadata(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(CONFLICT_ACT) String conflictAct,
            @Body RequestBody body
    );

    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> createEzSyncFolder(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(PARENT) String parent,
            @Query(NAME) String name
    );

    /**
     * Three query values are non-String here: version is rendered as an integer, and the download
     * and recycle-bin flags are rendered as "true" or "false".
     */
    @GET(EZ_SYNC_CGI)
    Call<ResponseBody> downloadFile(
            @Query(ACT) String act,
            @Query(CLIENT_ID) String clientId,
            @Query(USER) String user,
            @Query(UID) String uid,
            @Query(VERSION) int version,
            @Query(DOWNLOAD) boolean download,
            @Query(RECYCLE_BIN) boolean recycling_bin
    );

    /**
     * This call targets FILE_EXPLORER_CGI and authenticates with sid rather than client_id and
     * user. Every argument, including total, is passed as a String, so the caller formats the
     * numbers.
     */
    @GET(FILE_EXPLORER_CGI)
    Call<ResponseBody> doFileExplorerRelocate(
            @Query(ACT) String act,
            @Query(SID) String sid,
            @Query(OVER_WRITE) String overWrite,
            @Query(FILE) String file,
            @Query(TOTAL) String total,
            @Query(DEST_PATH) String desPath
    );

    /**
     * Unlike the other calls, the response is converted into RetAiDataCopyAndMoveStatus. That
     * requires a converter able to build this type to be registered on the Retrofit instance. The
     * job is picked by the pid value, on the same endpoint and sid as doFileExplorerRelocate.
     */
    @GET(FILE_EXPLORER_CGI)
    Call<RetAiDataCopyAndMoveStatus> getProgressOfFileExplorerRelocate(
            @Query(ACT) String act,
            @Query(SID) String session,
            @Query(PID) String pid
    );

}
