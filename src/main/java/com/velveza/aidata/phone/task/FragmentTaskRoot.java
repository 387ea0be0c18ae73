/*
 * Runs the task list screens for file transfers: a base fragment that opens the shared task
 * database and provides two list adapters that read it, each in download or upload mode.
 * TaskAdapter shows one row per task, with the count of finished files as progress;
 * TaskDetailAdapter shows one row per file of a task, with its percent progress. Row clicks pause
 * or continue downloads, retry errored entries, and delete files or whole tasks. Each database
 * change is followed by startTransaction, then by a call that lets the download or upload helper
 * go on, and the list is read again. Both adapters' setList broadcast a "title_update" intent with
 * total and completed counts. init must run before either adapter is used, because both call
 * mTaskDBHelper.
 */
package com.velveza.aidata.phone.task;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.nasdata.R;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.ArrayList;

public class FragmentTaskRoot extends Fragment{

    /**
     * Holds the last value passed to setUserVisibleHint: true while the fragment is visible to the
     * user.
     */
    protected boolean isViewShown = false;
    /**
     * onDestroyView unregisters this receiver from the activity, and any exception thrown while
     * doing so is caught and only printed.
     */
    protected BroadcastReceiver mReceiver;
    protected int mToolbarHeight;
    /**
     * Zero-based position of the task whose files TaskDetailAdapter shows. The detail title adds
     * one, so the default 1 gives the title suffix "2", the same number TaskAdapter shows for the
     * row at position 1.
     */
    protected int mTaskPosition = 1;
    protected TaskAdapter mTaskAdapter;
    /**
     * The detail delete listener refreshes this field rather than the adapter it belongs to, so it
     * must point at the TaskDetailAdapter currently attached to the list.
     */
    protected TaskDetailAdapter mTaskDetailAdapter;
    /**
     * Shared database helper, set in init. Both adapters read and write task and detail rows
     * through it.
     */
    protected TaskDBHelper mTaskDBHelper;

    /**
     * Sets up the database helper before delegating. Fragment's own onCreateView returns null, so
     * this method supplies no view by itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        init();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Fetches the helper instance for the activity and asks for the writable database once, before
     * any adapter reads or writes through it.
     */
    public void init(){
        mTaskDBHelper=TaskDBHelper.getInstance(getActivity());
        mTaskDBHelper.getWritableDatabase();
    }




