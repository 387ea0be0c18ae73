/*
 * Signs in to a NAS server from the launcher, opens Settings from the drawer, and checks four
 * areas: Settings' choices are kept and acted on, the app lock asks for its code after the app has
 * been away, the favourites list opens and deletes files, and files shared in from other apps are
 * refused or uploaded. Screens are built with Robolectric one after another: open waits for the
 * next started intent while advancing the main looper, then sets up that screen. The NAS root and
 * the transfer singletons are rebuilt around each test. Dialogs are read and confirmed through the
 * latest dialog after the looper is idled.
 */
package com.velveza.aidata.phone.activity.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.activity.cloud.FileIndexActivity;
import com.velveza.aidata.phone.activity.cloud.FileListActivity;
import com.velveza.aidata.phone.activity.cloud.NasShare;
import com.velveza.aidata.phone.activity.favorite.FavoriteListActivity;
import com.velveza.aidata.phone.activity.media.MediaActivity;
import com.velveza.aidata.phone.enumeration.EnumFile.PathFrom;
import com.velveza.aidata.phone.share.ShareMain;
import com.velveza.aidata.phone.task.TaskUIContainer;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.nasdata.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.wordpress.passcodelock.PasscodePreferencesActivity;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

import stubs.nas.NasServer;

/**
 * Jobs J31-J34 (../shared/JOBS.md): settings, app lock, favourites and files shared in, each from the
 * app's start (sign-in by host and port to the NAS replacement on 127.0.0.1, Settings from the drawer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AiDataApp.class)
public class SettingsLockFavouritesShareJobTest {
    private final AiDataApp app = (AiDataApp) RuntimeEnvironment.getApplication();
    private NasServer nas;
    /**
     * The port the started NAS listens on, passed to signInAsAdmin.
     */
    private int port;
    private File pub;

    @Before
    public void startNas() throws Exception {
        File folder = Files.createTempDirectory("nas").toFile();
        pub = new File(folder, "Public");
        // Public starts with an a.txt that holds old, which a shared-in a.txt must not replace.
        write(new File(pub, "a.txt"), "old".getBytes(StandardCharsets.UTF_8));
        nas = new NasServer(folder, "admin", "secret");
        port = nas.start(0);
        // the transfer singletons and FileProvider's folders are those of the test that made them
        com.velveza.task.TransferFixture.resetSingletons();
    }

    @After
    public void stopNas() throws Exception {
        nas.stop();
        // Reset after the test as well as before it, so this test's singletons are cleared
        // whichever test runs next.
        com.velveza.task.TransferFixture.resetSingletons();
    }

    // ---------------------------------------------------------------- the app's own path

    private static void write(File f, byte[] bytes) throws Exception {
        // Parent folders are made first, so callers can write into a favourites or temporary
        // folder that does not exist yet.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private static void waitUntil(BooleanSupplier done) throws Exception {
        // Each round advances the main looper's clock by 50 ms and runs what is due, then sleeps
        // 50 ms of real time for pool threads; 600 rounds give at least 30 s of real time before
        // the test fails.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** The next screen started (logins and lists answer from pool threads), of this class, shown. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        // A one-element array holds the intent because the lambda can only assign into an
        // effectively final holder.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // If the next started screen is of another class, the test fails here.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup();
    }

    /** From the launcher entry: a NAS added by host and port, signed in; its shared folders. */
    private FileIndexActivity signIn() throws Exception {
        // The launch intent is the manifest's launcher entry, the same one the app icon starts.
        Robolectric.buildActivity(LauncherActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        CloudActivity servers = open(CloudActivity.class).get();
        shadowOf(servers).clickMenuItem(R.id.menu_add);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rlvbtn_login_by_hostip).performClick();
        // The popup's host and port row opens the sign-in form, and signInAsAdmin fills it in with
        // this test's port.
        return NasShare.signInAsAdmin(port);
    }

    /** Settings, from the drawer's second group. */
    private ActivityController<SettingsActivity> settings(FileIndexActivity index) throws Exception {
        ((ExpandableListView) index.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        return open(SettingsActivity.class);
    }

    /** The favourites list, from Settings' favourites size entry. */
    private FavoriteListActivity favourites() throws Exception {
        // The storage size entry opens the favourites list.
        settings(signIn()).get().findViewById(R.id.btn_setting_storage_size).performClick();
        return open(FavoriteListActivity.class).get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // The main looper is idled first so that a dialog posted by a click is shown before the
        // latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        // The positive button confirms; idling afterwards runs the work it posts before the next
        // assertion.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type under root (the passcode screens build their views in code). */
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth first, parent before children: root itself counts, and null is returned when
        // nothing under root matches.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Types a code into the passcode question on top and confirms it. */
    private static void code(String digits) {
        // The field is found from the dialog's decor view because the passcode dialog builds its
        // views in code.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(digits);
        ok();
    }

    private static int row(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Every item is cast to FileData, so the adapter must hold file rows; a name with no
            // row gives -1.
            if (name.equals(((FileData) rows.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    private static void tap(ListView rows, int position) {
        // The row's view is built from the adapter and passed in with the position used as both
        // position and id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    private static boolean keepsScreenOn(Activity screen) {
        // Reads the window's own flags, which show whether the keep-screen-on setting was applied
        // to this screen.
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j31_settingsAreKeptAndActedOn() throws Exception {
        // 2048 zero bytes in the favourites folder show in Settings as 2 KB (2048 / 1024).
        File song = new File(HelperFile.getFavPathAndCreate(app, PathFrom.Internal), "song.mp3");
        write(song, new byte[2048]);
        FileIndexActivity index = signIn();
        ActivityController<SettingsActivity> screen = settings(index);
        SettingsActivity settings = screen.get();
        assertEquals("Version 1.0", text(settings, R.id.btn_version));
        assertEquals("2 KB", text(settings, R.id.btn_setting_storage_size));

        // The flag is absent until the toggle is tapped and the screen is paused and resumed.
        assertFalse(keepsScreenOn(settings));
        settings.findViewById(R.id.tglbtn_setting_lockscreen).performClick();
        screen.pause().resume();
        assertTrue(keepsScreenOn(settings));

        settings.findViewById(R.id.btn_setting_limited).performClick();
        // Item 2 of the size-limit list is 500 MB, and the button shows the chosen value.
        dialog().getListView().performItemClick(null, 2, 2);
        assertEquals("500 MB", text(settings, R.id.btn_setting_limited));

        settings.findViewById(R.id.btn_setting_storage_clear).performClick();
        // Clearing storage asks first; confirming deletes the favourites file, and the size drops
        // to 0 Bytes.
        ok();
        assertFalse(song.exists());
        assertEquals("0 Bytes", text(settings, R.id.btn_setting_storage_size));

        // kept: Settings opened again shows the choices
        SettingsActivity again = settings(index).get();
        assertTrue(((ToggleButton) again.findViewById(R.id.tglbtn_setting_lockscreen)).isChecked());
        assertEquals("500 MB", text(again, R.id.btn_setting_limited));
        again.findViewById(R.id.btn_setting_limited).performClick();
        // The limit dialog reopens with the stored choice, position 2, checked.
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void j32_appLockAsksForTheCodeOnReturnAndRefusesAWrongOne() throws Exception {
        ActivityController<SettingsActivity> settings = settings(signIn());
        // The app lock toggle starts the passcode preferences screen; settings is paused because
        // that screen now covers it.
        settings.get().findViewById(R.id.tglbtn_setting_app_lock).performClick();
        settings.pause();
        ActivityController<PasscodePreferencesActivity> prefs = open(PasscodePreferencesActivity.class);
        // The passcode screens build their views in code, so the check box is the first one found
        // in the window.
        CheckBox lockOn = find(prefs.get().getWindow().getDecorView(), CheckBox.class);
        // Turning the lock on asks for a code and then asks for the same code again.
        lockOn.performClick();
        code("1234");
        code("1234");
        assertTrue(lockOn.isChecked());
        ((ViewGroup) lockOn.getParent()).getChildAt(1).performClick(); // change the code
        // Changing the code asks for the current code 1234, then for the new code 5678 twice.
        code("1234");
        code("5678");
        code("5678");
        // The preferences screen is finished and taken down, so settings is the screen in front
        // again.
        prefs.get().finish();
        prefs.pause().stop().destroy();
        settings.resume();

        // the app leaves the front for longer than the time-out (2 s) and comes back
        shadowOf(app).clearNextStartedActivities();
        // Stopping settings is the app leaving the front.
        settings.pause().stop();
        Thread.sleep(2500);
        // Restarting and resuming is the app's return after the time-out.
        settings.restart().resume();
        // Started screens were cleared before leaving, so the next started screen is the one the
        // return triggers: the unlock screen.
        PasscodeUnlockActivity lock = open(PasscodeUnlockActivity.class).get();
        View root = lock.getWindow().getDecorView();
        find(root, EditText.class).setText("1234"); // the old code
        find(root, Button.class).performClick();
        // A wrong code leaves the lock screen open; only the current code finishes it.
        assertFalse(lock.isFinishing());
        find(root, EditText.class).setText("5678");
        find(root, Button.class).performClick();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void j32_olderPinScreensStoreTheCodeEnteredTwice() throws Exception {
        // Settings opens these below API 11 only, in place of the passcode screens.
        SettingsAppLocker locker = Robolectric.buildActivity(SettingsAppLocker.class).setup().get();
        // Turning the locker on starts the PIN screen for a result, and that screen is set up from
        // the request's intent.
        locker.findViewById(R.id.tglbtn_enable_locker).performClick();
        ShadowActivity.IntentForResult request = shadowOf(locker).getNextStartedActivityForResult();
        SettingsLockerPassword pin = Robolectric.buildActivity(SettingsLockerPassword.class, request.intent).setup().get();
        EditText digits = pin.findViewById(R.id.hidden_et);
        // Four digits complete an entry; after the first entry the screen asks for the code again.
        digits.setText("2468");
        assertEquals(pin.getString(R.string.locker_enter_password_again), text(pin, R.id.locker_text));
        digits.setText("2468");
        // The same four digits a second time finish the PIN screen with its result.
        assertTrue(pin.isFinishing());
        // receiveResult hands the PIN screen's result code and intent to the locker, as a return
        // from that screen would.
        shadowOf(locker).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertTrue(((ToggleButton) locker.findViewById(R.id.tglbtn_enable_locker)).isChecked());
        // A new HelperSetting reads what was stored, so the lock flag and code must have been
        // saved, not only held by the screen.
        HelperSetting stored = new HelperSetting(app);
        assertTrue(stored.isAppLock());
        assertEquals("2468", stored.getAppLockPassword());
    }

    @Test
    public void j33_favouritesListOpenAndDelete() throws Exception {
        // Two files in the favourites folder give two rows.
        File folder = new File(HelperFile.getFavPathAndCreate(app, PathFrom.Internal));
        write(new File(folder, "note.txt"), "kept for later".getBytes(StandardCharsets.UTF_8));
        File old = new File(folder, "old.txt");
        write(old, "old".getBytes(StandardCharsets.UTF_8));
        FavoriteListActivity favourites = favourites();
        ListView rows = favourites.findViewById(R.id.lsv_file_list);
        assertEquals(2, rows.getAdapter().getCount());

        tap(rows, row(rows, "note.txt"));
        // A text favourite opens in the media screen with its content.
        assertEquals("kept for later", text(open(MediaActivity.class).get(), R.id.txt_media_text));

        favourites.findViewById(R.id.btn_edit).performClick();
        View remove = favourites.findViewById(R.id.btn_actions_remove);
        // In edit mode, remove stays disabled while nothing is selected.
        assertFalse(remove.isEnabled());
        tap(rows, row(rows, "old.txt"));
        tap(rows, row(rows, "old.txt")); // and off again: nothing is selected
        // With nothing selected, the count shows empty text rather than 0.
        assertEquals("", text(favourites, R.id.txt_favorite_file_selected_count));
        tap(rows, row(rows, "old.txt"));
        assertEquals("1", text(favourites, R.id.txt_favorite_file_selected_count));
        assertTrue(remove.isEnabled());
        // Remove asks first; confirming deletes only the selected file.
        favourites.findViewById(R.id.btn_favorite_file_remove).performClick();
        ok();
        assertFalse(old.exists());
        assertEquals(1, rows.getAdapter().getCount());
        // After the deletion the selection is empty again, so remove is disabled.
        assertFalse(remove.isEnabled());
        assertTrue(new File(folder, "note.txt").exists());
    }

    @Test
    public void j33_aFavouriteGoesToAViewerThroughTheAppsProviderOrIsSaidToHaveNone() throws Exception {
        write(new File(HelperFile.getFavPathAndCreate(app, PathFrom.Internal), "plan.pdf"), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        ListView rows = favourites().findViewById(R.id.lsv_file_list);
        // With this on, Robolectric throws when a started intent has no matching activity; the
        // dialog below shows the app's message for that case.
        shadowOf(app).checkActivities(true); // as on a phone: no viewer for the type
        tap(rows, row(rows, "plan.pdf"));
        assertEquals(app.getString(R.string.No_Activity_found_to_handle_Intent), shadowOf(dialog()).getMessage().toString());

        // Once a PDF viewer is installed, the same tap starts the view intent.
        NasShare.installViewer("application/pdf");
        tap(rows, row(rows, "plan.pdf"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("com.velveza.nasdata.provider", view.getData().getAuthority()); // a file:// uri throws on Android 7+
        // The read grant lets the viewer open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void j34_sharesWithoutAReadableFileAreNotTakenForFiles() throws Exception {
        // Storage permissions are granted so that only the missing file path can cause the refusal
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a photo picker's item: its provider gives a name but no file path
        Uri picked = Uri.parse("content://photos.picker/item/1");
        // The cursor has only the display-name column, so a query for the picked URI yields a name
        // and no path.
        RoboCursor noPath = new RoboCursor();
        noPath.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        noPath.setResults(new Object[][] {{"photo.jpg"}});
        shadowOf(app.getContentResolver()).setCursor(picked, noPath);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picked);
        // setClass sends the share intent straight to the share screen.
        Robolectric.buildActivity(ShareMain.class, send.setClass(app, ShareMain.class)).setup();
        assertEquals(app.getString(R.string.FILE_NOT_EXIST_OR_NOT_SUPPORT), ShadowToast.getTextOfLatestToast());
        // After the refusal no screen is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // several files announced, none sent: a share of nothing
        Intent none = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").setClass(app, ShareMain.class);
        // The share screen finishes at once, and the app's shared URI list stays empty.
        assertTrue(Robolectric.buildActivity(ShareMain.class, none).setup().get().isFinishing());
        assertTrue(AiDataApp.mShareUris.isEmpty());
    }

    @Test
    public void j34_filesSharedInLandInTheChosenNasFolder() throws Exception {
        FileIndexActivity index = signIn();
        // same-file handling off (J31): a name already in the folder is refused, not replaced
        settings(index).get().findViewById(R.id.tglbtn_setting_same_file_handling).performClick();

        File phone = Files.createTempDirectory("phone").toFile();
        // 300000 random bytes from the fixed seed 34 give the same photo on every run, so the byte
        // comparison below is repeatable.
        byte[] photo = new byte[300000];
        new Random(34).nextBytes(photo);
        // The phone's a.txt holds new while the NAS's holds old, so a replacement would show.
        write(new File(phone, "a.txt"), "new".getBytes(StandardCharsets.UTF_8));
        write(new File(phone, "photo.jpg"), photo);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        Uri.fromFile(new File(phone, "a.txt")), Uri.fromFile(new File(phone, "photo.jpg")))));
        // The manifest's filter for several images resolves to the share screen, as it would for a
        // share from another app.
        assertEquals(ShareMain.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starts left over from sign-in and Settings are cleared, so open finds the screen that
        // the share starts.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(ShareMain.class, send.setClass(app, ShareMain.class)).setup();

        // The share leads to the signed-in NAS's shared-folder list, where the upload target is
        // picked.
        FileIndexActivity shares = open(FileIndexActivity.class).get();
        ListView folders = ((PullToRefreshListView) shares.findViewById(R.id.lsv_folders)).getRefreshableView();
        // The folders load on a pool thread, so at first the adapter may be missing or hold only
        // the header row.
        waitUntil(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > 1);
        tap(folders, 1); // Public (after the pull-to-refresh header)
        FileListActivity list = open(FileListActivity.class).get();
        // The go button queues the shared files for upload into this folder and opens the transfer
        // screen.
        list.findViewById(R.id.btn_go).performClick();
        open(TaskUIContainer.class);
        File landed = new File(pub, "photo.jpg"); // queued after a.txt, so a.txt was tried before
        // The uploaded file reaching the photo's length is taken as the end of the upload; its
        // bytes are compared next.
        waitUntil(() -> landed.length() == photo.length);
        assertArrayEquals(photo, Files.readAllBytes(landed.toPath()));
        // a.txt still holds old, so with same-file handling off the shared a.txt was refused.
        assertEquals("old", new String(Files.readAllBytes(new File(pub, "a.txt").toPath()), StandardCharsets.UTF_8));
    }
}
