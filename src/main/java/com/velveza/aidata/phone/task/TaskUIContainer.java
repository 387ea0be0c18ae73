/*
 * Hosts the task screen: a ViewPager of download and upload task fragments under a sliding tab
 * strip, reduced to one page in some packages chosen by package name. Pages are driven by
 * broadcasts, not direct calls: the menu, back and page changes send TaskDefine.DOWNLOAD_HELPER or
 * UPLOAD_HELPER intents carrying an action, and a "title_update" receiver writes the shown page's
 * progress into the toolbar. For one cloud type, creation starts TryReviveTask. Its success, like
 * a "revive" broadcast on "server_list_filter", points UploadHelper's host and session id at the
 * current member, and its failure offers signing in again or going back to the cloud list.
 */
package com.velveza.aidata.phone.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.BaseActivity;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.api.files.aidata.AiDataLoginRevive;
import com.velveza.aidata.phone.utility.helper.HelperDialog;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.nasdata.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.io.File;

public class TaskUIContainer extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;                               // view pager
    private SlidingTabLayout mSlidingTabLayout;                 // sliding tab (fragment switch tab)
    private Activity mThisActivity;
    public static RelativeLayout task_toolbar_container;

    private BroadcastReceiver mReceiver;
    private BroadcastReceiver mReviveReceiver;

    /**
     * Read by onPrepareOptionsMenu; setShowMenuClear changes it and rebuilds the menu.
     */
    private boolean showMenuClear = true;
    private MenuItem mMenuClearTask;
    private HelperLogin mLogin;

    /**
     * Kept for the clear-task menu only; back handling and the title receiver read mViewPager
     * directly.
     */
    private int mViewPagePos = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_container);

        init();
        findView();
        setToolBar();
        setViewPager();
        // Registered last, after mViewPager has been found, because the title receiver reads its
        // current item.
        setReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HelperSetting.setLockScreen(TaskUIContainer.this);
    }

    private void init() {
        mThisActivity = this;
        Intent tmpIntent = getIntent();

        // With no intent or no extras, init returns before mLogin is created and before any revive
        // task starts.
        if (tmpIntent == null) return;
        Bundle extras = tmpIntent.getExtras();
        if (extras == null) return;
        // A missing cloud_type defaults to Velveza, so revive still runs.
        _cloudType = EnumMember.Type.getKey(extras.getInt("cloud_type", EnumMember.Type.Velveza.getValue()));
        // Created before the revive task so that its failure dialog's OK button can sign in again
        // through it.
        mLogin = new HelperLogin(TaskUIContainer.this, true);

        switch (_cloudType) {
            case Velveza:
                new TryReviveTask(TaskUIContainer.this, AiDataApp.getCurrentMember())
                        .execute();
                break;
            default:
                break;
        }
    }

    private void findView() {
        task_toolbar_container = (RelativeLayout) findViewById(R.id.task_toolbar_container);
        mViewPager = (ViewPager) findViewById(R.id.task_viewpager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.task_sliding_tabs);
    }

    private void setToolBar() {
        getSupportActionBar().setTitle(getString(R.string.TASKS));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Zero elevation removes the action bar's shadow above the tab strip.
            getSupportActionBar().setElevation(0);
        }
    }

    private void setViewPager() {
        mViewPager.setAdapter(new TaskViewPagerAdapter(TaskUIContainer.this, getFragmentManager()));
        // A limit of 1 keeps the page beside the shown one alive, so with two pages both fragments
        // stay created.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.addOnPageChangeListener(TaskUIContainer.this);
        mSlidingTabLayout.setDistributeEvenly(true);
        // Every tab gets the same indicator colour.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.actionbar_background);
            }
        });
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setFillViewport(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_clear_task, menu);
        // Held so that onPrepareOptionsMenu can toggle its visibility.
        mMenuClearTask = menu.findItem(R.id.menu_clear_task);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up is handled as back, and every item returns true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        if (item.getItemId() == R.id.menu_clear_task) {
            // mViewPagePos is updated in onPageSelected and starts at 0, the download page unless
            // this package's single page is the upload one.
            if (!isUploadPage(mViewPagePos)) {
                Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
                intent.putExtra(TaskDefine.ACTION, "clear_task");
                TaskUIContainer.this.sendBroadcast(intent);
            } else {
                Intent intent = new Intent(TaskDefine.UPLOAD_HELPER);
                intent.putExtra(TaskDefine.ACTION, "clear_task");
                TaskUIContainer.this.sendBroadcast(intent);
            }

        }
        return true;
    }


    @Override
    public void onBackPressed() {

        // In the uploader package back closes the screen. Elsewhere it never finishes here: it
        // shows the clear menu again and sends NAVIGATION_BACK to the helper of the shown page,
        // where page 0 means download and any other page means upload.
        if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader"))
            finish();
        else {
            setShowMenuClear(true);
            if (mViewPager.getCurrentItem() == 0) {
                Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
                intent.putExtra(TaskDefine.ACTION, TaskDefine.NAVIGATION_BACK);
                TaskUIContainer.this.sendBroadcast(intent);
            } else {
                Intent intent = new Intent(TaskDefine.UPLOAD_HELPER);
                intent.putExtra(TaskDefine.ACTION, TaskDefine.NAVIGATION_BACK);
                TaskUIContainer.this.sendBroadcast(intent);
            }
        }
    }

    private void setReceiver() {
        IntentFilter filter = new IntentFilter("title_update");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras: a null title resets the toolbar, isDownload defaults to true, and total
                // and complete default to 0.
                String title = intent.getStringExtra("title");
                boolean isDownloadTask = intent.getBooleanExtra("isDownload", true);
                int taskTotal = intent.getIntExtra("total", 0);
                int taskComplete = intent.getIntExtra("complete", 0);

                if (title == null)  // clear task
                    getSupportActionBar().setTitle(getString(R.string.TASKS));
                else if (isDownloadTask) {
                    if (mViewPager.getCurrentItem() == 0) {
                        // Progress is written only while its own page is shown, so a background
                        // page cannot overwrite the title; for example title "Photos", complete 3
                        // and total 10 give "Photos (3/10)", since File.separator is "/" on
                        // Android.
                        getSupportActionBar().setTitle(title + " (" + taskComplete + File.separator + taskTotal + ")");
                    }
                } else {
                    if (isUploadPage(mViewPager.getCurrentItem())) {
                        getSupportActionBar().setTitle(title + " (" + taskComplete + File.separator + taskTotal + ")");
                    }
                }
            }
        };
        registerAppReceiver(mReceiver, filter);

        IntentFilter serverListFilter = new IntentFilter("server_list_filter");
        mReviveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");


                // The action extra must be present, or equalsIgnoreCase throws; any value other
                // than "revive" is ignored.
                if (action.equalsIgnoreCase("revive")) {
                    _member = (Member) intent.getSerializableExtra("member");
                    AiDataApp.setCurrentMember(_member);
                    UploadHelper.setHost((_member.getSSLOnly().equalsIgnoreCase("true") ? "https://" : "http://") + HelperLogin.getHost(_member));
                    UploadHelper.getInstance(TaskUIContainer.this).setSid(_member.getSid());
                }
            }
        };
        registerAppReceiver(mReviveReceiver, serverListFilter);
    }

    /**
     * Page 1 is the upload page; in the single-page uploader package, page 0 is.
     */
    private boolean isUploadPage(int position) {
        return position == 1 || getPackageName().equalsIgnoreCase("com.velveza.aifotouploader");
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is printed and destruction continues.
        try {
            unregisterReceiver(mReceiver);
            unregisterReceiver(mReviveReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Records the page for the clear menu, then sends the update_task_title action to that
        // page's helper; position 0 goes to the download helper and any other position to the
        // upload helper.
        mViewPagePos = position;
        if (position == 0) {
            Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
            intent.putExtra(TaskDefine.ACTION, "update_task_title");
            TaskUIContainer.this.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(TaskDefine.UPLOAD_HELPER);
            intent.putExtra(TaskDefine.ACTION, "update_task_title");
            TaskUIContainer.this.sendBroadcast(intent);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setShowMenuClear(boolean showMenuClear) {
        this.showMenuClear = showMenuClear;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mMenuClearTask is set in onCreateOptionsMenu, which the framework runs before this
        // method.
        mMenuClearTask.setVisible(showMenuClear);
        return true;
    }

    /**
     * Builds pages by position, 0 for download and 1 for upload, except that the uploader
     * package's single page is always the upload fragment.
     */
    private class TaskViewPagerAdapter extends FragmentPagerAdapter {

        Context context;
        final int POS_DOWNLOAD = 0;
        final int POS_UPLOAD = 1;

        /**
         * Holds the fragments currently instantiated, keyed by position; instantiateItem adds them
         * and destroyItem removes them, so getRegisteredFragment returns null for a page that is
         * not alive.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public TaskViewPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            if (TaskUIContainer.this.getPackageName().equalsIgnoreCase("com.velveza.aifotouploader"))
                result = new FragmentUploadTask(context);
            else {
                switch (position) {
                    case POS_DOWNLOAD:
                        result = new FragmentDownloadTask(context);
                        break;
                    case POS_UPLOAD:
                        result = new FragmentUploadTask(context);
                        break;
                }
            }
            return result;
        }

        @Override
        public int getCount() {
            // One page for the three listed package names and two otherwise; with one page, only
            // position 0 is ever requested.
            return TaskUIContainer.this.getPackageName().equalsIgnoreCase("aimusics.main") || TaskUIContainer.this.getPackageName().equalsIgnoreCase("com.velveza.aimusics") || TaskUIContainer.this.getPackageName().equalsIgnoreCase("com.velveza.aifotouploader") ? 1 : 2;

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String result = "";

            // Any position other than 1 gets the download title.
            switch (position) {
                case POS_DOWNLOAD:
                    result = getString(R.string.actions_download);
                    break;
                case POS_UPLOAD:
                    result = getString(R.string.actions_upload);
                    break;
                default:
                    result = getString(R.string.actions_download);
                    break;
            }
            return result;
        }
    }

    // ------------------------------- Revive task -------------------------------------//
    private class TryReviveTask extends AiDataLoginRevive {
        ProgressDialog mProgress;

        private TryReviveTask(Activity activity, Member member) {
            super(activity, member);
            mProgress = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only while the activity is alive, so nothing is shown for a
            // screen that is closing.
            if (!isFinishing() && !isDestroyed()) {
                mProgress.setMessage(getString(R.string.msg_waiting));
                mProgress.setCanceledOnTouchOutside(false);
                mProgress.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return super.doInBackground(voids);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Dismissed only if it is still showing and the activity is not destroyed.
            if (mProgress != null && mProgress.isShowing() && !isDestroyed())
                mProgress.dismiss();
            // On failure, OK signs in to the current member again. Cancel returns to CloudActivity
            // and closes this screen. A screen the user has left shows no dialog.
            if (!success) {
                AlertDialog.Builder dialog = HelperDialog.getSimpleDialog(TaskUIContainer.this, null, getString(R.string.msg_connect_time_out));
                dialog.setPositiveButton(getString(R.string.ok), lisReSigninCurrentVelvezaCloud);
                dialog.setNegativeButton(getString(R.string.cancel), lisBackCloudList);
                if (!isFinishing() && !isDestroyed()) dialog.show();
            } else {
                Member member = AiDataApp.getCurrentMember();
                UploadHelper.setHost((member.getSSLOnly().equalsIgnoreCase("true") ? "https://" : "http://") + HelperLogin.getHost(member));
                UploadHelper.getInstance(TaskUIContainer.this).setSid(member.getSid());
            }
        }

        DialogInterface.OnClickListener lisReSigninCurrentVelvezaCloud = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Signs in again with whichever member is current at the moment OK is pressed.
                mLogin.init_loginExistedServer(AiDataApp.getCurrentMember());
            }
        };

        DialogInterface.OnClickListener lisBackCloudList = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mThisActivity, CloudActivity.class);
                intent.putExtra("from_launcher", true);
                // CLEAR_TOP with from_launcher set returns to an existing CloudActivity and
                // removes the activities above it, and then this screen finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mThisActivity.startActivity(intent);
                TaskUIContainer.this.finish();
            }
        };
    }

}
