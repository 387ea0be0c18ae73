/*
 * Drives the app under Robolectric from its launcher against local servers: a NAS over a temporary
 * tree, an FTP server, and Dropbox, Google Drive and Box servers reached through accounts saved in
 * the app's database. The tests sign in, list and open folders, go back, pull to refresh, load a
 * next page, sort, search, go to a result's location and wait for thumbnails, and saved accounts
 * then also create, rename, share, copy, move and delete. Before each test the NAS tree is built
 * and the app's static cloud helpers are cleared; extra servers are collected in servers and
 * closed after the test. Lists are PullToRefreshListViews whose adapter positions are offset by
 * one header row.
 */
package com.velveza.aidata.phone.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.velveza.aidata.phone.activity.cloud.NasShare.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.box.boxandroidlibv2.LocalBoxAccount;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dropbox.core.android.AuthActivity;
import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.CloudBaseActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.activity.cloud.actions.CreateFolderActivity;
import com.velveza.aidata.phone.activity.cloud.actions.CreateShareLink;
import com.velveza.aidata.phone.activity.cloud.actions.RenameActivity;
import com.velveza.aidata.phone.activity.login.LoginByFTPActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.GoogleSignInStandIn;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.aidata.phone.utility.helper.HelperDropboxClient;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.aidata.phone.utility.helper.HelperTimer;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.library.login.User;
import com.velveza.nasdata.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.dropbox.DropboxServer;
import stubs.ftp.FtpServerMain;
import stubs.googledrive.DriveServer;
import stubs.nas.NasServer;

