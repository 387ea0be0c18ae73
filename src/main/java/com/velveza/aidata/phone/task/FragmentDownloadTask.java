/*
 * Shows download tasks in one ListView that switches between a summary of all tasks and a per-file
 * detail list for one task. Everything after creation is driven by broadcasts on
 * TaskDefine.DOWNLOAD_HELPER whose ACTION extra picks the step: refresh progress, open detail, go
 * back, update the title or clear finished tasks. Task data is re-read from the inherited
 * mTaskDBHelper on each change. isDetail and mTaskDetailAdapter together record which list is on
 * screen. Creation registers the receiver, fills the summary list and then broadcasts
 * DOWNLOAD_START on the same action.
 */
package com.velveza.aidata.phone.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;

import com.velveza.nasdata.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;

import java.util.ArrayList;

public class FragmentDownloadTask extends FragmentTaskRoot {

    private View mFragmentView;
    private ListView mTaskListView;
    /**
     * True only while the detail adapter is on the list view; opening a task detail sets it and
     * going back clears it.
     */
    private boolean isDetail = false;

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    Context mContext;

    public FragmentDownloadTask() {

    }

    public FragmentDownloadTask(Context context) {
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mFragmentView = inflater.inflate(R.layout.fragment_download, container, false);

        findView(mFragmentView);

        // Registered before the start broadcast is sent on the same DOWNLOAD_HELPER action this
        // receiver listens to.
        setReceiver();

        setListView();

        Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
        intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_START);
        getActivity().sendBroadcast(intent);

        return mFragmentView;
    }

    private void findView(View view) {
        mTaskListView = (ListView) view.findViewById(R.id.download_task_recycler_view);
    }

    private void setListView() {

        // Builds the summary from the database; the upload fragment passes false where true is
        // passed here.
        mTaskAdapter = new TaskAdapter(mTaskDBHelper.getTaskInfo(true), true);
        mTaskListView.setAdapter(mTaskAdapter);


    }

    private void setReceiver() {

        IntentFilter intentFilter = new IntentFilter(TaskDefine.DOWNLOAD_HELPER);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an ACTION extra are ignored.
                String action = intent.getStringExtra(TaskDefine.ACTION);
                if (action == null)
                    return;
                ArrayList<TaskInfo> copyTaskInfo = new ArrayList<>();

                if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_UPDATE)) {

                    // In the summary view every update re-reads all tasks from the database
                    // instead of patching a single row.
                    if (mTaskDetailAdapter == null || !isDetail) {
                        Log.v("tag", "Update Task");

                        mTaskAdapter.setList(mTaskDBHelper.getTaskInfo(true));
                        mTaskAdapter.notifyDataSetChanged();
                    } else {
                        String taskId = intent.getStringExtra(TaskDefine.TASK_ID);

                        // While a detail is open, progress for any other task is ignored.
                        if (!mTaskDetailAdapter.getTaskId().equalsIgnoreCase(taskId))
                            return;


                        int progress = intent.getIntExtra(TaskDefine.PROGRESS, 0);
                        String path = intent.getStringExtra(TaskDefine.PATH);

                        // The file list is re-read from the database, then the broadcast progress
                        // is applied to the first row whose path matches, ignoring case. A
                        // PROGRESS of -1 is shown as 100, 42 stays 42, and a missing extra gives
                        // 0.
                        copyTaskInfo = mTaskDBHelper.getTaskDetailInfo(true, taskId);

                        for (int i = 0; i < copyTaskInfo.size(); i++) {
                            if (copyTaskInfo.get(i).getPath().equalsIgnoreCase(path)) {

                                if (progress == -1) {
                                    copyTaskInfo.get(i).setProgress(100);
                                } else {
                                    copyTaskInfo.get(i).setProgress(progress);
                                }
                                break;
                            }
                        }

                        mTaskDetailAdapter.setIsDownloadTask(true);
                        mTaskDetailAdapter.setList(copyTaskInfo);
                        mTaskDetailAdapter.notifyDataSetChanged();

                    }

                }

                // These checks are separate ifs rather than else-ifs, so each action string is
                // tested in turn against the same broadcast.
                if (action.equalsIgnoreCase(TaskDefine.TASK_DETAIL))
                {
                    isDetail = true;

                    String taskId = intent.getStringExtra(TaskDefine.TASK_ID);

                    // The position defaults to 1 when the extra is missing and is kept in the
                    // inherited mTaskPosition.
                    mTaskPosition = intent.getIntExtra(TaskDefine.POSITION, 1);
                    copyTaskInfo = mTaskDBHelper.getTaskDetailInfo(true, taskId);
                    // The detail adapter replaces the summary adapter on the same list view, and
                    // isDetail is already true before it is built.
                    mTaskDetailAdapter = new TaskDetailAdapter(copyTaskInfo, true, taskId);
                    mTaskListView.setAdapter(mTaskDetailAdapter);
                }

                if (action.equalsIgnoreCase(TaskDefine.NAVIGATION_BACK)) {
                    if (isDetail)
                    {
                        // Slides the task toolbar back to translationY 0 with a decelerate factor
                        // of 2 as the detail view closes.
                        TaskUIContainer.task_toolbar_container.animate().
                                translationY(0).
                                setInterpolator(new DecelerateInterpolator(2)).
                                start();

                        mTaskDetailAdapter = null;
                        isDetail = false;
                        // The summary is reloaded from the database so changes made while the
                        // detail was open are shown.
                        mTaskAdapter.setList(mTaskDBHelper.getTaskInfo(true));
                        mTaskListView.setAdapter(mTaskAdapter);
                    }
                    else
                    {
                        // Back from the summary closes the whole host activity.
                        getActivity().finish();
                    }

                }

                // In the detail view the clear menu is hidden and the list is set again from the
                // adapter's own list. In the summary view the clear menu is shown and a
                // title_update broadcast is sent with isDownload set to true.
                if (action.equalsIgnoreCase("update_task_title")) {
                    if (isDetail) {
                        ((TaskUIContainer) getActivity()).setShowMenuClear(false);
                        mTaskDetailAdapter.setIsDownloadTask(true);
                        mTaskDetailAdapter.setList(mTaskDetailAdapter.getList());
                    } else {
                        ((TaskUIContainer) getActivity()).setShowMenuClear(true);

                        Intent titleIntent = new Intent("title_update");
                        titleIntent.putExtra("isDownload", true);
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
        // the app reach it; older versions register it without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, intentFilter);
        }
    }

}
