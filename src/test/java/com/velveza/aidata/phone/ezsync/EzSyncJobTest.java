/*
 * Drives the app from its launcher screen to the EzSync screen of a NasServer account, then works
 * the EzSync folder through the app's own screens. Before each test a NasServer starts on a new
 * temporary folder with Public and an EzSync folder that holds Docs/plan.txt and notes.txt, and it
 * stops after the test. The helpers poll the main looper with until, take started screens in order
 * with next and open, find rows by name, and long-press a row to pick an action. The answer helper
 * runs a screen opened for a result and hands that result back. Each test checks the rows on
 * screen and then the files under ezsync on disk.
 */
package com.velveza.aidata.phone.ezsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.activity.cloud.FileIndexActivity;
import com.velveza.aidata.phone.activity.cloud.FileListUploadActivity;
import com.velveza.aidata.phone.activity.cloud.NasShare;
import com.velveza.aidata.phone.activity.cloud.actions.CreateFolderActivity;
import com.velveza.aidata.phone.activity.cloud.actions.CreateShareLink;
import com.velveza.aidata.phone.activity.cloud.actions.RenameActivity;
import com.velveza.aidata.phone.activity.login.LoginByHostIpActivity;
import com.velveza.aidata.phone.ezsync.model.EzSyncFile;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.nasdata.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.nas.NasServer;

