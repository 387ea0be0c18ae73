package com.velveza.aidata.phone.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velveza.aidata.phone.activity.login.LoginByHostIpActivity;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.nasdata.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The share "Public" of the NAS replacement reached as a user does (the NAS added by host and
 * port, signed in, the share tapped among its shared folders), and the list helpers of the job
 * tests that work in it.
 */
public final class NasShare {
    private NasShare() {
    }

    public static void waitUntil(BooleanSupplier done) throws Exception {
        // the main looper's clock moves with the wall clock, so the screens' delayed polls run
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** The next screen started (tasks answer from pool threads). */
    public static Intent next() throws Exception {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next screen started, which is of this class, opened. */
    public static <T extends Activity> T open(Class<T> type) throws Exception {
        Intent intent = next();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static ListView rows(Activity list, int id) {
        return ((PullToRefreshListView) list.findViewById(id)).getRefreshableView();
    }

    /** The row (header counted) showing name, or -1. */
    public static int row(ListView rows, String name) {
        for (int i = rows.getHeaderViewsCount(); rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof FileData && name.equals(((FileData) item).getName())) return i;
        }
        return -1;
    }

    public static void tap(ListView rows, int position) {
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    public static FileListActivity shows(FileListActivity list, String name) throws Exception {
        waitUntil(() -> row(rows(list, R.id.lsv_file_list), name) > 0);
        return list;
    }

    /** The file list's edit mode for action, the named rows checked, then Go. */
    public static void act(FileListActivity list, int action, String... names) {
        shadowOf(list).clickMenuItem(action);
        ListView rows = rows(list, R.id.lsv_file_list);
        for (String name : names) tap(rows, row(rows, name));
        list.findViewById(R.id.btn_go).performClick();
    }

    /** An app on the phone that views files of this MIME type. */
    public static ComponentName installViewer(String type) throws Exception {
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        return viewer;
    }

    /** The host and port sign-in screen, just started: signs in to 127.0.0.1:port as admin; the shared folders. */
    public static FileIndexActivity signInAsAdmin(int port) throws Exception {
        LoginByHostIpActivity login = open(LoginByHostIpActivity.class);
        ((EditText) login.findViewById(R.id.edt_host_ip)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.edt_port)).setText(String.valueOf(port));
        ((EditText) login.findViewById(R.id.edt_username)).setText("admin");
        ((EditText) login.findViewById(R.id.edt_password)).setText("secret");
        ((ToggleButton) login.findViewById(R.id.auto_toggle)).setChecked(false);
        login.findViewById(R.id.btn_sign_in).performClick();
        return open(FileIndexActivity.class);
    }

    /** From the server list's add popup, its host and port row tapped: signs in as admin and opens Public, once it shows name. */
    public static FileListActivity signInToPublic(int port, String name) throws Exception {
        FileIndexActivity index = signInAsAdmin(port);
        ListView shares = rows(index, R.id.lsv_folders);
        waitUntil(() -> row(shares, "Public") > 0);
        tap(shares, row(shares, "Public"));
        return shows(open(FileListActivity.class), name);
    }
}
