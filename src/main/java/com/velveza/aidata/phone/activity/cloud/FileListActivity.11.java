package com.velveza.aidata.phone.activity.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.widget.SearchView;
import android.widget.Toast;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.module.api.files.params.ParamAiDataFiles;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetList;
import com.velveza.aidata.phone.module.api.files.result.RetAiDataGetListSearchComplete;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetFileList;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetListSearch;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetSearchAllFileList;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataGetSearchStatus;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetGetFileList;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetSearch;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxGetFileList;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxSearch;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPGetFileList;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveGetFileList;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveSearch;
import com.velveza.aidata.phone.utility.helper.FileAdapter;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.nasdata.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen lists files of a signed-in server or cloud account and runs searches on it. Each
 * inner task subclass takes its backend's result and loads it into mFileList and the list view.
 */
@SuppressLint({ "NewApi", "DefaultLocale", "InflateParams" }) public class FileListActivity extends CloudBaseActivity implements
        SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    private boolean mDebugMode = false;

    private ArrayList<FileData> mFileList;
    private MyFileListAdapter mAdapter;
    private PullToRefreshListView mLsvFiles;

    private Handler handler;
    Runnable run;

    private final Activity mThisActivity = this;

    private boolean mIsGoogleDriveAuthed = true;

    // This is set when the next file-list response should be appended to the current list instead
    // of replacing it. The response handler clears it after appending.
    private boolean load_more = false;

    // This is the offset of the page being requested. Zero marks a fresh listing.
    private int mStartPosition = 0 ;

    //如果是refresh的話，因為已經有下拉更新的動畫了，所以不需要runloadingpage
    private boolean mRefreshMode = false; //當作搜尋時，不會有下拉更新功能，所以order判斷搜尋或是下拉更新

    // This is set when a search-all request starts outside refresh mode.
    boolean search_all = false;

    // Signs in again to the current server
    DialogInterface.OnClickListener lisReSigninCurrentVelvezaCloud = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mLogin.init_loginExistedServer(_member);
        }
    };

    public class SearchBoxnet extends BoxnetSearch {
        public SearchBoxnet(Activity activity, Member member,
                String folder_id, String keyword) {
            super(activity, member, folder_id, keyword);
        }
        @Override
        protected void onPreExecute() {
            // Refresh mode skips the base pre-execute step, since the pull-to-refresh animation
            // already shows progress.
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            if (isSuccess) {
                mFileList = getFileList();
                setListView();
            }
        }
    }

    public class GetBoxnetFileList extends BoxnetGetFileList {
        public GetBoxnetFileList(Activity activity, Member member,
                String folder_id) {
            super(activity, member, folder_id);
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            // The refresh indicator is stopped on both success and failure, so a failed
            // pull-to-refresh does not spin forever. The search tasks never call this.
            mLsvFiles.onRefreshComplete();
            if (isSuccess) {
                mFileList = getFileList();
                setListView();
            }
        }
    }

    public class SearchGoogleDrive extends GoogleDriveSearch {
        public SearchGoogleDrive(Activity activity, Member member) {
            super(activity, member);
        }

        public SearchGoogleDrive(Activity activity, Member member, String path) {
            super(activity, member, path);
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            if (isSuccess) {
                mFileList = getFileList();
                setListView();
            } else {
                if (getAuthIntent() != null) {
                    // When the failure comes with an authorization intent, the user is sent to
                    // grant access. The result comes back to onActivityResult with request code
                    // 102.
                    startActivityForResult(getAuthIntent(), 102);
                    mIsGoogleDriveAuthed = false;
                }
            }
        }

    }

    public class GetGoogleDriveFileList extends GoogleDriveGetFileList {
        public GetGoogleDriveFileList(Activity activity, Member member,
                String path) {
            super(activity, member, path);
        }

        public GetGoogleDriveFileList(Activity activity, Member member) {
            super(activity, member);
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            mLsvFiles.onRefreshComplete();
            if (isSuccess) {
                mFileList = getFileList();
                setListView();
            } else {
                if (getAuthIntent() != null) {
                    startActivityForResult(getAuthIntent(), 102);
                    mIsGoogleDriveAuthed = false;
                }
            }
        }

    }

    public class GetFTPFileList extends FTPGetFileList {
        public GetFTPFileList(Activity activity, Member member, String path) {
            super(activity, member, path);
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(RetAiDataError error) {
            super.onPostExecute(error);

            mLsvFiles.onRefreshComplete();

            if (error.isSuccess()) {
                mFileList = getFileList();
                setListView();
            } else {
                // On error -500 the FTP connection is closed before the activity finishes. A
                // failure to disconnect is ignored, because the activity is leaving anyway.
                if (error.getErrCode() == -500) {
                    Toast.makeText(FileListActivity.this,
                            getString(R.string.msg_login_error),
                            Toast.LENGTH_LONG).show();
                    if (mFTP != null && mFTP.getClient() != null) {
                        try {
                            mFTP.getClient().disconnect();
                        } catch (IOException e) {
                            if (mDebugMode) e.printStackTrace();
                        }
                    }
                    finish();
                }
            }
        }
    }

    public class SearchDropbox extends DropboxSearch {
        public SearchDropbox(Activity activity, Member member, String path,
                String keyword, int limit, boolean searchDeletedFiles) {
            super(activity, member, path, keyword, limit, searchDeletedFiles);
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            if (isSuccess) {
                mFileList = getFileList();
                setListView();
            } else {
                // A failed search clears the list in place and notifies the adapter, so results
                // from an earlier query do not stay on screen.
                mFileList.clear();
                mAdapter.setContent(mFileList);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public class GetDropboxFileList extends DropboxGetFileList {
        public GetDropboxFileList(Activity activity, Member member, String path,
                boolean isJustPath) {
            super(activity, member, path, isJustPath);
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            mLsvFiles.onRefreshComplete();
            if (isSuccess) {
                mFileList = getFileList();
                setListView();
            }
        }
    }

    // This fetches the finished search result list named by GetSearchStatus and shows it. It also
    // closes the progress dialog and reports an error code if there is one.
    private class GetListSearch extends AiDataGetListSearch{
        int overlimit ;
        String host;
        String params;
        public GetListSearch(Activity context, String host, String params,int overlimit) {
            super(context, host, params);
            this.overlimit = overlimit;
            this.host = host;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String json_result) {
            super.onPostExecute(json_result);
            // The activity may have finished while the request was running. Showing a dialog on a
            // finishing activity can fail, so the result is dropped.
            if(isFinishing())return;

            if (json_result == null) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(FileListActivity.this);
                mBuilder.setTitle(R.string.CONFIRMATION);
                mBuilder.setMessage(getString(R.string.msg_connect_time_out));
                mBuilder.setNegativeButton(R.string.cancel, null);
                mBuilder.setPositiveButton(R.string.RETRY,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // An AsyncTask instance can be executed only once, so a retry
                                // builds a new task with the same host, params and overlimit.
                                new GetListSearch(FileListActivity.this, host, params,overlimit).execute();
                            }
                        });
                mBuilder.create().show();
                return;
            }
            try {
                Gson gson = new Gson();

                // The body is parsed twice: Gson reads the file data, and JSONObject reads the
                // success flag and error_code.
                RetAiDataGetListSearchComplete result = gson.fromJson(json_result,
                        new TypeToken<RetAiDataGetListSearchComplete>(){}.getType());
                JSONObject json = new JSONObject(json_result);
                if(json.getBoolean("success")){
                    mFileList = FileAdapter.setListByAiDataFileSearch(result.getData());

                    if(mFileList.size()<=0) {
                        mFileList.clear();
                    }
                    setListView();

                    if (mDialog != null && mDialog.isShowing())
                        mDialog.dismiss();
                    // The overlimit warning appears after the list and dialog are handled, so it
                    // is not dismissed along with the progress dialog. The text "500" is only the
                    // message argument.
                    if(overlimit==1)
                        showErrorMessageDialog(getString(R.string.msg_search_overlimit, "500"));

                }else{
                    if (mDialog != null && mDialog.isShowing())
                        mDialog.dismiss();
                    HelperDialog.toast(mThisActivity,
                            RetAiDataErrorMsg.getErrorMsg(mThisActivity, json.getInt("error_code")));
                }



            }catch (JsonSyntaxException e) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                HelperDialog.toast(mThisActivity, e.getMessage());
                e.printStackTrace();
            }catch (JSONException e) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                HelperDialog.toast(mThisActivity, e.getMessage());
                e.printStackTrace();
            }

        }
    }

    // This polls the server for the state of the search identified by pid. It either hands off to
    // GetListSearch, or shows partial results and checks again.
    private class GetSearchStatus extends AiDataGetSearchStatus{
        String pid;
        String host;
        String params;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }



        public GetSearchStatus(FileListActivity context, String host, String params,
                               String pid) {
            super(context,host,params);
            this.pid = pid;
            this.host = host;
            this.params = params;
        }

        @Override
        protected void onPostExecute(String json_result) {
            super.onPostExecute(json_result);
            if(isFinishing())return;

            if (json_result == null) {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(FileListActivity.this);
                mBuilder.setTitle(R.string.CONFIRMATION);
                mBuilder.setMessage(getString(R.string.msg_connect_time_out));
                mBuilder.setNegativeButton(R.string.cancel, null);
                mBuilder.setPositiveButton(R.string.RETRY,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new GetSearchStatus(FileListActivity.this, host, params, pid).execute();
                            }
                        });
                mBuilder.create().show();
                return;
            }
            try {
                JSONObject json = new JSONObject(json_result);
                if(json.getBoolean("success")){
                    String searchlist = json.getString("searchlist");


                    // A non-empty searchlist means the search has produced a result list to fetch.
                    // An empty one means it is still running, so the partial data in this response
                    // is shown and the status is polled again.
                    if(!(searchlist.equalsIgnoreCase(""))){
                        // This is passed on to GetListSearch. A value of 1 makes it warn that
                        // results were capped.
                        int overlimit = json.getInt("overlimit");
                        GetListSearch listSearchTask = new GetListSearch(FileListActivity.this, HelperLogin.getHost(_member), ParamAiDataFiles.getSearchList(_member,searchlist, _setting.getSortType()),overlimit);
                        // From API 11, execute() runs tasks one at a time on a single thread. The
                        // thread pool lets this request run alongside other pending tasks.
                        if (Build.VERSION.SDK_INT >= 11) {
                            listSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            listSearchTask.execute();
                        }

                    }else{
                        Gson gson = new Gson();

                        RetAiDataGetListSearchComplete result = gson.fromJson(json_result,
                                new TypeToken<RetAiDataGetListSearchComplete>(){}.getType());
                        JSONObject json1 = new JSONObject(json_result);
                        if(json1.getBoolean("success")){
                            mFileList = FileAdapter.setListByAiDataFileSearch(result.getData());

                            if(mFileList.size()<=0) {
                                mFileList.clear();
                            }
                            setListView();
                        }else{
                            if (mDialog != null && mDialog.isShowing())
                                mDialog.dismiss();
                            HelperDialog.toast(mThisActivity,
                                    RetAiDataErrorMsg.getErrorMsg(mThisActivity, json1.getInt("error_code")));
                        }



                        // Polling continues only while the progress dialog is showing. Dismissing
                        // it, whether by the user or by a failure or completion branch, stops the
                        // next status request from being scheduled.
                        if(mDialog != null && mDialog.isShowing()) {
                            run = new Runnable() {
                                @Override
                                public void run() {
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        new GetSearchStatus(FileListActivity.this, HelperLogin.getHost(_member), ParamAiDataFiles.getSearchStatus(_member,pid), pid)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        new GetSearchStatus(FileListActivity.this, HelperLogin.getHost(_member), ParamAiDataFiles.getSearchStatus(_member,pid), pid).execute();
                                    }

                                }
                            };
                            // This re-checks the same search pid once per second until the server
                            // returns a non-empty searchlist. Each round replaces the shared run
                            // field with a new Runnable.
                            handler.postDelayed(run, 1000);
                        }
                    }
                }else{
                    if (mDialog != null && mDialog.isShowing())
                        mDialog.dismiss();
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    // This starts a server-side search. The response body is the search pid, which drives the
    // GetSearchStatus polling.
    private class GetSearchAllFileList extends AiDataGetSearchAllFileList{



        private String host;
        private String params;

        @Override
        protected void onPreExecute() {
            // In refresh mode no dialog is shown. The status polling only repeats while mDialog is
            // showing, so a search started in refresh mode checks its status just once.
            if (!mRefreshMode) {
                super.onPreExecute();
                if (mDialog != null && !mDialog.isShowing())
                    mDialog.show();
                search_all = true;
            }
        }

        public GetSearchAllFileList(FileListActivity context, String host, String params) {
            super(context,host,params);
            this.host = host;
            this.params = params;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if(isFinishing())return;

            if(result == null) {

                AlertDialog.Builder mBuilder = new AlertDialog.Builder(FileListActivity.this);
                mBuilder.setTitle(R.string.CONFIRMATION);
                mBuilder.setMessage(getString(R.string.msg_connect_time_out));
                mBuilder.setNegativeButton(R.string.cancel, null);
                mBuilder.setPositiveButton(R.string.RETRY,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new GetSearchAllFileList(FileListActivity.this, host, params).execute();
                            }
                        });
                mBuilder.create().show();
            }else{
                // Here the response body is the search pid. The first status check waits 1000 ms
                // so the server has time to start the search.
                run = new Runnable() {
                    @Override
                    public void run() {
                        String host = HelperLogin.getHost(_member);

                        if (Build.VERSION.SDK_INT >= 11) {
                            new GetSearchStatus(FileListActivity.this,host, ParamAiDataFiles.getSearchStatus(_member,result), result)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new GetSearchStatus(FileListActivity.this,host, ParamAiDataFiles.getSearchStatus(_member,result), result).execute();
                        }
                    }
                };
                handler.postDelayed(run, 1000);
            }

        }
    }

    //ai data get file list
    private class GetFileList extends AiDataGetFileList{

        private String host;
        private String params;

        public GetFileList(FileListActivity context, String host,
                           String params) {
            super(context, host, params);
            this.host = host;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshMode)
                super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result_string) {
            super.onPostExecute(result_string);

            mLsvFiles.onRefreshComplete(); // 让 刷新完成 重新设置刷新时间同时把 刷新箭头头 方向设置往下；
            if(isFinishing()) return;
            if(result_string == null) {

                AlertDialog.Builder mBuilder = new AlertDialog.Builder(FileListActivity.this);
                mBuilder.setTitle(R.string.CONFIRMATION);
                mBuilder.setMessage(getString(R.string.msg_connect_time_out));
                mBuilder.setNegativeButton(R.string.cancel, null);
                mBuilder.setPositiveButton(R.string.RETRY,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new GetFileList(FileListActivity.this, host, params).execute();
                            }
                        });
                mBuilder.create().show();
            }else{
                try {
                    JSONObject json = new JSONObject(result_string);
                    // The flag is read as text, so only a value whose text is "false" counts as
                    // failure. A JSONException here is only printed, and the body is still parsed
                    // by Gson below.
                    if (json.getString("success").equalsIgnoreCase("false")){
                        int error_code = json.getInt("error_code");
                        // Error 5000 offers to sign in again to the current server. Cancel returns
                        // to the cloud list instead.
                        if (error_code == 5000){
                            AlertDialog.Builder dialog = HelperDialog.getSimpleDialog(FileListActivity.this,null,getString(R.string.msg_connect_time_out));
                            dialog.setPositiveButton(getString(R.string.ok), lisReSigninCurrentVelvezaCloud);
                            dialog.setNegativeButton(getString(R.string.cancel), lisBackCloudList);
                            dialog.show();
                            return;
                        }else{
                            HelperDialog.toast(FileListActivity.this,RetAiDataErrorMsg.getErrorMsg(FileListActivity.this,error_code));
                            return;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Gson gson = new Gson();

                RetAiDataGetList result = gson.fromJson(result_string,
                        new TypeToken<RetAiDataGetList>(){}.getType());
                // A start position of 0 means a first page, which replaces the list. Any later
                // position either appends a loaded page or just rebinds the current list.
                if(mStartPosition == 0){
                    if(result.getData() == null || result.getData().size()==0){
                        // On an empty first page the existing list object is cleared rather than
                        // replaced, so any view already bound to it also sees it empty.
                        if(mFileList==null){
                            mFileList = new ArrayList<FileData>();
                        }else{
                            mFileList.clear();
                        }
                        setListView();
                    }else{
                        if (result != null && result.getData() != null) {
                            if (result.isSuccess()){
                                mFileList = FileAdapter.setListByAiDataFile(result.getData());
                                if(mFileList.size()>0)
                                    setListView();
                            }else{
                                Toast.makeText(FileListActivity.this, result.getErrCode(), Toast.LENGTH_SHORT).show();
                            }

                        }else if(result != null && !result.isSuccess()){
                            AlertDialog.Builder dialog = HelperDialog.getSimpleDialog(FileListActivity.this,null,getString(R.string.msg_nas_idle_time_out));
                            dialog.setPositiveButton(getString(R.string.ok), lisBackCloudList);
                            dialog.show();
                        }
                    }
                }else{

                    // The flag is cleared before appending, so one load-more request appends at
                    // most one page. The adapter keeps its list, and only a data-change
                    // notification is needed.
                    if(load_more){
                        load_more = false;
                        mFileList.addAll(FileAdapter.setListByAiDataFile(result.getData()));
                        mAdapter.notifyDataSetChanged();
                    }else{
                        setListView();
                    }

                }

            }


        }
    }
}