/**
 * Jobs J14-J16 and J26 (../shared/JOBS.md) from the app's start: a NAS on stubs/nas lists its
 * shared folders, opens one and its subfolders, goes back, refreshes, loads more, sorts, searches
 * and shows thumbnails; an FTP account on stubs/ftp, and saved Dropbox, Google Drive and Box
 * accounts on their replacements, browse, sort and search. Saved accounts of these four types run
 * J17-J20 and J24 (create a folder, rename, a share link to the clipboard, copy and move through
 * the destination screen, delete) from their file list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AiDataApp.class)
public class FileScreensJobTest {
    /**
     * Gives each test a fresh tree that is deleted afterwards, shared by the NAS and by any
     * saved-account server the test starts.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AiDataApp app = (AiDataApp) RuntimeEnvironment.getApplication();
    /**
     * The NAS root: each folder directly under it is a share, so the NAS shows Music and Public.
     */
    private File root;
    private NasServer nas;
    private int port;

    @Before
    public void startNas() throws Exception {
        root = tmp.newFolder("nas");
        // One mkdirs call creates Public, docs and sub.
        new File(root, "Public/docs/sub").mkdirs();
        new File(root, "Music").mkdirs();
        new File(root, "Public/many").mkdirs();
        // Makes f000.txt to f104.txt; %03d pads the number, so name order is number order. 105
        // files are more than the first page of 100 that j15 sees.
        for (int i = 0; i < 105; i++) {
            Files.write(new File(root, String.format("Public/many/f%03d.txt", i)).toPath(), new byte[1]);
        }
        // b2 and b10 tell a character-by-character order (b10 first) from a numeric one (b2
        // first); the NAS and FTP tests expect different orders.
        for (String name : new String[] {"a.txt", "b2.txt", "b10.txt"}) {
            Files.write(new File(root, "Public/docs/" + name).toPath(), name.getBytes());
        }
        nas = new NasServer(root, "admin", "secret");
        port = nas.start(0);
    }

    /** The app keeps its cloud helpers in static fields; each test is a new run of the app, without them. */
    @Before
    public void forgetCloudHelpers() throws Exception {
        // Sets the static fields to null through reflection; the null target is allowed because
        // the fields are static.
        for (String helper : new String[] {"dropboxApi", "googleDriveApi"}) {
            Field field = CloudBaseActivity.class.getDeclaredField(helper);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Also clears the Drive and Box helpers' own state, so no account from an earlier test is
        // reused.
        HelperGoogleDrive.clear();
        HelperBoxNet.mClient = null;
    }

    @After
    public void stopNas() {
        // Stops the NAS even in tests that stopped it themselves during the run.
        nas.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Tries at most 300 rounds; each moves the main looper's clock on 100 ms and sleeps 50 ms
        // of real time, so looper work and background threads both make progress. After that the
        // test fails.
        for (int i = 0; i < 300; i++) {
            // The main looper's clock moves on too: the search status is polled each second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private Intent next(Class<?> type) throws Exception {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it took from the application's queue of
        // started activities.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private <T extends Activity> T open(Class<T> type) throws Exception {
        // visible() attaches the window, so rows get laid out and getChildAt in tap and j26 finds
        // them.
        return Robolectric.buildActivity(type, next(type)).setup().visible().get();
    }

    /** The app's start: the server list. */
    private CloudActivity start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the launcher, which starts the server list that open takes next.
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        return open(CloudActivity.class);
    }

    private void add(CloudActivity list, int row) {
        shadowOf(list).clickMenuItem(R.id.menu_add);
        // The add menu shows a popup window; row picks the kind of account to add.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(row).performClick();
    }

    /** From the start: add a NAS by host and port, sign in; its shared folders. */
    private FileIndexActivity signIn() throws Exception {
        add(start(), R.id.rlvbtn_login_by_hostip);
        // NasShare signs in as admin at this port and returns the shared-folders screen.
        return NasShare.signInAsAdmin(port);
    }

    private static ListView rows(Activity screen, int list) {
        // The pull-to-refresh view wraps a plain ListView; adapters and positions belong to that
        // inner view.
        return ((PullToRefreshListView) screen.findViewById(list)).getRefreshableView();
    }

    /** The names a list shows (the pull-to-refresh header and footer left out). */
    private static List<String> shown(Activity screen, int list) {
        ListAdapter adapter = rows(screen, list).getAdapter();
        List<String> names = new ArrayList<>();
        // Skips the first and last adapter positions; for a count of 5, only positions 1 to 3 are
        // names. A null adapter gives an empty list.
        for (int i = 1; adapter != null && i < adapter.getCount() - 1; i++) {
            names.add(((FileData) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** The names a list shows, once it shows some. */
    private static List<String> names(Activity screen, int list) throws Exception {
        // Waits because lists load on other threads; an empty list would end an early check too
        // soon.
        waitFor(() -> !shown(screen, list).isEmpty());
        return shown(screen, list);
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pull(Activity screen, int list) {
        PullToRefreshListView view = screen.findViewById(list);
        // Every event uses one timestamp, so the gesture's timing does not depend on the test's
        // speed.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Goes down at y 10, then moves from 40 to 1000 in 17 steps of 60 px, and lets go at 1000:
        // a long drag from the top of the list.
        for (int y = 40; y <= 1000; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
    }

    private static void tap(Activity screen, int list, String name) throws Exception {
        // Adds 1 for the header row: the first name sits at adapter position 1. A missing name
        // gives -1 + 1 = 0, the header.
        int position = names(screen, list).indexOf(name) + 1;
        ListView rows = rows(screen, list);
        // Child views are counted from the first visible row, so the row's child index is its
        // position minus that row's position.
        rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, 0);
    }

    private FileListActivity openShare(String share) throws Exception {
        FileIndexActivity index = signIn();
        tap(index, R.id.lsv_folders, share);
        return open(FileListActivity.class);
    }

    /** Searches the folder; back then shows the whole folder again. */
    private static void searchThenBack(FileListActivity folder, String keyword, List<String> found) throws Exception {
        // Keeps the names shown before searching, so going back can be checked against them.
        List<String> all = shown(folder, R.id.lsv_file_list);
        shadowOf(folder).clickMenuItem(R.id.search_current);
        // Submits the query straight to the screen's search listener, as the search view does when
        // the user submits.
        folder.onQueryTextSubmit(keyword);
        waitFor(() -> shown(folder, R.id.lsv_file_list).equals(found));
        // In search mode back brings the folder back instead of closing the screen.
        folder.findViewById(R.id.btn_back).performClick();
        assertFalse(folder.isFinishing());
        // containsAll checks that every name comes back, whatever order the list shows them in.
        waitFor(() -> shown(folder, R.id.lsv_file_list).containsAll(all));
    }

    @Test
    public void j14_listsTheSharedFoldersAndOpensOne() throws Exception {
        FileIndexActivity index = signIn();
        // The NAS root's folders, in name order, are the shared folders.
        assertEquals(List.of("Music", "Public"), names(index, R.id.lsv_folders));
        tap(index, R.id.lsv_folders, "Public");
        FileListActivity share = open(FileListActivity.class);
        // Public's top level holds only the folders docs and many.
        assertEquals(List.of("docs", "many"), names(share, R.id.lsv_file_list));
    }

    @Test
    public void j15_opensASubfolderGoesBackRefreshesAndSorts() throws Exception {
        FileListActivity share = openShare("Public");
        tap(share, R.id.lsv_file_list, "docs");
        FileListActivity docs = open(FileListActivity.class);
        // On the NAS, folders come before files, and files are in character order, so b10.txt
        // comes before b2.txt.
        assertEquals(List.of("sub", "a.txt", "b10.txt", "b2.txt"), names(docs, R.id.lsv_file_list));

        tap(docs, R.id.lsv_file_list, "sub");
        FileListActivity sub = open(FileListActivity.class);
        sub.findViewById(R.id.btn_back).performClick();
        // Back on a subfolder's list closes that screen.
        assertTrue(sub.isFinishing());

        // c.txt is added on disk after docs was listed, so only a refresh can show it.
        Files.write(new File(root, "Public/docs/c.txt").toPath(), "c".getBytes());
        pull(docs, R.id.lsv_file_list);
        waitFor(() -> shown(docs, R.id.lsv_file_list).contains("c.txt"));

        shadowOf(docs).clickMenuItem(R.id.sort_name_za);
        // Z to A keeps the folder first and reverses the order of the files.
        waitFor(() -> shown(docs, R.id.lsv_file_list).equals(List.of("sub", "c.txt", "b2.txt", "b10.txt", "a.txt")));
    }

    @Test
    public void j15_loadsTheNextPageAtTheEndOfALongFolder() throws Exception {
        FileListActivity share = openShare("Public");
        tap(share, R.id.lsv_file_list, "many");
        FileListActivity many = open(FileListActivity.class);
        // A long folder first shows one page of 100 rows.
        assertEquals(100, names(many, R.id.lsv_file_list).size());
        ListView rows = rows(many, R.id.lsv_file_list);
        // Selects near the end; the wait below makes sure the last row is visible before the
        // scroll stops.
        rows.setSelection(rows.getCount() - 2);
        waitFor(() -> rows.getLastVisiblePosition() == rows.getCount() - 1);
        // Calls the list's scroll listener directly with the idle state, as the end of a real
        // fling would, which loads the next page.
        many.scrollListener.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page adds the remaining 5 files.
        waitFor(() -> shown(many, R.id.lsv_file_list).size() == 105);
    }

    @Test
    public void j16_searchesTheFolderAndTheNasAndGoesToAResultsLocation() throws Exception {
        FileIndexActivity index = signIn();
        tap(index, R.id.lsv_folders, "Public");
        FileListActivity share = open(FileListActivity.class);
        tap(share, R.id.lsv_file_list, "docs");
        FileListActivity docs = open(FileListActivity.class);
        names(docs, R.id.lsv_file_list);
        // The search matches names that contain "b": sub, b10.txt and b2.txt do, a.txt does not.
        searchThenBack(docs, "b", List.of("sub", "b10.txt", "b2.txt"));

        // A search from the shared-folders screen covers the whole NAS and opens its results in a
        // new list.
        index.onQueryTextSubmit("a.txt");
        FileListActivity found = open(FileListActivity.class);
        waitFor(() -> shown(found, R.id.lsv_file_list).equals(List.of("a.txt")));
        shadowOf(found).clickMenuItem(R.id.action_location);
        tap(found, R.id.lsv_file_list, "a.txt");
        // The location action in edit mode, with the result chosen, makes Go open the folder that
        // holds the result.
        found.findViewById(R.id.btn_go).performClick();
        FileListActivity place = open(FileListActivity.class);
        // a.txt lies in docs, so that folder's whole content is shown.
        assertEquals(List.of("sub", "a.txt", "b10.txt", "b2.txt"), names(place, R.id.lsv_file_list));

        // a result in the recycle bin: where it lies, it is offered for restoring, not for packing or unpacking
        new File(root, "Public/#Recycle").mkdirs();
        Files.write(new File(root, "Public/#Recycle/old.zip").toPath(), new byte[1]);
        // A search of the whole NAS from the share, then the result's location, which is the bin.
        FileListActivity bin = location(share, R.id.search_all, "old.zip");
        ListView rows = rows(bin, R.id.lsv_file_list);
        // Long-presses the result's row, at its adapter position (list index + 1).
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, names(bin, R.id.lsv_file_list).indexOf("old.zip") + 1, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first child is a ListView whose items are the menu ids of the offered
        // actions.
        ListAdapter actions = ((ListView) ((ViewGroup) shadowOf(menu).getView()).getChildAt(0)).getAdapter();
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < actions.getCount(); i++) offered.add(actions.getItem(i));
        assertTrue(offered.contains(R.id.action_recycle_restore));
        // Neither compressing nor extracting is offered for a file in the bin.
        assertFalse(offered.contains(R.id.action_compress) || offered.contains(R.id.action_decompress));
        menu.dismiss();

        // a search the NAS does not answer: the wait ends with the question to retry
        nas.stop();
        // The search starts after the server has stopped, so no answer will come.
        shadowOf(place).clickMenuItem(R.id.search_all);
        place.onQueryTextSubmit("a");
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Reads the screen's progress dialog through reflection: it must be closed once retrying
        // is declined.
        Field wait = CloudBaseActivity.class.getDeclaredField("mDialog");
        wait.setAccessible(true);
        assertFalse(((ProgressDialog) wait.get(place)).isShowing());
    }

    /** An EzSync row of FileListAdapter used again after edit mode: no check box, and its taps go to the list. */
    @Test
    public void j35_aRowOutOfEditModeHasNoCheckBox() {
        // The row is built with an EZSYNC adapter in edit mode and is then reused as the
        // convertView after edit mode ends.
        FileData folder = new FileData();
        folder.setName("docs");
        FileListAdapter adapter = new FileListAdapter(Robolectric.setupActivity(Activity.class),
                new ArrayList<>(List.of(folder)), EnumMember.Type.EZSYNC);
        adapter.setEditMode(true);
        View row = adapter.getView(0, null, null);
        adapter.setEditMode(false);
        // The reused row hides its check box, and its content part has no click listener, so taps
        // go to the list.
        assertEquals(View.GONE, adapter.getView(0, row, null).findViewById(R.id.chk_selected).getVisibility());
        assertFalse(row.findViewById(R.id.layout_content).hasOnClickListeners());
    }

    @Test
    public void j16_aWholeNasSearchTheNasRefusesOffersToTryAgain() throws Exception {
        FileIndexActivity index = signIn();
        names(index, R.id.lsv_folders);
        // Logs the session out on the server with the app's current sid, so the next request is
        // refused.
        new URL("http://127.0.0.1:" + port + "/portal/apis/login.cgi?act=logout&sid=" + User.getSid()).openStream().close();
        index.onQueryTextSubmit("a.txt");
        open(FileListActivity.class);
        // A refused search ends in the same connect-timeout message, shown in an alert.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && app.getString(R.string.msg_connect_time_out)
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    @Test
    public void j26_aNasFolderShowsThumbnailsOfItsPhotos() throws Exception {
        // Writes a 64×48 JPEG into Public, so the share has one photo.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Public/p.jpg"));
        FileListActivity share = openShare("Public");
        ListView rows = rows(share, R.id.lsv_file_list);
        int position = names(share, R.id.lsv_file_list).indexOf("p.jpg") + 1;
        ImageView icon = rows.getChildAt(position - rows.getFirstVisiblePosition()).findViewById(R.id.img_kind);
        // The icon becomes a BitmapDrawable once the thumbnail has loaded.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void j15_j16_anFtpAccountBrowsesSortsAndSearches() throws Exception {
        // The FTP server's root is Public, so the account's top level lists docs and many.
        FtpServerMain ftp = new FtpServerMain(0, new File(root, "Public"), "Tester", "secret", false).start();
        // The finally block stops the FTP server even when an assertion fails.
        try {
            CloudActivity list = start();
            add(list, R.id.rlvbtn_login_by_ftp);
            LoginByFTPActivity login = open(LoginByFTPActivity.class);
            ((EditText) login.findViewById(R.id.edt_add_cloud_ftp_host)).setText("127.0.0.1");
            ((EditText) login.findViewById(R.id.edt_add_cloud_ftp_port)).setText(String.valueOf(ftp.getPort()));
            ((EditText) login.findViewById(R.id.edt_add_cloud_ftp_username)).setText("Tester");
            ((EditText) login.findViewById(R.id.edt_add_cloud_ftp_password)).setText("secret");
            login.findViewById(R.id.btn_sign_in).performClick();
            waitFor(login::isFinishing);

            // Back on the server list, which lists the new account when it resumes.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
            ListView accounts = list.findViewById(R.id.lsv_cloud_list);
            // Builds the first account's row from the adapter and clicks its layout, which opens
            // that account.
            accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.server_layout).performClick();
            FileListActivity top = open(FileListActivity.class);
            assertEquals(List.of("docs", "many"), names(top, R.id.lsv_file_list));
            tap(top, R.id.lsv_file_list, "docs");
            FileListActivity docs = open(FileListActivity.class);
            // On FTP, files come in numeric order, b2.txt before b10.txt, which differs from the
            // NAS.
            assertEquals(List.of("sub", "a.txt", "b2.txt", "b10.txt"), names(docs, R.id.lsv_file_list));
            shadowOf(docs).clickMenuItem(R.id.sort_name_za);
            // On FTP the sorted list is checked right after the click, with no wait.
            assertEquals(List.of("sub", "b10.txt", "b2.txt", "a.txt"), shown(docs, R.id.lsv_file_list));
            searchThenBack(docs, "b", List.of("sub", "b2.txt", "b10.txt"));
            docs.findViewById(R.id.btn_back).performClick();
            // Back on a folder that is not in search mode closes its screen.
            assertTrue(docs.isFinishing());
        } finally {
            ftp.stop();
        }
    }

    /** A saved account of a cloud type holding docs/b2.txt, a.txt and c.txt, from the start: its top list. */
    private FileListActivity openSaved(Member member, File top) throws Exception {
        // Makes the account's content on disk before it is listed.
        new File(top, "docs").mkdirs();
        Files.write(new File(top, "docs/b2.txt").toPath(), "b".getBytes());
        Files.write(new File(top, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(top, "c.txt").toPath(), "c".getBytes());
        // Saves the account before the app starts, so the server list shows it as row 0.
        new DBMember(app).add(member);
        ListView accounts = start().findViewById(R.id.lsv_cloud_list);
        accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.server_layout).performClick();
        FileListActivity list = open(FileListActivity.class);
        // The top list holds the folder and then the files in name order.
        assertEquals(List.of("docs", "a.txt", "c.txt"), names(list, R.id.lsv_file_list));
        return list;
    }

    /** The top list: a folder and back, sort, search. */
    private FileListActivity browse(FileListActivity list) throws Exception {
        tap(list, R.id.lsv_file_list, "docs");
        FileListActivity docs = open(FileListActivity.class);
        // docs holds only b2.txt.
        assertEquals(List.of("b2.txt"), names(docs, R.id.lsv_file_list));
        docs.findViewById(R.id.btn_back).performClick();
        assertTrue(docs.isFinishing());
        shadowOf(list).clickMenuItem(R.id.sort_name_za);
        // Z to A keeps the folder first and reverses the files.
        assertEquals(List.of("docs", "c.txt", "a.txt"), shown(list, R.id.lsv_file_list));
        // The search keeps docs and c.txt, the names that contain "c".
        searchThenBack(list, "c", List.of("docs", "c.txt"));
        return list;
    }

    /**
     * Stop actions for the servers a test started, run in stopServers.
     */
    private final List<AutoCloseable> servers = new ArrayList<>();

    @After
    public void stopServers() throws Exception {
        for (AutoCloseable server : servers) server.close();
    }

    private Member dropbox(File top) throws Exception {
        // A local Dropbox server over the folder, accepting the token "tok".
        DropboxServer server = DropboxServer.start(0, top, "tok");
        servers.add(server::stop);
        AuthActivity.result = null; // a sign-in of an earlier test in this JVM
        // Points the app's Dropbox client at the local server.
        HelperDropboxClient.setServer(app, server.getBaseUrl());
        // Stores the token where the app reads it, the same token the member's account names.
        app.getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit().putString("ACCESS_TOKEN", "tok").commit();
        Member member = new Member(EnumMember.Type.Dropbox);
        member.setAcct("tok");
        return member;
    }

    private Member googleDrive(File top) throws Exception {
        // A local Drive server over the folder, accepting the token "drive-token".
        DriveServer server = DriveServer.start(0, top.toPath(), "drive-token");
        servers.add(server::stop);
        // The app's setting for the Drive root URL points at the local server.
        new HelperSetting(app).setGoogleDriveRootUrl(server.rootUrl());
        // Registers the token for the account name used below, so the sign-in succeeds without a
        // prompt.
        GoogleSignInStandIn.setToken(app, "me@example.com", "drive-token");
        Member member = new Member(EnumMember.Type.GoogleDrive);
        member.setAcct("me@example.com");
        return member;
    }

    private Member box(File top) throws Exception {
        // The system property sets the folder the local Box account serves.
        System.setProperty(LocalBoxAccount.ROOT_PROPERTY, top.getPath());
        // Issues an access and a refresh token, stored in the member's sid and pw.
        BoxAndroidOAuthData oauth = LocalBoxAccount.get(app).issueTokens();
        Member member = new Member(EnumMember.Type.BoxNet);
        member.setSid(oauth.getAccessToken());
        member.setPw(oauth.getRefreshToken());
        return member;
    }

    private Member ftp(File top) throws Exception {
        // The FTP server serves the folder to the account Tester.
        FtpServerMain server = new FtpServerMain(0, top, "Tester", "secret", false).start();
        servers.add(server::stop);
        Member member = new Member(EnumMember.Type.FTP);
        member.setHost("127.0.0.1");
        // The member holds the server's port as a string, as setPort takes it.
        member.setPort(String.valueOf(server.getPort()));
        member.setAcct("Tester");
        member.setPw("secret");
        return member;
    }

    /** A screen the list started for a result, opened; its answer handed back once it finishes. */
    private <T extends Activity> T openFor(FileListActivity list, Class<T> type, Consumer<T> use) throws Exception {
        // The screen comes from the application's queue, and its request from the list's own queue
        // of requests made for a result.
        T screen = open(type);
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        use.accept(screen);
        // Waits until the screen has finished, so its result is final before it goes back to the
        // list.
        waitFor(screen::isFinishing);
        shadowOf(list).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Waits for the reload that the result causes, so the next step sees the updated list.
        settle();
        return screen;
    }

    /** Waits until the list's reloads (pool tasks) have ended, their answers shown, and none started after. */
    private static void settle() throws Exception {
        // AsyncTask's shared pool, which the list's reloads run on.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Repeats until no task is active after idling, since posting a task's results can start
        // another task.
        do {
            waitFor(() -> pool.getActiveCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (pool.getActiveCount() > 0);
    }

    /** Copies or moves name into the folder chosen in the destination screen. */
    private void copyOrMove(FileListActivity list, int action, String name, String folder) throws Exception {
        settle(); // an FTP chooser lists on the connection the list's reload uses
        act(list, action, name);
        openFor(list, FileActionActivity.class, chooser -> {
            ListView folders = chooser.findViewById(R.id.lsv_folders);
            try {
                // Lists two folders: docs and the other one, new.
                waitFor(() -> folders.getAdapter().getCount() == 2);
                FileData target = (FileData) folders.getAdapter().getItem(0);
                // Picks the row whose name is the wanted folder: row 0 if it matches, otherwise
                // row 1.
                folders.performItemClick(null, target.getName().equals(folder) ? 0 : 1, 0);
                settle(); // the folder's listing, on the same connection as the copy
            } catch (Exception e) {
                // Wraps the checked exception, since Consumer.accept cannot throw one.
                throw new AssertionError(e);
            }
            // Go runs the copy or the move, which finishes the chooser.
            chooser.findViewById(R.id.btn_go).performClick();
        });
    }

    /** Then, in the same top list: create a folder, rename, share a link, copy, move and delete. */
    private void actOn(FileListActivity list, File top) throws Exception {
        shadowOf(list).clickMenuItem(R.id.action_create_folder);
        openFor(list, CreateFolderActivity.class, create -> {
            ((EditText) create.findViewById(R.id.edt_new_folder)).setText("new");
            create.findViewById(R.id.btn_done).performClick();
        });
        // The new folder has to be shown before the next action, since later steps depend on the
        // updated list.
        waitFor(() -> shown(list, R.id.lsv_file_list).contains("new"));
        act(list, R.id.action_rename, "a.txt");
        openFor(list, RenameActivity.class, rename -> {
            ((EditText) rename.findViewById(R.id.edt_rename)).setText("z.txt");
            rename.findViewById(R.id.btn_done).performClick();
        });
        waitFor(() -> shown(list, R.id.lsv_file_list).contains("z.txt"));
        act(list, R.id.action_mail, "c.txt");
        // Copies the link to the clipboard; the wait below covers the time the link takes to
        // arrive.
        open(CreateShareLink.class).findViewById(R.id.btn_share_clipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(clipboard::hasPrimaryClip);
        // the type's link (each type's task tests fetch theirs)
        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim();
        assertTrue(text, text.substring(text.lastIndexOf('\n') + 1).matches("[a-z-]+://\\S+"));
        copyOrMove(list, R.id.action_copy, "c.txt", "docs");
        // Moves z.txt into new, so it must leave the top list.
        copyOrMove(list, R.id.action_move, "z.txt", "new");
        waitFor(() -> !shown(list, R.id.lsv_file_list).contains("z.txt"));
        act(list, R.id.action_remove, "c.txt");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete only the folders docs and new are left.
        waitFor(() -> shown(list, R.id.lsv_file_list).size() == 2);
        // Sorted, because the list's order is not what this check is about.
        assertEquals(List.of("docs", "new"), shown(list, R.id.lsv_file_list).stream().sorted().collect(Collectors.toList()));

        assertEquals("b", new String(Files.readAllBytes(new File(top, "docs/b2.txt").toPath())));
        assertEquals("c", new String(Files.readAllBytes(new File(top, "docs/c.txt").toPath())));
        assertEquals("a", new String(Files.readAllBytes(new File(top, "new/z.txt").toPath())));
        // Names starting with "." are left out, so only the account's visible files are compared.
        assertEquals(List.of("docs", "new"), Stream.of(top.list()).filter(name -> !name.startsWith(".")).sorted().collect(Collectors.toList()));
    }

    @Test
    public void j15_to_j20_aDropboxAccount() throws Exception {
        File top = tmp.newFolder("dropbox");
        // Browsing first, then acting, in one chain on the same top list.
        actOn(browse(openSaved(dropbox(top), top)), top);
    }

    @Test
    public void j15_to_j20_aGoogleDriveAccount() throws Exception {
        File top = tmp.newFolder("drive");
        actOn(browse(openSaved(googleDrive(top), top)), top);
    }

    @Test
    public void j15_to_j20_aBoxAccount() throws Exception {
        File top = tmp.newFolder("box");
        // Box follows the same steps as the other two saved accounts.
        actOn(browse(openSaved(box(top), top)), top);
    }

    @Test
    public void j15_j16_j26_dropboxRowsShowTheAppsDateAndKindsByTheLastDot() throws Exception {
        File top = tmp.newFolder("dropbox");
        FileListActivity list = openSaved(dropbox(top), top);
        File photo = new File(top, "docs/beach.day.jpg");
        Files.write(photo.toPath(), new byte[1]);
        // Sets the file's modified time on disk, which the row must show in the app's date format.
        photo.setLastModified(1797419940000L);
        tap(list, R.id.lsv_file_list, "docs");
        FileListActivity docs = open(FileListActivity.class);
        // Checks the row for beach.day.jpg: its kind comes from the last dot (jpg, an image) and
        // its time from HelperTimer.
        Runnable shown = () -> {
            ListView rows = rows(docs, R.id.lsv_file_list);
            FileData row = (FileData) rows.getAdapter().getItem(shown(docs, R.id.lsv_file_list).indexOf("beach.day.jpg") + 1);
            assertEquals(EnumFile.Kind.Image, row.getKind());
            assertEquals(HelperTimer.parseToAppFormat(1797419940000L), row.getModifyTime());
        };
        // Waits for both files before the row checks.
        assertEquals(List.of("b2.txt", "beach.day.jpg"), names(docs, R.id.lsv_file_list));
        shown.run();
        shadowOf(docs).clickMenuItem(R.id.search_current);
        docs.onQueryTextSubmit("beach");
        waitFor(() -> shown(docs, R.id.lsv_file_list).equals(List.of("beach.day.jpg")));
        // A search result row carries the same kind and date as the folder row.
        shown.run();
    }

    /** A search (search_current or search_all) in the list for name, then "go to location" on its result: the screen it opens. */
    private FileListActivity location(FileListActivity list, int search, String name) throws Exception {
        shadowOf(list).clickMenuItem(search);
        list.onQueryTextSubmit(name);
        // Waits until the search shows exactly this one name.
        waitFor(() -> shown(list, R.id.lsv_file_list).equals(List.of(name)));
        // The location action opens the folder that holds the result.
        act(list, R.id.action_location, name);
        return open(FileListActivity.class);
    }

    @Test
    public void j16_aBoxResultsLocationIsItsFolder() throws Exception {
        File top = tmp.newFolder("box");
        // b2.txt lies in docs, so the location is docs.
        FileListActivity place = location(openSaved(box(top), top), R.id.search_current, "b2.txt");
        assertEquals(List.of("b2.txt"), names(place, R.id.lsv_file_list));
    }

    @Test
    public void j16_aGoogleDriveResultsLocationIsItsFolder() throws Exception {
        File top = tmp.newFolder("drive");
        FileListActivity drive = openSaved(googleDrive(top), top);
        tap(drive, R.id.lsv_file_list, "docs");
        FileListActivity place = location(open(FileListActivity.class), R.id.search_current, "b2.txt");
        assertEquals(List.of("b2.txt"), names(place, R.id.lsv_file_list));

        // A deeper folder made after the first search, so a whole-account search must find it.
        new File(top, "docs/reports").mkdirs();
        Files.write(new File(top, "docs/reports/q2-summary.txt").toPath(), "q".getBytes());
        FileListActivity reports = location(drive, R.id.search_all, "q2-summary.txt");
        assertEquals(List.of("q2-summary.txt"), names(reports, R.id.lsv_file_list));
        // The header shows the folder's own name, reports.
        assertEquals("reports", ((TextView) reports.findViewById(R.id.txt_header_title)).getText().toString());
        // c.txt lies at the top, so its location lists the top folder's content.
        assertEquals(List.of("docs", "a.txt", "c.txt"), names(location(drive, R.id.search_all, "c.txt"), R.id.lsv_file_list));
    }

    @Test
    public void j17_to_j20_anFtpAccount() throws Exception {
        File top = tmp.newFolder("ftp");
        // FTP's browsing and searching are covered in an earlier test, so this one only runs the
        // actions.
        actOn(openSaved(ftp(top), top), top);
    }
}
