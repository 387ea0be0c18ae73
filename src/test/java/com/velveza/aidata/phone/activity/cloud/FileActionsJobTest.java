/*
 * Drives the app under Robolectric from its launcher, through signing in to a local NAS server
 * that serves a temporary folder, to the Public share's file list, and then runs each file action
 * through that list's menu, its child screens and its dialogs. Each test asserts on both the rows
 * the list shows and the files on disk. Before each test the share holds the folder Sub, a.txt
 * ("hello") and b.txt ("world"). After each test the app-wide compress/extract counter must drop
 * back before the server stops. Screens started for a result get their answer handed back by hand
 * through receiveResult, and the dialog helpers idle the main looper first so that posted work has
 * run.
 */
package com.velveza.aidata.phone.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.velveza.aidata.phone.activity.cloud.NasShare.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.activity.cloud.actions.CancelNotificationReceiver;
import com.velveza.aidata.phone.activity.cloud.actions.Compression;
import com.velveza.aidata.phone.activity.cloud.actions.CreateFolderActivity;
import com.velveza.aidata.phone.activity.cloud.actions.CreateShareLink;
import com.velveza.aidata.phone.activity.cloud.actions.Extraction;
import com.velveza.aidata.phone.activity.cloud.actions.RenameActivity;
import com.velveza.aidata.phone.enumeration.EnumAct;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperCompressExtract;
import com.velveza.aidata.phone.utility.adapter.module.ExtractionFile;
import com.velveza.nasdata.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.shadows.ShadowToast;

import stubs.nas.NasServer;