/**
 * J35 (../shared/JOBS.md): EzSync from the app's start against the NAS replacement on 127.0.0.1: a
 * NAS account opens the EzSync entry of its shares and works its EzSync folder through the app's
 * screens (browse, open, download, upload, new folder, rename, delete, recycle bin, share link).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AiDataApp.class)
public class EzSyncJobTest {
    /**
     * The app is the AiDataApp set in Config. shadowOf(app) reads every screen started from any
     * activity, plus the latest popup window.
     */
    private final AiDataApp app = (AiDataApp) RuntimeEnvironment.getApplication();
    private NasServer nas;
    private int port;
    /**
     * The EzSync folder inside the NAS root. Tests read and write it directly to confirm what the
     * server did, or to set up a conflict.
     */
    private File ezsync;

    @Before
    public void startNas() throws Exception {
        // A new temporary root for each test keeps uploads, renames and deletes from one test out
        // of the next.
        File folder = Files.createTempDirectory("nas").toFile();
        new File(folder, "Public").mkdirs();
        ezsync = new File(folder, "EzSync");
        new File(ezsync, "Docs").mkdirs();
        // "plan" is 4 bytes, which is the length the download test waits for.
        Files.write(new File(ezsync, "Docs/plan.txt").toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(ezsync, "notes.txt").toPath(), "EzSync notes".getBytes(StandardCharsets.UTF_8));
        nas = new NasServer(folder, "admin", "secret");
        // The port that start returns is the one typed into the login screen.
        port = nas.start(0);
    }

    @After
    public void stopNas() {
        nas.stop();
    }

    // ---------------------------------------------------------------- the app's own path

    private static void until(Callable<Boolean> done) throws Exception {
        // Each pass idles the main looper first so callbacks posted by background work run before
        // the check. 300 passes with 50 ms sleeps allow about 15 s of waiting before the test
        // fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** The next screen started (from any screen). */
    private Intent next() throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so successive calls give
        // successive starts. The array lets the lambda hand the intent out.
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private Intent next(Class<?> type) throws Exception {
        Intent next = next();
        // Fails at once when the next screen started is not of the expected class.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private <T extends Activity> T open(Class<T> type) throws Exception {
        // setup takes the screen through create, start and resume to a visible state, using the
        // very intent the app started it with.
        return Robolectric.buildActivity(type, next(type)).setup().get();
    }

    /** From the start: the NAS added by host/IP, then the EzSync row of its shared folders. */
    private EzSyncMainActivity openEzSync() throws Exception {
        // Starting from the package's launch intent follows the app's real start, and the next
        // screen expected after it is CloudActivity.
        Robolectric.buildActivity(LauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        CloudActivity list = open(CloudActivity.class);
        shadowOf(list).clickMenuItem(R.id.menu_add);
        // The add menu opens a popup, and its host/IP entry starts LoginByHostIpActivity.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rlvbtn_login_by_hostip).performClick();
        LoginByHostIpActivity login = open(LoginByHostIpActivity.class);
        ((EditText) login.findViewById(R.id.edt_host_ip)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.edt_port)).setText(String.valueOf(port));
        ((EditText) login.findViewById(R.id.edt_username)).setText("admin");
        ((EditText) login.findViewById(R.id.edt_password)).setText("secret");
        login.findViewById(R.id.btn_sign_in).performClick();

        final FileIndexActivity index = open(FileIndexActivity.class);
        final ListView shares = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                index.findViewById(R.id.lsv_folders)).getRefreshableView();
        // The share list fills asynchronously, so the loop waits until it holds more than two rows
        // before scanning them.
        until(() -> shares.getAdapter() != null && shares.getAdapter().getCount() > 2);
        // Every EzSyncFile row gets a click. open then takes the first screen started afterwards
        // as the EzSync screen.
        for (int i = 0; i < shares.getAdapter().getCount(); i++) {
            Object row = shares.getAdapter().getItem(i);
            if (row instanceof EzSyncFile) {
                shares.performItemClick(null, i, i);
            }
        }
        return shown(open(EzSyncMainActivity.class));
    }

    /** The screen once its list came (and an empty folder's note shows). */
    private static EzSyncMainActivity shown(final EzSyncMainActivity screen) throws Exception {
        // A filled list or the visible empty note both mean the folder's listing has arrived.
        until(() -> rows(screen).getCount() > 0 || screen.findViewById(R.id.txt_ezsync_empty).isShown());
        return screen;
    }

    private static ListView rows(Activity screen) {
        return screen.findViewById(R.id.lsv_ezsync_files);
    }

    /**
     * Returns -1 when no row has that name. Every adapter item is taken to be a FileData.
     */
    private static int row(Activity screen, String name) {
        ListView rows = rows(screen);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((FileData) rows.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    private static void waitRow(final Activity screen, final String name, final boolean present) throws Exception {
        // With present false this waits until the row is gone.
        until(() -> (row(screen, name) >= 0) == present);
    }

    /** Long press on a row, then the action titled action. */
    private static void act(Activity screen, String name, int action) {
        ListView rows = rows(screen);
        int i = row(screen, name);
        // Calls the long-click listener directly with a null view. The action menu it opens is
        // then the latest dialog, and its items are matched against the string resource text.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int k = 0; k < menu.getListView().getCount(); k++) {
            if (screen.getString(action).equals(menu.getListView().getAdapter().getItem(k))) {
                shadowOf(menu).clickOnItem(k);
                return;
            }
        }
        fail("no action " + screen.getString(action));
    }

    private static void press(int button) {
        // Idling first lets the dialog finish showing before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** The latest dialog once it shows a title or message containing text. */
    private static AlertDialog dialog(final String text) throws Exception {
        // String.valueOf turns a missing title or message into "null", so a dialog without one
        // does not throw while it is polled.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && (String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()).contains(text)
                || String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains(text)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private interface Use {
        void on(Activity screen) throws Exception;
    }

    /** Runs the screen a request of from opened, then hands its result back to from. */
    private static void answer(Activity from, Class<? extends Activity> type, Use use) throws Exception {
        // Consumes the request that from made. Its class is checked, and then the same intent
        // builds the answering screen.
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        final Activity screen = Robolectric.buildActivity(type, asked.intent).setup().get();
        use.on(screen);
        // The result is read only after the screen finishes, because that is when it has set its
        // code and intent.
        until(screen::isFinishing);
        // receiveResult calls from's onActivityResult with the same request intent, code and data.
        shadowOf(from).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    // ---------------------------------------------------------------- J35

    @Test
    public void j35_browseFoldersAndOpenAFile() throws Exception {
        EzSyncMainActivity ez = openEzSync();
        // The Docs folder is expected at row 0, ahead of notes.txt.
        assertEquals(0, row(ez, "Docs"));
        assertTrue(row(ez, "notes.txt") > 0);

        // Opening a folder starts another EzSyncMainActivity for it. ez stays on the root, so the
        // later click on notes.txt still works.
        rows(ez).performItemClick(null, row(ez, "Docs"), 0);
        waitRow(shown(open(EzSyncMainActivity.class)), "plan.txt", true);

        // A viewer is registered for text/plain so the intent for opening notes.txt resolves to
        // it.
        ComponentName viewer = NasShare.installViewer("text/plain");
        rows(ez).performItemClick(null, row(ez, "notes.txt"), 0);
        Intent view = next();
        assertEquals(viewer.getPackageName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.packageName);
        // The opened copy sits in the external cache folder named here, under the last path
        // segment of the view intent's data.
        File opened = new File(new File(ez.getExternalCacheDir(), "tmpDownlaodedFiles"), view.getData().getLastPathSegment());
        assertEquals("EzSync notes", new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void j35_downloadIntoTheDownloadFolderAndUploadIntoTheOpenFolder() throws Exception {
        final File storage = new File(Environment.getExternalStorageDirectory(), "NASdata");
        storage.mkdirs();
        // The storage path is set before the EzSync screen opens, so downloads go to NASdata.
        new HelperSetting(app).setStoragePath(storage.getPath());
        EzSyncMainActivity ez = openEzSync();
        act(ez, "Docs", R.string.ezsync_download);
        // File.length is 0 while the file is missing, and it reaches 4 once plan.txt has arrived
        // in full under Docs.
        until(() -> new File(storage, "Docs/plan.txt").length() == 4);
        assertEquals("plan", new String(Files.readAllBytes(new File(storage, "Docs/plan.txt").toPath()), StandardCharsets.UTF_8));

        File local = new File(storage, "photo.jpg");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        shadowOf(ez).clickMenuItem(R.id.action_ezsync_upload);
        ShadowActivity.IntentForResult pick = shadowOf(ez).getNextStartedActivityForResult();
        assertEquals(FileListUploadActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Stands in for the picker's answer with RESULT_OK, the is_upload flag and the upload_file
        // array of local paths.
        shadowOf(ez).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("is_upload", true).putExtra("upload_file", new String[]{local.getPath()}));
        waitRow(ez, "photo.jpg", true);
        // The uploaded bytes must appear in the open EzSync folder on the NAS.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(ezsync, "photo.jpg").toPath()));
    }

    @Test
    public void j35_createAFolderThenRenameIt() throws Exception {
        EzSyncMainActivity ez = openEzSync();
        shadowOf(ez).clickMenuItem(R.id.action_ezsync_new_folder);
        // The new-folder screen is opened for a result. answer types the name, presses done and
        // returns the result to ez.
        answer(ez, CreateFolderActivity.class, screen -> {
            ((EditText) screen.findViewById(R.id.edt_new_folder)).setText("Trips");
            screen.findViewById(R.id.btn_done).performClick();
        });
        waitRow(ez, "Trips", true);
        assertTrue(new File(ezsync, "Trips").isDirectory());

        act(ez, "Trips", R.string.ezsync_rename);
        answer(ez, RenameActivity.class, screen -> {
            ((EditText) screen.findViewById(R.id.edt_rename)).setText("Travel");
            screen.findViewById(R.id.btn_done).performClick();
        });
        waitRow(ez, "Travel", true);
        // A rename must leave no folder under the old name.
        assertFalse(new File(ezsync, "Trips").exists());
        assertTrue(new File(ezsync, "Travel").isDirectory());
    }

    @Test
    public void j35_deleteToTheRecycleBinRestoreBesideANewFileAndRemove() throws Exception {
        EzSyncMainActivity ez = openEzSync();
        act(ez, "notes.txt", R.string.ezsync_delete);
        // Confirms the delete dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        waitRow(ez, "notes.txt", false);
        assertFalse(new File(ezsync, "notes.txt").exists());
        // A new notes.txt is written straight to disk, so restoring the deleted one meets a name
        // conflict.
        Files.write(new File(ezsync, "notes.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));

        shadowOf(ez).clickMenuItem(R.id.action_ezsync_recycle_bin);
        // The recycle bin opens as another EzSyncMainActivity.
        EzSyncMainActivity bin = shown(open(EzSyncMainActivity.class));
        waitRow(bin, "notes.txt", true);
        act(bin, "notes.txt", R.string.ezsync_restore);
        // The conflict dialog names the file, and its positive button keeps both. The restored
        // file comes back as "notes (1).txt" with its old content.
        dialog(ez.getString(R.string.ezsync_restore_conflict, "notes.txt")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRow(bin, "notes.txt", false);
        assertEquals("EzSync notes", new String(Files.readAllBytes(new File(ezsync, "notes (1).txt").toPath()), StandardCharsets.UTF_8));

        // The root list is refreshed first because the restore happened from the bin screen.
        shadowOf(ez).clickMenuItem(R.id.action_ezsync_refresh);
        act(ez, "Docs", R.string.ezsync_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        waitRow(ez, "Docs", false);
        // The bin screen is refreshed so the newly deleted Docs shows up there.
        shadowOf(bin).clickMenuItem(R.id.action_ezsync_refresh);
        waitRow(bin, "Docs", true);
        // Removing from the bin must leave nothing of Docs on disk.
        act(bin, "Docs", R.string.ezsync_remove);
        press(DialogInterface.BUTTON_POSITIVE);
        waitRow(bin, "Docs", false);
        assertFalse(new File(ezsync, "Docs").exists());
    }

    @Test
    public void j35_shareLinkOfAFileServesIt() throws Exception {
        EzSyncMainActivity ez = openEzSync();
        act(ez, "notes.txt", R.string.ezsync_share_link);
        CreateShareLink share = open(CreateShareLink.class);
        share.findViewById(R.id.rb_eternal).performClick();
        // shareClipboard is called with a null view, and the link is copied only after the
        // expiration dialog is confirmed.
        share.shareClipboard(null);
        dialog(share.getString(R.string.EXPIRATION_DATE)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the clipboard write run before the clip is read.
        shadowOf(Looper.getMainLooper()).idle();
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // Accepts any port and any path without spaces after the local host.
        Matcher link = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/\\S+").matcher(copied);
        assertTrue(copied, link.find());
        // Fetches the link from the local server and expects notes.txt's content.
        try (InputStream in = new URL(link.group()).openStream()) {
            assertEquals("EzSync notes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