    /**
     * Keeps isViewShown equal to each new visibility hint.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isViewShown = true;
        } else {
            isViewShown = false;
        }
    }

    /**
     * Queues a failed download file again from the start; startTransaction writes it.
     */
    protected void requeueDownload(TaskInfo detail){
        // Inserts the detail again under its own task id and path, flagged as a download ("true"),
        // not complete ("false"), with progress "0". Name, target path, time, thumbnail, cloud
        // type and size are copied unchanged.
        mTaskDBHelper.insertTaskDetailInfo(detail.getTaskId(), "true", detail.getPath(), detail.getFileName(),
                detail.getTargetPath(), "false", "0", detail.getMTime(), detail.getThumbnail(),
                detail.getCloudType(), detail.getFileSize());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try{
            // getActivity must still return the activity here. A receiver that was never
            // registered makes unregisterReceiver throw, and that exception is swallowed below.
            getActivity().unregisterReceiver(mReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * One row per task, showing how many of the task's files are finished. In download mode,
     * details come from mTaskDBHelper; in upload mode, they come from UploadHelper.
     */
    public class TaskAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private DownloadHelper mDownloadHelper;
        private UploadHelper mUploadHelper;
        /**
         * Fixed at construction. Only the helper that matches this mode is created, so the other
         * helper field stays null.
         */
        private boolean isDownloadTask;
        /**
         * Public, and reassigned by clearFinishedTask and the delete listener, so code outside the
         * adapter always has to read it again rather than keep a reference.
         */
        public ArrayList<TaskInfo> list;


        /**
         * setList runs here, so a title_update broadcast goes out as soon as the adapter is built.
         * isDownloadTask is assigned first so that broadcast carries the right mode.
         */
        public TaskAdapter(ArrayList<TaskInfo> list, boolean isDownloadTask){
            this.inflater = LayoutInflater.from(getActivity());
            this.isDownloadTask = isDownloadTask;
            setList(list);
            if(isDownloadTask){
                mDownloadHelper = DownloadHelper.getInstance(getActivity());
            }else{
                mUploadHelper = UploadHelper.getInstance(getActivity());
            }
        }

        /**
         * Deletes every task whose isComplete flag is "true", together with its detail rows. It
         * then commits, reloads the task list, rebroadcasts the counts and redraws. A null list
         * does nothing, and no dialog is shown.
         */
        public void clearFinishedTask(){


            if(list != null){

                final ProgressDialog dialog = new ProgressDialog(getActivity());

                dialog.setMessage(getActivity().getString(R.string.LOADING));
                dialog.setCancelable(false);
                dialog.show();

                if(isDownloadTask){

                    for(int i =  list.size() - 1; i >= 0; i--){

                        if(list.get(i).getIsComplete() != null
                                && list.get(i).getIsComplete().equalsIgnoreCase("true")){

                            // Detail rows are deleted by path and task id before the task row
                            // itself, so no details are left behind for a task that no longer
                            // exists.
                            ArrayList<TaskInfo> detail_list = mTaskDBHelper.getTaskDetailInfo(true, list.get(i).getTaskId());

                            if(detail_list != null){

                                for(int j = 0; j < detail_list.size(); j++){
                                    TaskInfo task_detail_info = detail_list.get(j);
                                    mTaskDBHelper.deleteTaskDetailInfo(task_detail_info.getPath(), task_detail_info.getTaskId());
                                }
                            }

                            mTaskDBHelper.deleteTaskInfo(list.get(i).getTaskId());
                        }
                    }

                    // Applies the deletions in one step. checkDownloadAvailable then runs against
                    // the updated database.
                    mTaskDBHelper.startTransaction();

                    mDownloadHelper.checkDownloadAvailable();


                    // Reads the download tasks (flag true) again from the database instead of
                    // editing the old list in place.
                    list = mTaskDBHelper.getTaskInfo(true);
                }else{
                    for(int i =  list.size() - 1; i >= 0; i--){

                        if(list.get(i).getIsComplete() != null
                                && list.get(i).getIsComplete().equalsIgnoreCase("true")){
                            // In upload mode, the finished task's files are listed through
                            // UploadHelper, but deleted through mTaskDBHelper just like downloads.
                            ArrayList<TaskInfo> detail_list = mUploadHelper.getUploadList(list.get(i).getTaskId());

                            for(int j = 0; j < detail_list.size(); j++){
                                mTaskDBHelper.deleteTaskDetailInfo(detail_list.get(j).getPath(),
                                        detail_list.get(j).getTaskId());
                            }

                            mTaskDBHelper.deleteTaskInfo(list.get(i).getTaskId());
                        }


                    }
                    mTaskDBHelper.startTransaction();
                    // The upload task list is read through UploadHelper, not straight from the
                    // database.
                    list = mUploadHelper.getTaskInfo();
                }


                // Sends a fresh title_update with the new totals, which are then usually zero
                // finished tasks.
                setList(list);

                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }

                notifyDataSetChanged();
            }

        }

        public ArrayList<TaskInfo> getList(){
            return list;
        }

        /**
         * Stores the list and counts items whose isComplete flag equals "true" in any letter case;
         * null or other flags are not counted. For example, the flags "true", "error" and null
         * give total 3 and complete 1. A null list is stored, but no broadcast is sent.
         */
        public void setList(ArrayList<TaskInfo> list){
            this.list = list;

            int count = 0;
            if(list != null){
                for(int i = 0 ; i < list.size(); i++){
                    TaskInfo item = list.get(i);

                    if(item.getIsComplete() != null && item.getIsComplete().equalsIgnoreCase("true")){
                        count++;
                    }
                }

                // The "title_update" broadcast carries the mode, the number of tasks and the
                // number of finished tasks. No title is sent here, unlike the detail adapter's
                // broadcast.
                Intent intent = new Intent("title_update");
                intent.putExtra("isDownload", isDownloadTask);
                intent.putExtra("total", list.size());
                intent.putExtra("complete", count);
                getActivity().sendBroadcast(intent);

            }

        }

        @Override
        public int getCount() {
            return (list == null) ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return (list == null) ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified only by their position; the task id is not used.
            return position;
        }

        /**
         * Builds the row for one task. Views are looked up once, kept in an ItemHolder and reused
         * through the view tag. Every state the row can be in is set again on each call, because a
         * recycled view keeps whatever the previous task left on it.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_task, null);
                holder = new ItemHolder();

                holder.mTitle = (TextView)convertView.findViewById(R.id.taskName);
                holder.mProgressBar = (NumberProgressBar)convertView.findViewById(R.id.progressBar);
                holder.mStatusIcon = (ImageView)convertView.findViewById(R.id.statusIcon);
                holder.mDeleteIcon = (ImageView)convertView.findViewById(R.id.deleteIcon);
                holder.mItemLayout = (RelativeLayout)convertView.findViewById(R.id.item_layout);
                holder.mIcon = (ImageView)convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            }else{
                holder = (ItemHolder) convertView.getTag();
            }

            if(isDownloadTask){
                holder.mIcon.setImageResource(R.drawable.icon_downloading);
            }else{
                holder.mIcon.setImageResource(R.drawable.icon_upload);
            }

            final TaskInfo item = list.get(position);



            // Titles come from the list position, not from the task id, so after a deletion the
            // tasks below it are renumbered.
            holder.mTitle.setText(getString(R.string.TASKS) + " " + (position+1));

            ArrayList<TaskInfo> allDetails;

            if(isDownloadTask){
                // All detail rows for this mode, across every task. The first one still flagged
                // "false" is taken as the transfer in progress, and only the task that owns it
                // gets the pause and continue controls.
                allDetails = mTaskDBHelper.getTaskDetailInfo(true);
            }else{
                allDetails = mUploadHelper.getUploadList();
            }

            ArrayList<TaskInfo> detail_list = null;
            TaskInfo currentTaskDetail = null;

            if(allDetails != null){
                for(int i = 0; i < allDetails.size(); i++){

                    if("false".equalsIgnoreCase(allDetails.get(i).getIsComplete())){
                        currentTaskDetail = allDetails.get(i);
                        break;
                    }
                }
            }

            // The delete icon is always shown and enabled, whatever state the task is in.
            holder.mDeleteIcon.setEnabled(true);
            holder.mDeleteIcon.setVisibility(View.VISIBLE);
            holder.mDeleteIcon.setBackgroundResource(R.drawable.activity_delete);

            int complete_count = 0;
            boolean error_occur = false;

            if(isDownloadTask){
                // The task's own details are counted here. Each "true" adds to the progress, and
                // any "error" marks the task item itself as "error" in memory, which is what the
                // status icon's click handler tests. For example, 5 details with 3 "true", 1
                // "error" and 1 "false" give max 5, progress 3 and the reload icon.
                detail_list = mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId());
            }else{
                detail_list = mUploadHelper.getUploadList(item.getTaskId());
            }


            if(detail_list != null){
                for(int i = 0; i < detail_list.size(); i++){

                    if("true".equalsIgnoreCase(detail_list.get(i).getIsComplete())){
                        complete_count++;
                    }

                    if("error".equalsIgnoreCase(detail_list.get(i).getIsComplete())){
                        error_occur = true;
                        item.setIsComplete("error");
                    }
                }
            }



            holder.mProgressBar.setVisibility(View.VISIBLE);
            // The bar's maximum is the number of files in the task, so progress is measured in
            // whole files, not in bytes or percent.
            holder.mProgressBar.setMax(detail_list == null? 0 : detail_list.size());


            // This row owns the detail in progress. A download shows pause while DownloadHelper
            // reports it is downloading, and continue otherwise. An upload has no pause: its icon
            // is disabled, and only the complete mark can appear.
            if((currentTaskDetail != null) && (currentTaskDetail.getTaskId().equalsIgnoreCase(item.getTaskId()))){

                if(isDownloadTask){
                    holder.mStatusIcon.setEnabled(true);

                    holder.mStatusIcon.setVisibility(View.VISIBLE);
                    if(mDownloadHelper.isDownloading()){
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                    }else{
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                    }

                }else{
                    holder.mStatusIcon.setEnabled(false);


                    // In upload mode, the task is marked "true" in memory once every one of its
                    // files is finished.
                    if(complete_count == detail_list.size()){
                        item.setIsComplete("true");
                        holder.mStatusIcon.setVisibility(View.VISIBLE);
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                    }else{
                        holder.mStatusIcon.setVisibility(View.INVISIBLE);
                    }

                }
                holder.mProgressBar.setProgress(complete_count);
            }else{
                // Rows not currently transferring have a disabled status icon unless they hold an
                // error. A task with zero details satisfies 0 == 0, so it is marked "true" and
                // shows the complete icon.
                holder.mStatusIcon.setEnabled(false);
                if(detail_list != null){
                    if(complete_count == detail_list.size()){
                        item.setIsComplete("true");
                        holder.mStatusIcon.setVisibility(View.VISIBLE);
                        holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                    }else{


                        // Only an error makes the icon clickable here, showing reload, which the
                        // status listener turns into a retry.
                        if(error_occur){
                            holder.mStatusIcon.setVisibility(View.VISIBLE);
                            holder.mStatusIcon.setEnabled(true);
                            holder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                        }else{
                            holder.mStatusIcon.setEnabled(false);
                            holder.mStatusIcon.setVisibility(View.INVISIBLE);
                        }

                    }

                    holder.mProgressBar.setProgress(complete_count);
                }
            }



            // Opening a task hides the activity's clear menu, so the activity must be a
            // TaskUIContainer or the cast fails. The click then broadcasts a TASK_DETAIL action
            // with the task id and position, on the download or upload helper's action string.
            holder.mItemLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((TaskUIContainer)getActivity()).setShowMenuClear(false);

                    // The item is read again from the list at click time, because the list may
                    // have been replaced since the row was drawn.
                    TaskInfo item = list.get(position);

                    Intent intent;

                    if(isDownloadTask){
                        intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
                    }else{
                        intent = new Intent(TaskDefine.UPLOAD_HELPER);
                    }

                    intent.putExtra(TaskDefine.ACTION, TaskDefine.TASK_DETAIL);
                    intent.putExtra(TaskDefine.TASK_ID, item.getTaskId());
                    intent.putExtra(TaskDefine.POSITION, position);
                    getActivity().sendBroadcast(intent);
                }
            });

            // In download mode, this either retries a task marked "error" or toggles between pause
            // and continue. In upload mode, it reacts only to an "error" task.
            holder.mStatusIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TaskInfo item = list.get(position);

                    if(isDownloadTask){
                        // An errored download task has its failed files queued again and the
                        // download queue is re-checked. The icon switches to pause straight away,
                        // without waiting for a redraw.
                        if(item.getIsComplete() != null && item.getIsComplete().equalsIgnoreCase("error")){
                            item.setIsComplete("false");
                            for(TaskInfo detail : mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId())){
                                if(detail.getIsComplete().equalsIgnoreCase("error")) requeueDownload(detail);
                            }
                            mTaskDBHelper.startTransaction();

                            mDownloadHelper.checkDownloadAvailable();

                            holder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);

                        }else{

                            // Toggles by what DownloadHelper reports now. Pausing shows continue;
                            // otherwise the queue is checked again and pause is shown.
                            if(mDownloadHelper.isDownloading()){
                                mDownloadHelper.pauseDownload();

                                holder.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                            }else{

                                mDownloadHelper.checkDownloadAvailable();
                                holder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                            }
                        }
                    }else{
                        // Retries an errored upload. Each detail that is not "true" is written
                        // back as "false" with its progress kept, the writes are committed, and
                        // the next upload is started only if none is already running.
                        if(item.getIsComplete().equalsIgnoreCase("error")){
                            holder.mStatusIcon.setVisibility(View.INVISIBLE);
                            holder.mStatusIcon.setEnabled(false);

                            item.setIsComplete("false");
                            ArrayList<TaskInfo> detail_list = mTaskDBHelper.getTaskDetailInfo(false, item.getTaskId());

                            if(detail_list != null){
                                for(int i = 0; i < detail_list.size(); i++){
                                    if(!detail_list.get(i).getIsComplete().equalsIgnoreCase("true")){
                                        detail_list.get(i).setIsComplete("false");
                                        mTaskDBHelper.insertTaskDetailInfo(detail_list.get(i).getTaskId(),
                                                detail_list.get(i).getIsDownload(),
                                                detail_list.get(i).getPath(),
                                                detail_list.get(i).getFileName(),
                                                detail_list.get(i).getTargetPath(),
                                                detail_list.get(i).getIsComplete(),
                                                String.valueOf(detail_list.get(i).getProgress()),
                                                detail_list.get(i).getMTime(),
                                                detail_list.get(i).getThumbnail(),
                                                detail_list.get(i).getCloudType(),
                                                detail_list.get(i).getFileSize());
                                    }
                                }

                                mTaskDBHelper.startTransaction();

                            }

                            if(!mUploadHelper.isUploading()){
                                mUploadHelper.checkNextUpload();
                            }

                        }
                    }
                }
            });

            // Deletes the whole task. A download is paused first, then the task's details and the
            // task row are removed, committed, and the queue is checked again before the list is
            // reloaded. The list is assigned directly rather than through setList, so no
            // title_update broadcast follows a delete.
            holder.mDeleteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TaskInfo item = list.get(position);

                    if(isDownloadTask){
                        mDownloadHelper.pauseDownload();

                        ArrayList<TaskInfo> detail_list = mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId());

                        if(detail_list != null){
                            for(int i = 0; i < detail_list.size(); i++){
                                TaskInfo task_detail_info = detail_list.get(i);
                                mTaskDBHelper.deleteTaskDetailInfo(task_detail_info.getPath(), task_detail_info.getTaskId());
                            }
                        }

                        mTaskDBHelper.deleteTaskInfo(item.getTaskId());
                        mTaskDBHelper.startTransaction();

                        mDownloadHelper.checkDownloadAvailable();
                        list = mTaskDBHelper.getTaskInfo(true);
                    }else{

                        // The upload path shows a non-cancelable "removing..." dialog and
                        // dismisses it in this same call, once the rows are deleted and committed.
                        ProgressDialog dialog = new ProgressDialog(getActivity());
                        dialog.setMessage("removing...");
                        dialog.setCancelable(false);
                        dialog.show();

                        ArrayList<TaskInfo> detail_list = mUploadHelper.getUploadList(item.getTaskId());

                        for(int i = 0; i < detail_list.size(); i++){
                            mTaskDBHelper.deleteTaskDetailInfo(detail_list.get(i).getPath(),
                                    detail_list.get(i).getTaskId());
                        }
                        mTaskDBHelper.deleteTaskInfo(item.getTaskId());
                        mTaskDBHelper.startTransaction();


                        if(dialog != null && dialog.isShowing()){
                            dialog.dismiss();
                        }
                        list = mUploadHelper.getTaskInfo();
                    }

                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        /**
         * Caches the row's views so getView does not look them up again on every redraw.
         */
        class ItemHolder{
            public TextView mTitle;
            public NumberProgressBar mProgressBar;
            public ImageView mStatusIcon;
            public ImageView mDeleteIcon;
            public RelativeLayout mItemLayout;
            public ImageView mIcon;
        }

    }

    /**
     * One row per file of a single task, with a progress bar out of 100. Each row also has a
     * status icon, for pause, continue, reload or complete, and a delete icon.
     */
    public class TaskDetailAdapter extends BaseAdapter{
        private String taskId;
        /**
         * Path of the file being deleted by the download delete listener. It is set before the
         * deletion and reset to "" only when files remain; when the task empties, it keeps that
         * path.
         */
        private String delete_path;
        private LayoutInflater inflater;
        private DownloadHelper mDownloadHelper;
        private UploadHelper mUploadHelper;
        public ArrayList<TaskInfo> list;
        private boolean isDownloadTask;

        /**
         * isDownloadTask is assigned before setList so the first broadcast carries the right mode.
         * The task id and the helper are set after it.
         */
        public TaskDetailAdapter(ArrayList<TaskInfo> list, boolean isDownloadTask, String taskId){
            this.isDownloadTask = isDownloadTask;
            this.inflater = LayoutInflater.from(getActivity());
            setList(list);
            this.taskId = taskId;
            if(isDownloadTask){
                mDownloadHelper = DownloadHelper.getInstance(getActivity());
            }else{
                mUploadHelper = UploadHelper.getInstance(getActivity());
            }
        }

        /**
         * Changes only the flag; the download or upload helper was chosen once, in the
         * constructor.
         */
        public void setIsDownloadTask(boolean isDownloadTask){
            this.isDownloadTask = isDownloadTask;
        }

        public ArrayList<TaskInfo> getList(){
            return list;
        }

        /**
         * A null list is ignored and the previous list is kept. Otherwise the broadcast adds a
         * title from mTaskPosition; for example, position 0 gives the resource string followed by
         * " 1".
         */
        public void setList(ArrayList<TaskInfo> list){
            if(list != null){
                this.list = list;

                int count = 0;

                for(int i = 0 ; i < list.size(); i++){
                    TaskInfo item = list.get(i);

                    if(item.getIsComplete() != null && item.getIsComplete().equalsIgnoreCase("true")){
                        count++;
                    }
                }

                Intent intent = new Intent("title_update");
                intent.putExtra("isDownload", isDownloadTask);
                intent.putExtra("title", getString(R.string.TASKS) + " " + (mTaskPosition+1));
                intent.putExtra("total", list.size());
                intent.putExtra("complete", count);
                getActivity().sendBroadcast(intent);
            }
        }

        public void setTaskId(String taskId){
            this.taskId = taskId;
        }

        public String getTaskId(){
            return taskId;
        }

        public void setDeletePath(String path){
            delete_path = path;
        }

        public String getDeletePath(){
            return delete_path;
        }

        @Override
        public int getCount() {
            return (list == null) ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return (list == null) ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds the row for one file. Progress comes from the detail's own percent value, and the
         * status icon depends on whether this file is the one transferring now.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemHolder holder;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.list_item_task, null);
                holder = new ItemHolder();

                holder.mTitle = (TextView)convertView.findViewById(R.id.taskName);
                holder.mProgressBar = (NumberProgressBar)convertView.findViewById(R.id.progressBar);
                holder.mStatusIcon = (ImageView)convertView.findViewById(R.id.statusIcon);
                holder.mDeleteIcon = (ImageView)convertView.findViewById(R.id.deleteIcon);
                holder.mIcon = (ImageView)convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            }else{
                holder = (ItemHolder)convertView.getTag();
            }

            if(isDownloadTask){
                holder.mIcon.setImageResource(R.drawable.icon_downloading);
            }else{
                holder.mIcon.setImageResource(R.drawable.icon_upload);
            }

            final TaskInfo item = list.get(position);

            // The bar is reset to 0 with a maximum of 100 on every call, so a recycled row never
            // shows another file's progress.
            holder.mProgressBar.setProgress(0);
            holder.mProgressBar.setMax(100);

            int progress;

            // A "true" flag shows 100. Any other non-null flag shows the stored progress, and a
            // null flag shows 0.
            if(item.getIsComplete() != null){
                if(item.getIsComplete().equalsIgnoreCase("true")){
                    progress = 100;
                }else{
                    progress = item.getProgress();
                }

                // The bar was just reset to 0, so this only raises a zero or negative value to the
                // bar's current progress.
                if(progress <= holder.mProgressBar.getProgress()){
                    progress = holder.mProgressBar.getProgress();
                }

                holder.mProgressBar.setProgress(progress);
            }else{
                progress = 0;
                holder.mProgressBar.setProgress(0);
            }

            // For a file that is not finished, the first detail flagged "false" across all tasks
            // of this mode decides the icon. In download mode, only the matching path gets pause
            // or continue. In upload mode, only an "error" file gets reload. If no detail is
            // "false", reload is offered.
            if(!"true".equalsIgnoreCase(item.getIsComplete())){

                ArrayList<TaskInfo> details = null;

                if(isDownloadTask){
                    details = mTaskDBHelper.getTaskDetailInfo(true);
                }else{
                    details = mUploadHelper.getUploadList();
                }

                TaskInfo currentDetail = null;

                for(int i = 0; i < details.size(); i++){
                    if("false".equalsIgnoreCase(details.get(i).getIsComplete())){
                        currentDetail = details.get(i);
                        break;
                    }
                }

                if(currentDetail != null){
                    if(isDownloadTask){
                        if(currentDetail.getPath().equalsIgnoreCase(item.getPath())){
                            holder.mStatusIcon.setVisibility(View.VISIBLE);
                            if(progress == 100){
                                holder.mStatusIcon.setEnabled(false);
                                holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                            }else{
                                holder.mStatusIcon.setEnabled(true);
                                if(mDownloadHelper.isDownloading()){
                                    holder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                                }else{
                                    holder.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                                }
                            }
                        }else{
                            holder.mStatusIcon.setEnabled(false);
                            holder.mStatusIcon.setVisibility(View.INVISIBLE);
                            holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                        }

                    }else{

                        if("error".equalsIgnoreCase(item.getIsComplete())){
                            holder.mStatusIcon.setEnabled(true);
                            holder.mStatusIcon.setVisibility(View.VISIBLE);
                            holder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                        }else{
                            holder.mStatusIcon.setEnabled(false);
                            holder.mStatusIcon.setVisibility(View.INVISIBLE);
                            holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
                        }
                    }
                }else{
                    holder.mStatusIcon.setEnabled(true);
                    holder.mStatusIcon.setVisibility(View.VISIBLE);
                    holder.mStatusIcon.setBackgroundResource(R.drawable.activity_reload);
                }

            }else{
                // Finished files always show the complete icon, disabled.
                holder.mStatusIcon.setVisibility(View.VISIBLE);
                holder.mStatusIcon.setEnabled(false);
                holder.mStatusIcon.setBackgroundResource(R.drawable.activity_complete);
            }
            holder.mTitle.setText(item.getFileName());
            holder.mDeleteIcon.setBackgroundResource(R.drawable.activity_delete);


            // Deletes a single file. Once its task has no files left, the task row is deleted and
            // committed, and the activity's back press closes the detail view; otherwise the list
            // is refreshed in mTaskDetailAdapter.
            holder.mDeleteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskInfo item = list.get(position);

                    if(isDownloadTask){
                        setDeletePath(item.getPath());

                        // Download deletion goes through DownloadHelper, and the list is then read
                        // back from the database for the same task id.
                        mDownloadHelper.deleteTaskDetailInfo(getActivity(), item.getTaskId(), item.getPath());

                        list = mTaskDBHelper.getTaskDetailInfo(true, item.getTaskId());

                        if(list == null || list.size() == 0){
                            TaskDBHelper.getInstance(getActivity()).deleteTaskInfo(item.getTaskId());

                            TaskDBHelper.getInstance(getActivity()).startTransaction();

                            getActivity().onBackPressed();
                        }else{
                            mTaskDetailAdapter.setList(list);
                            mTaskDetailAdapter.notifyDataSetChanged();
                            setDeletePath("");
                        }

                    }else{
                        for(int i = 0; i < list.size(); i++){
                            if(item.getPath().equalsIgnoreCase(list.get(i).getPath())){
                            }
                        }

                        // Upload deletion goes through UploadHelper, and the list is read back
                        // through it for the same task id.
                        mUploadHelper.deleteDetail(item.getTaskId(), item.getPath());
                        list = mUploadHelper.getUploadList(item.getTaskId());

                        if(list == null || list.size() == 0){
                            TaskDBHelper.getInstance(getActivity()).deleteTaskInfo(item.getTaskId());

                            TaskDBHelper.getInstance(getActivity()).startTransaction();

                            getActivity().onBackPressed();
                        }else{
                            mTaskDetailAdapter.setList(list);
                            mTaskDetailAdapter.notifyDataSetChanged();
                            setDeletePath("");
                        }
                    }


                }
            });

            // In download mode, a file marked "error" is queued again and the list redraws; any
            // other state toggles between pause and continue. In upload mode, an "error" file is
            // handed back to UploadHelper with STATUS_ERROR, and the next upload starts if none is
            // running.
            holder.mStatusIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    TaskInfo item = list.get(position);

                    if(isDownloadTask){
                        if("error".equalsIgnoreCase(item.getIsComplete())){
                            item.setIsComplete("false");

                            // requeueDownload writes the fresh detail row. startTransaction must
                            // follow it before checkDownloadAvailable, so that the queue check
                            // finds the row.
                            requeueDownload(item);
                            mTaskDBHelper.startTransaction();
                            mDownloadHelper.checkDownloadAvailable();
                            holder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);

                            notifyDataSetChanged();


                        }else{

                            if(mDownloadHelper.isDownloading()){
                                mDownloadHelper.pauseDownload();

                                holder.mStatusIcon.setBackgroundResource(R.drawable.activity_continue);
                            }else{

                                mDownloadHelper.checkDownloadAvailable();
                                holder.mStatusIcon.setBackgroundResource(R.drawable.activity_pause);
                            }

                        }
                    }else{
                        if("error".equalsIgnoreCase(item.getIsComplete())){
                            item.setIsComplete("false");

                            mUploadHelper.updateDetailList(item, TaskDefine.STATUS_ERROR);

                            if(!mUploadHelper.isUploading()){
                                mUploadHelper.checkNextUpload();
                            }

                        }
                    }

                }
            });

            return convertView;
        }


        /**
         * Same cached views as the task row's holder, without the item layout; the file rows take
         * no click on the whole row.
         */
        class ItemHolder{
            public TextView mTitle;
            public NumberProgressBar mProgressBar;
            public ImageView mStatusIcon;
            public ImageView mDeleteIcon;
            public ImageView mIcon;
        }
    }
}
