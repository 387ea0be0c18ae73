package com.velveza.aidata.phone.task;

import static com.velveza.task.TransferFixture.ftpAccount;
import static com.velveza.task.TransferFixture.googleDrive;
import static com.velveza.task.TransferFixture.resetSingletons;
import static com.velveza.task.TransferFixture.waitFor;
import static com.velveza.task.TransferFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.activity.cloud.FileIndexActivity;
import com.velveza.aidata.phone.activity.cloud.FileListActivity;
import com.velveza.aidata.phone.activity.cloud.FileListUploadActivity;
import com.velveza.aidata.phone.activity.cloud.actions.UploadActivity;
import com.velveza.aidata.phone.activity.local.LocalFiles;
import com.velveza.aidata.phone.activity.login.LoginByHostIpActivity;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.nasdata.R;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.localhelper.LocalFilesItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.ftp.FtpServerMain;
import stubs.googledrive.DriveServer;
import stubs.nas.NasServer;

/**
 * J27 and J28 for the NAS from the app's start: files chosen in the file list go through the queue
 * into the chosen local folder and back into the NAS folder, and the task screen shows each task done;
 * J27 for a saved Google Drive account on stubs/googledrive too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AiDataApp.class)
public class TransfersJobTest {
    /**
     * A fresh temporary folder per test holds the NAS share and any Drive or FTP root, and is
     * deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The Robolectric application, whose shadow records the started activities, popup windows and
     * granted permissions that the helpers below read.
     */
    private final AiDataApp app = (AiDataApp) RuntimeEnvironment.getApplication();
    private NasServer nas;
    private DriveServer drive;
    /**
     * The folder nas/Public under the temporary root; the NAS stub serves its parent folder, so
     * Public is listed as a share.
     */
    private File share;
    /**
     * Robolectric's external storage folder: downloads are expected in its NASdata folder, and
     * uploads are picked from its outbox folder.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void start() throws Exception {
        // The reset comes before the share and the server are made, so nothing left from an
        // earlier test sees the new setup. The NAS stub is only built here; openShare starts it.
        resetSingletons();
        share = new File(folder.getRoot(), "nas/Public");
        share.mkdirs();
        nas = new NasServer(share.getParentFile(), "admin", "secret");
        // Granting storage read and write here lets the app's permission checks pass without a
        // permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() throws Exception {
        resetSingletons();
        // The Drive stub is started only by the Drive test, so it is null in the others and is
        // stopped only when set.
        nas.stop();
        if (drive != null) drive.stop();
    }

    /**
     * Polls until the app has started another activity and asserts it is of the expected class,
     * then builds that activity with the same intent and runs it through setup.
     * getNextStartedActivity removes the intent it returns, so each call takes the next screen in
     * start order; a screen started earlier and never opened would be returned here and fail the
     * class check.
     */
    private <T extends Activity> T open(Class<T> type) throws Exception {
        // A one-element array, because the lambda must store the intent it polled and may not
        // assign a local variable.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Runs the screen that from asked for, with use, and hands its result back to from. */
    private static Activity answer(Activity from, Class<? extends Activity> type, Use use) throws Exception {
        // Takes the next intent from started for a result and checks its class. The screen's
        // result code and intent are read only after it is finishing, so use must lead the screen
        // to finish; receiveResult then delivers them to from's onActivityResult. Because use may
        // call answer again, chains of screens unwind from the innermost one outward.
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, asked.intent).setup().get();
        use.on(screen);
        waitFor(screen::isFinishing);
        shadowOf(from).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    /**
     * A Runnable that may throw, so that nested answer calls can be written as lambdas.
     */
    private interface Use {
        void on(Activity screen) throws Exception;
    }

    /**
     * Position of the first row showing name: cloud lists hold FileData and the local chooser
     * holds LocalFilesItem, and any other item counts as having no name. A missing name throws
     * AssertionError, so the test fails with the row it looked for.
     */
    private static int row(ListAdapter rows, String name) {
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            String shown = item instanceof FileData ? ((FileData) item).getName()
                    : item instanceof LocalFilesItem ? ((LocalFilesItem) item).getName() : null;
            if (name.equals(shown)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /** From the start: the NAS added by host/IP, then its share Public. */
    private FileListActivity openShare() throws Exception {
        // The package's launch intent builds the launcher as if the app icon were tapped; the
        // launcher then starts CloudActivity, which open picks up.
        Robolectric.buildActivity(LauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        CloudActivity list = open(CloudActivity.class);
        // The add item of the menu shows a popup; its host/IP button starts the sign-in screen.
        shadowOf(list).clickMenuItem(R.id.menu_add);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rlvbtn_login_by_hostip).performClick();
        // The port field gets the value nas.start(0) returns: port 0 lets the system pick a free
        // port, and the stub reports the one it bound.
        LoginByHostIpActivity login = open(LoginByHostIpActivity.class);
        ((EditText) login.findViewById(R.id.edt_host_ip)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.edt_port)).setText(String.valueOf(nas.start(0)));
        ((EditText) login.findViewById(R.id.edt_username)).setText("admin");
        ((EditText) login.findViewById(R.id.edt_password)).setText("secret");
        login.findViewById(R.id.btn_sign_in).performClick();
        FileIndexActivity index = open(FileIndexActivity.class);
        ListView shares = ((PullToRefreshListView) index.findViewById(R.id.lsv_folders)).getRefreshableView();
        // The share is clicked only once the listing has put more than one row into the adapter.
        waitFor(() -> shares.getAdapter() != null && shares.getAdapter().getCount() > 1);
        shares.performItemClick(null, row(shares.getAdapter(), "Public"), 0);
        FileListActivity files = open(FileListActivity.class);
        // Each poll below sleeps 300 ms and passes only when it sees the same adapter object as
        // the poll before and that adapter holds more than one row. Example: the first poll stores
        // adapter A and fails; if the second poll, 300 ms later, still finds A with rows, the wait
        // ends, while a new adapter B from the second listing starts the count again.
        ListView rows = files(files);
        // Listed once the list has kept the same adapter for a while (the screen lists twice).
        final ListAdapter[] seen = new ListAdapter[1];
        waitFor(() -> {
            ListAdapter now = rows.getAdapter();
            boolean settled = now != null && now == seen[0] && now.getCount() > 1;
            seen[0] = now;
            Thread.sleep(300);
            return settled;
        });
        // Screens started for a result during sign-in and listing are discarded, so the helpers
        // that follow see only what their own actions start.
        return drained(files);
    }

    /** The list, without the screens it started for a result on the way here. */
    private static FileListActivity drained(FileListActivity files) {
        // Each call removes one intent from the shadow's queue of screens started for a result;
        // the loop ends when the queue is empty.
        while (shadowOf(files).getNextStartedActivityForResult() != null) {
            // Screens started on the way here.
        }
        return files;
    }

    /**
     * The ListView inside the pull-to-refresh wrapper, which holds the file rows and their
     * adapter.
     */
    private static ListView files(FileListActivity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.lsv_file_list)).getRefreshableView();
    }

    /** The task screen as the drawer opens it; returns the progress bar of its first task on page. */
    private NumberProgressBar firstTask(Activity from, int page) throws Exception {
        // Clicking group 0 of the left drawer starts TaskUIContainer. Page 0 holds download tasks
        // and page 1 holds upload tasks; the wait ends only when the chosen list holds exactly one
        // row, and that row's view is built fresh from the adapter, so its bar reflects the task's
        // current data.
        ExpandableListView drawer = from.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 0, 0);
        TaskUIContainer tasks = open(TaskUIContainer.class);
        ((android.support.v4.view.ViewPager) tasks.findViewById(R.id.task_viewpager)).setCurrentItem(page);
        ListView list = tasks.findViewById(page == 0 ? R.id.download_task_recycler_view : R.id.upload_task_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.progressBar);
    }

    /** The saved account member opened from the server list at start, once its list shows. */
    private FileListActivity openSaved(Member member) throws Exception {
        // The account is stored before the launch, so it is the first row of the server list, and
        // clicking that row's server_layout opens its file list. Only an adapter is waited for
        // here, not rows, so callers wait for the row count they need.
        new DBMember(app).add(member);
        Robolectric.buildActivity(LauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ListView accounts = open(CloudActivity.class).findViewById(R.id.lsv_cloud_list);
        accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.server_layout).performClick();
        FileListActivity files = open(FileListActivity.class);
        waitFor(() -> files(files).getAdapter() != null);
        return files;
    }

    /** In the file list's download mode the named rows checked, Go, OK on the mobile-data notice, into NASdata. */
    private void download(FileListActivity files, String... names) throws Exception {
        // The download menu item puts the list into checking mode. Each named row is clicked with
        // a view built for it as the clicked view, and goAction(null) then starts the download.
        ListView rows = files(files);
        shadowOf(files).clickMenuItem(R.id.action_download);
        for (String name : names) {
            int at = row(rows.getAdapter(), name);
            rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, 0);
        }
        files.goAction(null);
        // Robolectric's network is a mobile one, so the mobile-data notice asks first.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The folder chooser is started for a result only after the notice is accepted, so the
        // peek waits for it without removing it from the queue.
        waitFor(() -> shadowOf(files).peekNextStartedActivityForResult() != null);
        // In the chooser, clicking the NASdata row's item layout starts LocalExplorer for a
        // result. Its goAction(null) confirms that folder; its result goes back to the chooser,
        // and the chooser's result goes back to the file list, which then queues the download.
        answer(files, LocalFiles.class, chooser -> {
            ListView folders = chooser.findViewById(R.id.listview);
            int at = row(folders.getAdapter(), "NASdata");
            folders.getAdapter().getView(at, null, folders).findViewById(R.id.rlv_file_item).performClick();
            answer(chooser, LocalExplorer.class, nested -> ((LocalExplorer) nested).goAction(null));
        });
    }

    @Test
    public void j27_filesAndAFolderDownloadIntoTheChosenFolder() throws Exception {
        // The share holds two top-level files and a docs folder with a subfolder whose name has a
        // dot and a file without an extension. That is 300000 + 90000 + 2000 + 700 + 900 = 393600
        // bytes in five files, which is the task size asserted below.
        byte[] a = write(new File(share, "a.bin"), 300000);
        byte[] song = write(new File(share, "song.mp3"), 90000);
        byte[] b = write(new File(share, "docs/b.txt"), 2000);
        byte[] notes = write(new File(share, "docs/notes"), 700);
        byte[] c = write(new File(share, "docs/v1.2/c.txt"), 900);
        // A 10-byte b.txt already in the target folder, so the folder's b.txt meets a name that
        // exists.
        byte[] old = write(new File(storage, "NASdata/docs/b.txt"), 10);
        // same-file handling off: a folder's file that is there already stays, the new one is numbered
        new HelperSetting(app).setIsSameFileHandling(false);
        FileListActivity files = openShare();
        download(files, "a.bin", "song.mp3", "docs");

        File local = new File(storage, "NASdata");
        // A folder's files arrive after the chosen top-level files, so the wait reads
        // docs/b(2).txt, docs/notes and docs/v1.2/c.txt by length and also needs every download
        // detail row complete. The asserts after the wait expect the old b.txt to keep its 10
        // bytes.
        waitFor(() -> new File(local, "docs/b(2).txt").length() == b.length && new File(local, "docs/notes").length() == notes.length
                && new File(local, "docs/v1.2/c.txt").length() == c.length && TaskDBHelper.getInstance(app)
                .getTaskDetailInfo(true).stream().allMatch(d -> d.getIsComplete().equals("true")));
        assertArrayEquals(a, Files.readAllBytes(new File(local, "a.bin").toPath()));
        assertArrayEquals(song, Files.readAllBytes(new File(local, "song.mp3").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(local, "docs/b(2).txt").toPath()));
        assertArrayEquals(old, Files.readAllBytes(new File(local, "docs/b.txt").toPath()));
        assertArrayEquals(notes, Files.readAllBytes(new File(local, "docs/notes").toPath()));
        assertArrayEquals(c, Files.readAllBytes(new File(local, "docs/v1.2/c.txt").toPath()));
        // the task's size is that of all chosen, the folder's files summed in
        assertEquals(String.valueOf(a.length + song.length + b.length + notes.length + c.length),
                TaskDBHelper.getInstance(app).getTaskInfo(true).get(0).getFileSize());

        // The task screen counts files, not bytes: a.bin, song.mp3 and docs' three files make 5,
        // so a max of 5 with progress 5 means every file of the task is done.
        NumberProgressBar done = firstTask(files, 0);
        assertEquals(5, done.getMax());
        assertEquals(5, done.getProgress());
    }

    @Test
    public void j27_aGoogleDriveFolderAndFileDownloadTogether() throws Exception {
        File top = folder.newFolder("drive");
        byte[] c = write(new File(top, "c.txt"), 3000);
        byte[] d = write(new File(top, "pics/d.bin"), 5000);
        // The Drive stub serves the folder top on a free port and accepts the token drive-token;
        // googleDrive from the fixture saves an account that points at it.
        drive = DriveServer.start(0, top.toPath(), "drive-token");
        FileListActivity files = openSaved(googleDrive(app, drive));
        // The download starts only once the listing shows 4 rows; drained then drops the screens
        // started for a result while listing.
        waitFor(() -> files(files).getAdapter().getCount() == 4);
        download(drained(files), "c.txt", "pics");

        File local = new File(storage, "NASdata");
        // The test ends on lengths alone: c.txt at the top of NASdata, and pics' file d.bin under
        // NASdata/pics.
        waitFor(() -> new File(local, "pics/d.bin").length() == d.length && new File(local, "c.txt").length() == c.length);
        assertArrayEquals(c, Files.readAllBytes(new File(local, "c.txt").toPath()));
        assertArrayEquals(d, Files.readAllBytes(new File(local, "pics/d.bin").toPath()));
    }

    /** Upload, device storage, the folder outbox: the named files chosen. */
    private static void upload(FileListActivity files, String... names) throws Exception {
        // The upload menu item starts UploadActivity for a result, and row 2 of its source list
        // starts a FileListUploadActivity of device storage. Clicking outbox starts a second one
        // for that folder, where the named rows are checked and btn_choose ends the choice. The
        // results return three levels up, to the file list.
        shadowOf(files).clickMenuItem(R.id.action_upload);
        answer(files, UploadActivity.class, picker -> {
            ((ListView) picker.findViewById(R.id.lsv_upload_source)).performItemClick(null, 2, 2);
            answer(picker, FileListUploadActivity.class, top -> {
                ListView local = top.findViewById(R.id.lsv_file_list);
                local.performItemClick(null, row(local.getAdapter(), "outbox"), 0);
                answer(top, FileListUploadActivity.class, outbox -> {
                    ListView list = outbox.findViewById(R.id.lsv_file_list);
                    for (String name : names) {
                        int at = row(list.getAdapter(), name);
                        list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
                    }
                    outbox.findViewById(R.id.btn_choose).performClick();
                });
            });
        });
    }

    @Test
    public void j28_chosenFilesUploadIntoTheOpenFolder() throws Exception {
        // The outbox holds a 5000-byte file, a 400000-byte file and an empty one; the share holds
        // old.txt already.
        byte[] c = write(new File(storage, "outbox/c.txt"), 5000);
        byte[] d = write(new File(storage, "outbox/d.bin"), 400000);
        new File(storage, "outbox/empty.txt").createNewFile();
        write(new File(share, "old.txt"), 10);
        FileListActivity files = openShare();

        upload(files, "c.txt", "d.bin", "empty.txt");
        // empty.txt is checked with exists(), because File.length() also returns 0 for a file that
        // is missing, so a length check cannot tell an empty upload from none. d.bin, the largest
        // file, is read by length, and every upload detail row must read "true".
        waitFor(() -> new File(share, "d.bin").length() == d.length && new File(share, "empty.txt").exists()
                && TaskDBHelper.getInstance(app).getTaskDetailInfo(false).stream().allMatch(r -> r.getIsComplete().equals("true")));
        assertArrayEquals(c, Files.readAllBytes(new File(share, "c.txt").toPath()));
        assertArrayEquals(d, Files.readAllBytes(new File(share, "d.bin").toPath()));

        // Page 1 is the upload page; three chosen files give a max and progress of 3.
        NumberProgressBar done = firstTask(files, 1);
        assertEquals(3, done.getMax());
        assertEquals(3, done.getProgress());
    }

    @Test
    public void j28_filesChosenAtOnceUploadToAnFtpAccountWhileItsListRefreshes() throws Exception {
        byte[] c = write(new File(storage, "outbox/c.txt"), 5000);
        byte[] d = write(new File(storage, "outbox/d.bin"), 400000);
        File top = folder.newFolder("ftp");
        FtpServerMain ftp = new FtpServerMain(0, top, "Tester", "secret", false).start();
        try {
            FileListActivity files = openSaved(ftpAccount(ftp));
            // The server holds the list's refresh after c.txt and d.bin's upload until both are
            // asked for: they run at once, as they may whenever a file is done.
            CyclicBarrier both = new CyclicBarrier(2);
            AtomicInteger stores = new AtomicInteger();
            AtomicBoolean listed = new AtomicBoolean();
            // The ftplet is added after openSaved, so the LIST it holds is a refresh that comes
            // after the first listing.
            ftp.getFtplets().put("meet", new DefaultFtplet() {
                @Override
                public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                    String command = request.getCommand();
                    // && binds tighter than ||, so this reads (STOR and the second store) or (LIST
                    // and the first since the ftplet was added). getAndSet(true) lets only that
                    // first LIST wait.
                    if (command.equals("STOR") && stores.incrementAndGet() == 2 || command.equals("LIST") && !listed.getAndSet(true)) {
                        try {
                            // A timeout or a broken barrier is caught below, and the command goes
                            // on with FtpletResult.DEFAULT.
                            both.await(5, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            // the other was not asked for
                        }
                    }
                    return FtpletResult.DEFAULT;
                }
            });

            upload(files, "c.txt", "d.bin");
            // The wait ends once no upload detail row reads "false". The assert then requires
            // exactly two rows, both "true", so a missing or extra row still fails; the list
            // screen must also still be open after the refresh.
            waitFor(() -> TaskDBHelper.getInstance(app).getTaskDetailInfo(false).stream().noneMatch(r -> r.getIsComplete().equals("false")));
            assertEquals(List.of("true", "true"), TaskDBHelper.getInstance(app).getTaskDetailInfo(false).stream()
                    .map(TaskInfo::getIsComplete).collect(Collectors.toList()));
            assertArrayEquals(c, Files.readAllBytes(new File(top, "c.txt").toPath()));
            assertArrayEquals(d, Files.readAllBytes(new File(top, "d.bin").toPath()));
            assertFalse(files.isFinishing());
        } finally {
            ftp.stop();
        }
    }
}
