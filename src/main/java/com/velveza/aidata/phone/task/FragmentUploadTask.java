/*
 * Shows upload tasks in one ListView that switches between a summary of all tasks and a per-file
 * detail list for one task. It is driven by broadcasts on TaskDefine.UPLOAD_HELPER whose ACTION
 * extra picks the step. Task data comes from an UploadHelper obtained at creation rather than from
 * a database helper. isDetail and mTaskDetailAdapter record which list is shown. Unlike the
 * download list, it also marks failed files from UPLOAD_ERROR, sends no start broadcast and does
 * not animate the toolbar on back.
 */
package com.velveza.aidata.phone.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velveza.nasdata.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.util.ArrayList;

public class FragmentUploadTask extends FragmentTaskRoot {

    private View mFragmentView;
    private UploadHelper mUploadHelper;
    /**
     * True only while the detail adapter is on the list view; opening a task detail sets it and
     * going back clears it.
     */
    private boolean isDetail = false;

    private ListView mTaskListView;

    /**
     * Set only by the one-argument constructor.
     */
    Context mContext;

    public FragmentUploadTask() {

    }

    public FragmentUploadTask(Context context) {
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mFragmentView = inflater.inflate(R.layout.fragment_upload, container, false);

        // Must run before setReceiver and setListView, because both use mUploadHelper.
        initial();

        findView(mFragmentView);

        setReceiver();

        setListView();

        return mFragmentView;
    }

    private void initial() {

        mUploadHelper = UploadHelper.getInstance(getActivity());

    }

    private void findView(View view) {
        mTaskListView = (ListView) view.findViewById(R.id.upload_task_recycler_view);
    }

    private void setListView() {

        // false marks the adapter as holding upload tasks, matching setIsDownloadTask(false) used
        // on the detail adapter.
        mTaskAdapter = new TaskAdapter(mUploadHelper.getTaskInfo(), false);

        mTaskListView.setAdapter(mTaskAdapter);
    }

    private void setReceiver() {

        IntentFilter intentFilter = new IntentFilter(TaskDefine.UPLOAD_HELPER);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Broadcasts without an ACTION extra are ignored, and copyTaskInfo starts empty on
                // each broadcast.
                String action = intent.getStringExtra(TaskDefine.ACTION);
                if (action == null)
                    return;
                ArrayList<TaskInfo> copyTaskInfo = new ArrayList<>();

                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)) {

                    // In the summary view each update reloads every task from the upload helper.
                    if (mTaskDetailAdapter == null || !isDetail) {

                        mTaskAdapter.setList(mUploadHelper.getTaskInfo());
                        mTaskAdapter.notifyDataSetChanged();
                    } else {

                        String taskId = intent.getStringExtra(TaskDefine.TASK_ID);

                        // While a detail is open, updates for other tasks are dropped.
                        if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(taskId))
                            return;

                        int progress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
                        String path = intent.getStringExtra(TaskDefine.PATH);

                        // The file list for the task is fetched again, then the broadcast progress
                        // is applied to it.
                        copyTaskInfo = mUploadHelper.getUploadList(taskId);

                        for (int i = 0; i < copyTaskInfo.size(); i++) {
                            // A row must match both path and task id, ignoring case, and only the
                            // first match is changed. A PROGRESS of -1 is shown as 100, and a
                            // missing extra gives 0.
                            if (copyTaskInfo.get(i).getPath().equalsIgnoreCase(path) && copyTaskInfo.get(i).getTaskId().equalsIgnoreCase(taskId)) {
                                if (progress == -1) {
                                    copyTaskInfo.get(i).setProgress(100);
                                } else {
                                    copyTaskInfo.get(i).setProgress(progress);
                                }

                                break;
                            }
                        }

                        // The detail list is not refreshed when the updated path equals the
                        // adapter's delete path, ignoring case. For example, with delete path
                        // "/a.jpg" an update for "/A.JPG" is skipped, while any other path, or no
                        // delete path, refreshes the list.
                        if (mTaskDetailAdapter == null || mTaskDetailAdapter.getDeletePath() == null ||
                                !mTaskDetailAdapter.getDeletePath().equalsIgnoreCase(path)) {

                            mTaskDetailAdapter.setIsDownloadTask(false);
                            mTaskDetailAdapter.setList(copyTaskInfo);
                            mTaskDetailAdapter.notifyDataSetChanged();
                        }
                    }
                }

                // Errors are shown only in the detail view of the same task. The first row whose
                // path matches, by path alone, is marked "error", and its progress is left as it
                // was.
                if (action.equalsIgnoreCase(TaskDefine.UPLOAD_ERROR)) {

                    if (mTaskDetailAdapter != null && isDetail) {
                        String taskId = intent.getStringExtra(TaskDefine.TASK_ID);

                        if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(taskId))
                            return;

                        String path = intent.getStringExtra(TaskDefine.PATH);

                        copyTaskInfo = mUploadHelper.getUploadList(taskId);

                        for (int i = 0; i < copyTaskInfo.size(); i++) {
                            if (copyTaskInfo.get(i).getPath().equalsIgnoreCase(path)) {
                                copyTaskInfo.get(i).setIsComplete("error");
                                break;
                            }
                        }
                        mTaskDetailAdapter.setList(copyTaskInfo);
                        mTaskDetailAdapter.notifyDataSetChanged();
                    }
                }

                if (action.equalsIgnoreCase(TaskDefine.TASK_DETAIL)) {
                    isDetail = true;
                    // The position defaults to 1 when the extra is missing.
                    mTaskPosition = intent.getIntExtra(TaskDefine.POSITION, 1);

                    String taskId = intent.getStringExtra(TaskDefine.TASK_ID);


                    copyTaskInfo = mUploadHelper.getUploadList(taskId);
                    // The new detail adapter replaces the summary adapter on the same list view.
                    mTaskDetailAdapter = new TaskDetailAdapter(copyTaskInfo, false, taskId);

                    mTaskListView.setAdapter(mTaskDetailAdapter);
                }

                if (action.equalsIgnoreCase(TaskDefine.NAVIGATION_BACK)) {
                    if (isDetail) {
                        // Dropping the detail adapter makes later updates go to the summary branch
                        // again, and the summary is reloaded so it is current.
                        mTaskDetailAdapter = null;
                        isDetail = false;
                        mTaskAdapter.setList(mUploadHelper.getTaskInfo());
                        mTaskListView.setAdapter(mTaskAdapter);
                    } else {
                        // Back from the summary closes the whole host activity.
                        getActivity().finish();
                    }

                }

                // In the detail view the clear menu is hidden and the list is set again from the
                // adapter's own list. In the summary view the clear menu is shown and a
                // title_update broadcast is sent with isDownload set to false.
                if (action.equalsIgnoreCase("update_task_title")) {
                    if (isDetail) {
                        ((TaskUIContainer) getActivity()).setShowMenuClear(false);
                        mTaskDetailAdapter.setIsDownloadTask(false);
                        mTaskDetailAdapter.setList(mTaskDetailAdapter.getList());
                    } else {
                        ((TaskUIContainer) getActivity()).setShowMenuClear(true);
                        Intent titleIntent = new Intent("title_update");
                        titleIntent.putExtra("isDownload", false);
                        getActivity().sendBroadcast(titleIntent);
                    }
                }

                // Works on the summary adapter even while a detail list is on screen.
                if (action.equalsIgnoreCase("clear_task")) {
                    mTaskAdapter.clearFinishedTask();
                }

            }
        };
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app arrive; older versions register it without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, intentFilter);
        }
    }

}