/**
 * Jobs J17-J24 (../shared/JOBS.md) on a NAS: each from the app's start (sign-in by host and port,
 * the share "Public" opened from the shared folders) through the file list's own menu, edit mode
 * and Go button, against the NAS replacement on 127.0.0.1; each checks the list and the served
 * folder afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AiDataApp.class)
public class FileActionsJobTest {
    /** secret.txt ("hidden") in a 7z made by 7-Zip with the password 1234 (names in clear). */
    private static final String LOCKED_7Z = "N3q8ryccAAS0DBIUEAAAAAAAAAByAAAAAAAAACQYd5fNn7vkns+cPAAyhWA0B8oMAQQGAAEJEAAHCwEAAiQG8QcBElMPVAjetnYIq1DKe9GKjbvzdSEhAQABAAwKBgAICgG96V2IAAAFARkBABEXAHMAZQBjAHIAZQB0AC4AdAB4AHQAAAAZBAAAAAAUCgEAOZXJh/qN3QEVBgEAIICkgQAA";

    /**
     * Gives each test a fresh folder that is deleted afterwards, so files served in one test never
     * show up in the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AiDataApp app = (AiDataApp) RuntimeEnvironment.getApplication();
    /**
     * The NAS server for this test, started in startNas and stopped in stopNas.
     */
    private NasServer nas;
    /**
     * The port returned by start(0); each sign-in goes to this port.
     */
    private int port;
    /**
     * The Public share's folder on disk. Assertions read it directly to check what the server
     * actually did, independently of what the list shows.
     */
    private File pub;

    @Before
    public void startNas() throws Exception {
        // The server's root; each folder directly under it is a share, and Public is the one every
        // test opens.
        File folder = tmp.newFolder("nas");
        pub = new File(folder, "Public");
        // One mkdirs call creates both Public and Public/Sub, so Sub is the share's only folder,
        // which is what the move and copy choosers count.
        new File(pub, "Sub").mkdirs();
        write(new File(pub, "a.txt"), "hello");
        write(new File(pub, "b.txt"), "world");
        // The server gets the root and the admin/secret account it accepts for sign-in.
        nas = new NasServer(folder, "admin", "secret");
        port = nas.start(0);
        // the app-wide compress/extract queue outlives a test
        AiDataApp.mCompressOrExtractTaskCount = 0;
    }

    @After
    public void stopNas() throws Exception {
        // a job's last status poll refreshes the open lists: it comes in this test, not in the next
        waitUntil(() -> AiDataApp.mCompressOrExtractTaskCount <= 0);
        // This runs only after the counter wait above, so a job's last request can still reach a
        // running server.
        nas.stop();
    }

    // ---------------------------------------------------------------- the app's own path

    private static void write(File f, String text) throws Exception {
        // Creates missing parents so that nested paths such as "#Recycle/a.txt" or "Sub/a.txt" can
        // be written in one call.
        f.getParentFile().mkdirs();
        // Overwrites any existing file, which is how tests replace content such as "old" in
        // Sub/a.txt.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        // Decodes as UTF-8 to match write, so read(f) returns exactly the text that write stored.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A screen started for a result: opened, and its request kept for the answer. */
    private <T extends Activity> T openForResult(Activity from, Class<T> type, ShadowActivity.IntentForResult[] request) throws Exception {
        // The one-element array hands the recorded request back to the caller along with the
        // screen, because a method can return only one value.
        T screen = open(type);
        request[0] = shadowOf(from).getNextStartedActivityForResult();
        // Fails if the last request made for a result is for a different screen; a result sent
        // back against the wrong request would reach the wrong handler.
        assertEquals(type.getName(), request[0].intent.getComponent().getClassName());
        return screen;
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    private static void answer(Activity from, ShadowActivity.IntentForResult request, Activity screen) throws Exception {
        // The result code and data are final only after the screen has called finish, so the
        // handoff must not happen before that.
        waitUntil(screen::isFinishing);
        // Calls the asking screen's onActivityResult, matched by the request's intent, with
        // whatever code and data the finished screen set.
        shadowOf(from).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Signs in from the start and opens the share Public; its list shows a.txt. */
    private FileListActivity openPublic() throws Exception {
        // Uses the package's own launch intent, so the run starts exactly where a user tapping the
        // icon would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the launcher through create, start and resume; the launcher then starts
        // the server list that the next line opens.
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        CloudActivity servers = open(CloudActivity.class);
        shadowOf(servers).clickMenuItem(R.id.menu_add);
        // The add menu shows a popup window; its host-and-IP row leads to the NAS sign-in.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rlvbtn_login_by_hostip).performClick();
        // Signs in at this test's port and returns once the Public list shows a.txt, so every test
        // starts from a loaded list.
        return signInToPublic(port, "a.txt");
    }

    private static AlertDialog latestAlert() {
        // Runs posted main-thread work first, so that a dialog shown from a callback exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for a question (an alert showing, not a progress) on top. */
    private static AlertDialog question() throws Exception {
        // ProgressDialog extends AlertDialog, so the instanceof test alone would also accept a
        // progress dialog; the last clause leaves those out so that only a real question ends the
        // wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return latestAlert();
    }

    private static void press(int button) {
        // Clicks the given button (for example DialogInterface.BUTTON_POSITIVE) of the top alert,
        // then idles so that work the click posts runs before the test goes on.
        latestAlert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // A depth-first search that returns the first view of the type in child order, or null
        // when the tree has none; the dialogs' EditText is found this way.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Notification notification(String titlePart) {
        // Looks through every notification the app has posted, not just the latest, because
        // compress jobs post one each.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null" instead of throwing, so
            // such notifications simply do not match.
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(titlePart)) return n;
        }
        return null;
    }

    private static void zip(File archive, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                // Entry names ending in "/" become directory entries with no data; each other
                // entry holds its own name as content, so "p/1.txt" contains the text "p/1.txt",
                // which j22 reads back.
                if (!e.endsWith("/")) out.write(e.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j17_createFolder() throws Exception {
        FileListActivity list = openPublic();
        // This menu item belongs to the list itself; no rows need to be chosen first.
        shadowOf(list).clickMenuItem(R.id.action_create_folder);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        CreateFolderActivity create = openForResult(list, CreateFolderActivity.class, request);
        ((EditText) create.findViewById(R.id.edt_new_folder)).setText("Do:cs");
        // The typed name "Do:cs" contains a colon, yet both the list and the disk expect "Docs",
        // so the colon has to be gone by the time the folder is made.
        create.findViewById(R.id.btn_done).performClick();
        answer(list, request[0], create);
        // The screen must finish with the create-folder result code; the list tells its results
        // apart by this code.
        assertEquals(EnumAct.ActionsCreateFolder.getValue(), shadowOf(create).getResultCode());
        shows(list, "Docs");
        // Checks the server's folder on disk, not just the row, so a list that only showed the
        // name would fail here.
        assertTrue(new File(pub, "Docs").isDirectory());
    }

    @Test
    public void j18_renameAndARefusedName() throws Exception {
        FileListActivity list = openPublic();
        // act chooses the a.txt row and runs the rename action on it, which starts the rename
        // screen for a result.
        act(list, R.id.action_rename, "a.txt");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        RenameActivity rename = openForResult(list, RenameActivity.class, request);
        EditText name = rename.findViewById(R.id.edt_rename);
        // b.txt is taken: the NAS refuses and its reason is shown, the screen stays.
        name.setText("b.txt");
        // Clears earlier toasts, so the wait below can only be ended by the toast for this refused
        // name.
        ShadowToast.reset();
        rename.findViewById(R.id.btn_done).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A refused name keeps the screen open, so the user can type another name without starting
        // over.
        assertFalse(rename.isFinishing());
        name.setText("c.txt");
        rename.findViewById(R.id.btn_done).performClick();
        answer(list, request[0], rename);
        shows(list, "c.txt");
        // The content moves along with the name, and b.txt, the name that was refused, still holds
        // its own text.
        assertEquals("hello", read(new File(pub, "c.txt")));
        assertEquals("world", read(new File(pub, "b.txt")));
    }

    @Test
    public void j19_deleteMovesToTheRecycleBin() throws Exception {
        FileListActivity list = openPublic();
        act(list, R.id.action_remove, "a.txt");
        // Confirms the delete question; nothing is removed before this click.
        press(DialogInterface.BUTTON_POSITIVE);
        // Waits for both the disk and the list, because the row goes only after the server has
        // answered.
        waitUntil(() -> !new File(pub, "a.txt").exists() && row(rows(list, R.id.lsv_file_list), "a.txt") < 0);
        // A delete on the NAS moves the file into the share's #Recycle folder with its content
        // unchanged rather than erasing it.
        assertEquals("hello", read(new File(pub, "#Recycle/a.txt")));
    }

    @Test
    public void j19_aFailedDeleteBeforeTheLastIsTold() throws Exception {
        FileListActivity list = openPublic();
        // b.txt leaves the NAS after the list showed it; checked last, it is deleted first
        Files.delete(new File(pub, "b.txt").toPath());
        // Clears older toasts, so only the report of the failed delete can end the wait.
        ShadowToast.reset();
        act(list, R.id.action_remove, "a.txt", "b.txt");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure of b.txt does not stop the other chosen file: a.txt is deleted all the same.
        assertFalse(new File(pub, "a.txt").exists());
        // b.txt's row stays in the list, since its delete failed and the list is not changed for
        // it.
        assertTrue(row(rows(list, R.id.lsv_file_list), "b.txt") > 0);
    }

    @Test
    public void j14_j19_rightsComeFromTheNasFolder() throws Exception {
        // a.txt becomes read-only for every user, so the server holds no right to change it.
        Files.setPosixFilePermissions(new File(pub, "a.txt").toPath(), PosixFilePermissions.fromString("r--r--r--"));
        // Sub keeps write and search rights but loses read, so its content cannot be listed.
        Files.setPosixFilePermissions(new File(pub, "Sub").toPath(), PosixFilePermissions.fromString("-wx-wx-wx"));
        FileListActivity list = openPublic();
        ListView rows = rows(list, R.id.lsv_file_list);
        tap(rows, row(rows, "Sub"));
        open(FileListActivity.class);
        // Opening Sub shows the access-denied-for-listing message instead of rows.
        assertEquals(app.getString(R.string.msg_acl_deny_access_list), shadowOf(latestAlert()).getMessage());
        act(list, R.id.action_remove, "a.txt", "b.txt");
        press(DialogInterface.BUTTON_POSITIVE);
        // Since a.txt cannot be removed, a delete of both files first asks with the message for a
        // multi-file action that is partly denied.
        assertEquals(app.getString(R.string.msg_acl_deny_multi_file_action), shadowOf(latestAlert()).getMessage());
        press(DialogInterface.BUTTON_POSITIVE); // the others go
        // Confirming lets the allowed file go: b.txt leaves the list and the disk while read-only
        // a.txt keeps its content.
        waitUntil(() -> row(rows, "b.txt") < 0);
        assertFalse(new File(pub, "b.txt").exists());
        assertEquals("hello", read(new File(pub, "a.txt")));
    }

    @Test
    public void j20_moveIntoASubfolderWithProgress() throws Exception {
        FileListActivity list = openPublic();
        // Both files go in one move, so one chooser and one progress dialog cover them.
        act(list, R.id.action_move, "a.txt", "b.txt");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        FileActionActivity chooser = openForResult(list, FileActionActivity.class, request);
        ListView folders = chooser.findViewById(R.id.lsv_folders);
        // Sub is the share's only folder, so the chooser lists exactly one destination.
        waitUntil(() -> folders.getAdapter().getCount() == 1);
        // where the files are is not a destination
        assertFalse(chooser.findViewById(R.id.btn_go).isEnabled());
        // Choosing Sub, the list's row 0, is what enables Go.
        folders.performItemClick(null, 0, 0);
        waitUntil(() -> chooser.findViewById(R.id.btn_go).isEnabled());
        chooser.findViewById(R.id.btn_go).performClick();
        // A progress dialog is on top right after Go, before the move has finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        answer(list, request[0], chooser);
        // The chooser finishes with the copy-or-move code, which the list uses to know the result
        // is a copy or a move.
        assertEquals(EnumAct.ActionsCopyOrMove.getValue(), shadowOf(chooser).getResultCode());
        waitUntil(() -> row(rows(list, R.id.lsv_file_list), "a.txt") < 0);
        // Both files now sit in Sub with their content, and the share's top level no longer holds
        // either.
        assertEquals("hello", read(new File(pub, "Sub/a.txt")));
        assertEquals("world", read(new File(pub, "Sub/b.txt")));
        assertFalse(new File(pub, "b.txt").exists());
    }

    @Test
    public void j20_copyOverAnExistingNameAsksToReplace() throws Exception {
        // Sub already holds an a.txt with other content, so the copy has a name clash.
        write(new File(pub, "Sub/a.txt"), "old");
        FileListActivity list = openPublic();
        act(list, R.id.action_copy, "a.txt");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        FileActionActivity chooser = openForResult(list, FileActionActivity.class, request);
        ListView folders = chooser.findViewById(R.id.lsv_folders);
        waitUntil(() -> folders.getAdapter().getCount() == 1);
        folders.performItemClick(null, 0, 0);
        waitUntil(() -> chooser.findViewById(R.id.btn_go).isEnabled());
        chooser.findViewById(R.id.btn_go).performClick();
        // The clash raises a replace question instead of copying straight away.
        question();
        // Nothing is overwritten while the question is still open.
        assertEquals("old", read(new File(pub, "Sub/a.txt")));
        press(DialogInterface.BUTTON_POSITIVE);
        answer(list, request[0], chooser);
        // Confirming replaces Sub/a.txt with the copied content; a copy also leaves the source in
        // place.
        assertEquals("hello", read(new File(pub, "Sub/a.txt")));
        assertEquals("hello", read(new File(pub, "a.txt")));
    }

    @Test
    public void j21_compressWithANotification() throws Exception {
        FileListActivity list = openPublic();
        // Two files are chosen, so the archive must hold two entries.
        act(list, R.id.action_compress, "a.txt", "b.txt");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Compression compress = openForResult(list, Compression.class, request);
        ((EditText) compress.findViewById(R.id.edt_archive_name)).setText("pack");
        // The zip type, together with the name typed above, gives the archive name pack.zip.
        compress.findViewById(R.id.rb_type_zip).performClick();
        compress.findViewById(R.id.btn_done).performClick();
        // The archive is written into the share next to its sources.
        File archive = new File(pub, "pack.zip");
        // the archive is made before the list is back, so no refresh of it can pass one under way
        waitUntil(() -> archive.exists() && notification("pack.zip") != null
                && (notification("pack.zip").flags & Notification.FLAG_ONGOING_EVENT) == 0);
        answer(list, request[0], compress);
        shows(list, "pack.zip");
        // Opens the archive with the JDK's zip reader, which checks the file is a readable zip
        // independently of the app.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(archive)) {
            assertNotNull(zip.getEntry("a.txt"));
            assertNotNull(zip.getEntry("b.txt"));
        }
    }

    @Test
    public void j21_cancelFromTheNotificationAndARefusedStartLeaveTheQueueFree() throws Exception {
        // 32 << 20 bytes is 32 MiB of random bytes, which do not compress; the fixed seed 1 gives
        // the same bytes in every run. A job on this much data lasts long enough to be cancelled
        // from its notification.
        byte[] noise = new byte[32 << 20];
        new Random(1).nextBytes(noise);
        Files.write(new File(pub, "big.bin").toPath(), noise);
        FileListActivity list = openPublic();
        act(list, R.id.action_compress, "big.bin");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Compression compress = openForResult(list, Compression.class, request);
        // No type is picked, so the default type gives the name big.7z that the notification
        // lookups expect.
        compress.findViewById(R.id.btn_done).performClick();
        answer(list, request[0], compress);
        // The notification gets its action buttons only once the job is under way, and cancelling
        // needs them.
        waitUntil(() -> notification("big.7z") != null && notification("big.7z").actions != null);
        Notification.Action cancel = notification("big.7z").actions[0];
        // Calls the receiver directly with the intent that the cancel action's PendingIntent
        // holds, the same intent a tap on the action would send.
        new CancelNotificationReceiver().onReceive(app, shadowOf(cancel.actionIntent).getSavedIntent());
        // The cancel has fully ended only when the notification is gone, the counter is back at
        // zero and the partial archive has been removed.
        waitUntil(() -> notification("big.7z") == null && AiDataApp.mCompressOrExtractTaskCount == 0
                && !new File(pub, ".big.7z.part").exists());
        // The short sleep gives a job that failed to stop time to write big.7z, so the assertion
        // below can catch it.
        Thread.sleep(500);
        assertFalse(new File(pub, "big.7z").exists());

        // the next jobs still run: one the NAS refuses (a.7z is there), then another
        write(new File(pub, "a.7z"), "taken");
        // Compresses a.txt, then b.txt; a.7z is taken, so the first is refused and the second
        // shows whether the queue still runs.
        for (String name : new String[] {"a.txt", "b.txt"}) {
            act(list, R.id.action_compress, name);
            compress = openForResult(list, Compression.class, request);
            compress.findViewById(R.id.btn_done).performClick();
            answer(list, request[0], compress);
        }
        // b.7z appearing shows that neither the cancel nor the refusal left the counter holding
        // the queue.
        waitUntil(() -> new File(pub, "b.7z").exists());
        // The refused job does not touch the existing a.7z.
        assertEquals("taken", read(new File(pub, "a.7z")));
    }

    @Test
    public void j21_aQuickCompressOfANameWithoutADotAndASecondJobFromTheSameHelper() throws Exception {
        // A file named with no dot at all, whose archive must still be named as the whole name
        // plus .7z.
        write(new File(pub, "notes"), "n");
        FileListActivity list = shows(openPublic(), "notes");
        ListView rows = rows(list, R.id.lsv_file_list);
        ArrayList<FileData> files = new ArrayList<>();
        // Takes the list's own FileData objects, so that checking them is the same state a tap in
        // edit mode would set.
        for (String name : new String[] {"notes", "a.txt", "b.txt"}) files.add((FileData) rows.getAdapter().getItem(row(rows, name)));
        // A single helper, built with the member the list was opened with, the share path and the
        // share name, serves all three jobs.
        HelperCompressExtract helper = new HelperCompressExtract(list, (Member) list.getIntent().getSerializableExtra("member"), files, "/Public", "Public");
        // Exactly one file is checked per round: i=0 checks notes; i=1 checks a.txt and unchecks
        // notes; i=2 checks b.txt and unchecks a.txt.
        for (int i = 0; i < 3; i++) {
            files.get(i).setChecked(true);
            if (i > 0) files.get(i - 1).setChecked(false);
            helper.doCompress(null, null, -1, -1, null, null);
            // the first ends on its own; a second one under way when the third comes gives way to it
            if (i == 0) waitUntil(() -> new File(pub, "notes.7z").exists() && AiDataApp.mCompressOrExtractTaskCount == 0);
        }
        // b.7z is the last job's archive, and the counter at zero means every job the helper
        // started has ended.
        waitUntil(() -> new File(pub, "b.7z").exists() && AiDataApp.mCompressOrExtractTaskCount == 0);
    }

    @Test
    public void j21_aCompressTheNasDoesNotAnswerIsToldAsATimeout() throws Exception {
        FileListActivity list = openPublic();
        // The server stops after the list has loaded, so only the compress request goes
        // unanswered.
        nas.stop();
        act(list, R.id.action_compress, "a.txt");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Compression compress = openForResult(list, Compression.class, request);
        compress.findViewById(R.id.btn_done).performClick();
        // The job must end with the connection-timeout toast and also give back its place in the
        // queue.
        waitUntil(() -> app.getString(R.string.msg_connect_time_out).equals(ShadowToast.getTextOfLatestToast())
                && AiDataApp.mCompressOrExtractTaskCount == 0);
    }

    @Test
    public void j22_extractWholeIntoANewFolderAndOpenIt() throws Exception {
        zip(new File(pub, "pics.zip"), "p/", "p/1.txt", "2.txt");
        FileListActivity list = openPublic();
        // a.txt is no archive: tapping it chooses nothing, and Go waits for an archive
        shadowOf(list).clickMenuItem(R.id.action_decompress);
        ListView rows = rows(list, R.id.lsv_file_list);
        tap(rows, row(rows, "a.txt"));
        // a.txt is not an archive, so tapping it does not enable Go.
        assertFalse(list.findViewById(R.id.btn_go).isEnabled());
        tap(rows, row(rows, "pics.zip"));
        list.findViewById(R.id.btn_go).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Extraction extract = openForResult(list, Extraction.class, request);
        ListView entries = extract.findViewById(R.id.lsv_entries);
        // The entry list shows every zip entry, including the directory p/, making three rows.
        waitUntil(() -> entries.getAdapter().getCount() == 3);
        // Done with no entry picked extracts the whole archive.
        extract.findViewById(R.id.btn_done).performClick();
        question();
        // The files are already out, in a new folder named after the archive without .zip, while
        // the question about opening that folder is still shown.
        assertTrue(new File(pub, "pics/2.txt").exists());
        press(DialogInterface.BUTTON_POSITIVE);
        // Saying yes starts a file list whose folder_path extra is that new folder.
        assertEquals("/Public/pics", next().getStringExtra("folder_path"));
        // The entry keeps its inner path p/1.txt below the new folder.
        assertEquals("p/1.txt", read(new File(pub, "pics/p/1.txt")));
    }

    @Test
    public void j22_extractChosenEntriesHere() throws Exception {
        zip(new File(pub, "pics.zip"), "p/", "p/1.txt", "2.txt");
        FileListActivity list = openPublic();
        act(list, R.id.action_decompress, "pics.zip");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Extraction extract = openForResult(list, Extraction.class, request);
        ListView entries = extract.findViewById(R.id.lsv_entries);
        waitUntil(() -> entries.getAdapter().getCount() == 3);
        // Every entry except 2.txt is clicked; as the assertions below show, this leaves only
        // 2.txt chosen.
        for (int i = 0; i < 3; i++) {
            if (!"2.txt".equals(((ExtractionFile) entries.getAdapter().getItem(i)).getFileName())) {
                entries.performItemClick(null, i, i);
            }
        }
        // "Extract here" puts the entries in the share itself rather than in a new folder.
        extract.findViewById(R.id.rb_extract_here).performClick();
        extract.findViewById(R.id.btn_done).performClick();
        // the entries are out before the list is back, so no refresh of them can pass one under way
        waitUntil(() -> new File(pub, "2.txt").exists() && AiDataApp.mCompressOrExtractTaskCount == 0);
        answer(list, request[0], extract);
        shows(list, "2.txt");
        assertEquals("2.txt", read(new File(pub, "2.txt")));
        // The directory p/ was not chosen, so it is not made.
        assertFalse(new File(pub, "p").exists());
    }

    @Test
    public void j22_extractAsksForTheArchivePassword() throws Exception {
        // Writes the archive stored in LOCKED_7Z into the share as locked.7z.
        Files.write(new File(pub, "locked.7z").toPath(), Base64.getDecoder().decode(LOCKED_7Z));
        FileListActivity list = openPublic();
        act(list, R.id.action_decompress, "locked.7z");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Extraction extract = openForResult(list, Extraction.class, request);
        extract.findViewById(R.id.btn_done).performClick();
        // The first question asks for the archive's password in an EditText, which is found in the
        // dialog's view tree.
        find(question().getWindow().getDecorView(), EditText.class).setText("1234");
        press(DialogInterface.BUTTON_POSITIVE);
        // After the right password a second question comes once the files are out; answering no
        // closes the screen.
        question();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(extract.isFinishing());
        // trim drops any line end stored with the text.
        assertEquals("hidden", read(new File(pub, "locked/secret.txt")).trim());
    }

    @Test
    public void j21_j22_aZipMadeWithAPasswordExtractsOnlyWithIt() throws Exception {
        FileListActivity list = openPublic();
        act(list, R.id.action_compress, "a.txt");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Compression compress = openForResult(list, Compression.class, request);
        // Zip type plus the password switch make an archive that needs the password.
        compress.findViewById(R.id.rb_type_zip).performClick();
        ((ToggleButton) compress.findViewById(R.id.switch_compress_password)).setChecked(true);
        ((EditText) compress.findViewById(R.id.edt_compress_password)).setText("1234");
        compress.findViewById(R.id.btn_done).performClick();
        // the archive is made before the list is back, so no refresh of it can pass one under way
        waitUntil(() -> new File(pub, "a.zip").exists() && AiDataApp.mCompressOrExtractTaskCount == 0);
        answer(list, request[0], compress);
        shows(list, "a.zip");
        act(list, R.id.action_decompress, "a.zip");
        Extraction extract = openForResult(list, Extraction.class, request);
        extract.findViewById(R.id.btn_done).performClick();
        // A wrong password asks again with a new field, and then the right one is given.
        for (String password : new String[] {"4321", "1234"}) {
            find(question().getWindow().getDecorView(), EditText.class).setText(password);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // The question after the right password has no input field, so it is no longer a password
        // request.
        assertNull(find(question().getWindow().getDecorView(), EditText.class));
        // The archive a.zip extracts into a folder named a.
        assertEquals("hello", read(new File(pub, "a/a.txt")));
    }

    @Test
    public void j23_restoreFromAndEmptyTheRecycleBin() throws Exception {
        // Two files already sit in the share's bin: one to restore and one to be removed when the
        // bin is emptied.
        write(new File(pub, "#Recycle/old.txt"), "old");
        write(new File(pub, "#Recycle/gone.txt"), "gone");
        FileListActivity list = openPublic();
        ListView rows = rows(list, R.id.lsv_file_list);
        tap(rows, row(rows, "#Recycle"));
        // Tapping #Recycle opens the bin as a file list; the test waits until it shows old.txt.
        FileListActivity bin = shows(open(FileListActivity.class), "old.txt");
        act(bin, R.id.action_recycle_restore, "old.txt");
        // Restoring puts the file back in the folder it was deleted from, here the share's top
        // level.
        waitUntil(() -> new File(pub, "old.txt").exists());
        assertEquals("old", read(new File(pub, "old.txt")));

        // emptied from the bin's long-press actions in its share
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row(rows, "#Recycle"), 0);
        // Long-pressing #Recycle in the share shows an actions list; its item 0 empties the bin,
        // and the next alert confirms.
        find(latestAlert().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        // Only gone.txt is checked, as the last file left in the bin after the restore.
        waitUntil(() -> !new File(pub, "#Recycle/gone.txt").exists());
    }

    @Test
    public void j24_shareLinkToTheClipboard() throws Exception {
        FileListActivity list = openPublic();
        act(list, R.id.action_mail, "a.txt");
        CreateShareLink share = open(CreateShareLink.class);
        // Picks a link that does not expire.
        share.findViewById(R.id.rb_eternal).performClick();
        shadowOf(share).clickMenuItem(R.id.action_share_link);
        // Copies the link to the clipboard, which raises a question confirmed on the next lines.
        share.findViewById(R.id.btn_share_clipboard).performClick();
        question();
        press(DialogInterface.BUTTON_POSITIVE);
        String text = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The clipboard text has words before the link, so it is cut from the first "http".
        String link = text.substring(text.indexOf("http"));
        // Fetching the link from the running NAS must return a.txt's content, so the link really
        // serves the file.
        try (InputStream in = new URL(link.trim()).openStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
