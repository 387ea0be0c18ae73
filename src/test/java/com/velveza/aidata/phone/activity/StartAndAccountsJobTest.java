package com.velveza.aidata.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.cloud.FileIndexActivity;
import com.velveza.aidata.phone.activity.cloud.NasShare;
import com.velveza.aidata.phone.activity.login.AccountChooser;
import com.velveza.aidata.phone.activity.login.DropboxTokenActivity;
import com.velveza.aidata.phone.activity.login.LoginByCloudIdActivity;
import com.velveza.aidata.phone.activity.login.LoginByFTPActivity;
import com.velveza.aidata.phone.activity.login.LoginByHostIpActivity;
import com.velveza.aidata.phone.activity.setting.SettingsActivity;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.ParamsIntent;
import com.velveza.aidata.phone.task.TaskUIContainer;
import com.velveza.aidata.phone.utility.adapter.module.CloudListItem;
import com.velveza.aidata.phone.utility.helper.HelperLogin;
import com.velveza.aidata.phone.utility.helper.HelperLoginFromLibrary;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.autoscan.AutoScan;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.velveza.library.login.Define;
import com.velveza.library.login.Server;
import com.velveza.nasdata.R;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ftp.FtpServerMain;
import stubs.nas.NasAnnouncer;
import stubs.nas.NasServer;

/**
 * Jobs J1-J8 and J13 (../shared/JOBS.md), each from the app's start (the manifest's launcher entry)
 * against the NAS replacement on 127.0.0.1; the cloud-ID relay and Wake-on-LAN settings point here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AiDataApp.class)
public class StartAndAccountsJobTest {
    /**
     * Robolectric supplies the application per test, so preferences and databases written here do
     * not carry into the next test.
     */
    private final AiDataApp app = (AiDataApp) RuntimeEnvironment.getApplication();
    /**
     * Controllers of the screens currently shown, the last one being the top; `show` and `back`
     * keep it in stack order.
     */
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    /**
     * Set back to null by a test that stops the server itself, so `stopNas` does not stop it
     * twice.
     */
    private NasServer nas;
    private int port;

    @Before
    public void startNas() throws Exception {
        // The NAS shares the subfolders of this temporary folder, and the "Public" one is what the
        // shared-folder checks wait for.
        File folder = Files.createTempDirectory("nas").toFile();
        new File(folder, "Public").mkdirs();
        // The cloud ID set here is the one `cloudIdSignInScreen` types, so the relay can resolve
        // it.
        nas = new NasServer(folder, "admin", "secret").setCloudId("mynas");
        // Port 0 lets the server pick a free port; the one it returns is used for all
        // host-and-port sign-ins and URLs below.
        port = nas.start(0);
        // The relay URL points at the NAS itself, so cloud-ID sign-ins resolve through the same
        // server; `commit` writes it before any screen reads it.
        app.getSharedPreferences(Define.PREFS, Context.MODE_PRIVATE).edit()
                .putString(Define.KEY_RELAY_URL, "http://127.0.0.1:" + port).commit();
    }

    @After
    public void stopNas() {
        // Null when a test has already stopped the server and cleared the field.
        if (nas != null) {
            nas.stop();
        }
    }

    // ---------------------------------------------------------------- the app's own path

    /** The launcher entry of the manifest, followed to the screen it opens. */
    private CloudActivity start() throws Exception {
        // Asks the package manager for the launcher intent, so the test starts from what the
        // manifest declares and not from a chosen class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        // The launcher screen must finish itself at once; it still sits in `shown` until the next
        // `show` covers and destroys it.
        assertTrue(show(LauncherActivity.class, launch).isFinishing());
        return open(CloudActivity.class);
    }

    /** Shows a screen; the one it covers stops, and is destroyed if it finished, as on a phone. */
    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // The first screen shown has nothing to cover.
        if (!shown.isEmpty()) {
            ActivityController<? extends Activity> top = shown.get(shown.size() - 1);
            top.pause().stop();
            // Only a finished screen is destroyed and dropped; an unfinished one stays in the list
            // so `back` can return to it.
            if (top.get().isFinishing()) {
                shown.remove(top.destroy());
            }
        }
        // `setup` takes the new screen through create, start and resume before the test touches
        // its views.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        shown.add(screen);
        return screen.get();
    }

    /** Back: the top screen closes and the one below comes back. */
    private void back() {
        // Needs at least two shown screens, as the one below is resumed afterwards.
        ActivityController<? extends Activity> top = shown.remove(shown.size() - 1);
        top.get().finish();
        top.pause().stop().destroy();
        // The uncovered screen gets restart and resume, the calls a phone makes, which lets it
        // reload its rows.
        shown.get(shown.size() - 1).restart().resume();
    }

    /** Waits for the next started screen (logins answer from a pool thread) and checks its class (null: any). */
    private Intent next(Class<?> type) throws Exception {
        // At most 300 tries of 50 ms each, about 15 s, before the test fails.
        for (int i = 0; i < 300; i++) {
            // Runs main-thread work posted by the pool threads, which is where the screens call
            // startActivity.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call removes the intent it returns, so every started screen is checked once,
            // and callers must ask for screens in the order Robolectric hands them out.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (type != null) {
                    assertEquals(type.getName(), next.getComponent().getClassName());
                }
                return next;
            }
            Thread.sleep(50);
        }
        // `fail` throws, so the return below only satisfies the compiler.
        fail("no " + (type == null ? "screen" : type.getSimpleName()) + " started");
        return null;
    }

    /**
     * Waits for the intent of the given class and shows it on top of the stack.
     */
    private <T extends Activity> T open(Class<T> type) throws Exception {
        return show(type, next(type));
    }

    /** A row of the "add an account" popup of the server list. */
    private void popup(CloudActivity list, int row) {
        // The add menu item opens a popup window; its rows are looked up inside that window's
        // content view.
        shadowOf(list).clickMenuItem(R.id.menu_add);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(row).performClick();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Leaves the sign-in to the screen's own button and reads the signed-in account from the
     * Serializable "member" extra of the file index intent that follows.
     */
    private Member signIn(Activity login, String account, String password, boolean auto) throws Exception {
        type(login, R.id.edt_username, account);
        type(login, R.id.edt_password, password);
        ((ToggleButton) login.findViewById(R.id.auto_toggle)).setChecked(auto);
        login.findViewById(R.id.btn_sign_in).performClick();
        return (Member) next(FileIndexActivity.class).getSerializableExtra("member");
    }

    /**
     * The full add-by-host path from a fresh start, using the port the server got in `startNas`.
     */
    private Member addByHostIp(boolean auto) throws Exception {
        CloudActivity list = start();
        popup(list, R.id.rlvbtn_login_by_hostip);
        LoginByHostIpActivity login = open(LoginByHostIpActivity.class);
        type(login, R.id.edt_host_ip, "127.0.0.1");
        type(login, R.id.edt_port, String.valueOf(port));
        return signIn(login, "admin", "secret", auto);
    }

    /** The cloud-ID sign-in screen from the start, with the relay's ID typed. */
    private LoginByCloudIdActivity cloudIdSignInScreen() throws Exception {
        // Goes through a new start each time, so the popup belongs to a freshly shown server list.
        popup(start(), R.id.rlvbtn_login_by_cloud_id);
        LoginByCloudIdActivity login = open(LoginByCloudIdActivity.class);
        type(login, R.id.edt_cloud_id, "mynas");
        return login;
    }

    /** Taps row i of the server list (as the row's own view does). */
    private static void tapRow(CloudActivity list, int i, int view) {
        // The row view is built from the adapter with no view to reuse, and the click goes to the
        // listener that view carries.
        ListView rows = list.findViewById(R.id.lsv_cloud_list);
        rows.getAdapter().getView(i, null, rows).findViewById(view).performClick();
    }

    /**
     * Idles first so the dialog is shown, then taps its positive button and idles again so work
     * posted by the button's handler runs.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the start, a tap on the saved NAS opens its shared folders. */
    private FileIndexActivity openSaved() throws Exception {
        // Row 0 is the saved NAS only when exactly one account is stored, as every caller
        // arranges.
        tapRow(start(), 0, R.id.server_layout);
        return open(FileIndexActivity.class);
    }

    private String loginCgi(String query) throws Exception {
        // On a status of 400 or above the error stream is read instead, so a refused session still
        // returns its body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/portal/apis/login.cgi?" + query).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The "\\A" delimiter makes the Scanner return the whole body as one token; an empty
            // body would make `next` throw.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j1_startShowsTheSavedAccounts() throws Exception {
        // The first start adds the account; the second start must list it as the single row.
        addByHostIp(false);
        ListView rows = start().findViewById(R.id.lsv_cloud_list);
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void j2_addNasByHostIp() throws Exception {
        Member member = addByHostIp(false);
        assertEquals("127.0.0.1:" + port, member.getHost());
        // Reads the account back from the database by host ID and name, so the check covers what
        // was stored and not just the intent extra.
        Member saved = new DBMember(app).getMember(member.getHostId(), "admin");
        assertEquals("NAS", saved.getServerName());
    }

    @Test
    public void j2_theHostIpScreenOpenedForANasSignsIn() throws Exception {
        // Opens the host-and-port screen directly with the NAS flag, as another screen does,
        // instead of from the add popup.
        LoginByHostIpActivity login = show(LoginByHostIpActivity.class,
                new Intent(app, LoginByHostIpActivity.class).putExtra(ParamsIntent.CLOUD_IS_NAS, true));
        type(login, R.id.edt_host_ip, "127.0.0.1");
        type(login, R.id.edt_port, String.valueOf(port));
        assertEquals("127.0.0.1:" + port, signIn(login, "admin", "secret", false).getHost());
    }

    @Test
    public void j2_aSignInGivenItsOwnListenerTellsItAndATwoPartVersionReads() throws Exception {
        Member member = addByHostIp(false);
        CountDownLatch logon = new CountDownLatch(1);
        // Only `onLogon` counts down; the other callbacks are ignored, so a failed sign-in shows
        // up as the latch timing out.
        new HelperLoginFromLibrary().initLibraryLogin(app, member, new HelperLoginFromLibrary.OnLoginListener() {
            @Override public void onMemberCheck(Member m) { }
            @Override public void onLogon(Server server) { logon.countDown(); }
            @Override public void onFailed() { }
            @Override public void onServerUpdate(String mac, String account) { }
        });
        assertTrue(logon.await(15, TimeUnit.SECONDS));
        // A two-part version is expected to be read back as the three digits "320".
        HelperLogin.setVersion("3.2");
        assertEquals("320", HelperLogin.getVersion());
    }

    @Test
    public void j3_addNasByCloudIdThroughTheRelay() throws Exception {
        // The cloud ID goes to the relay, which is the NAS replacement, so the sign-in ends on
        // that same server.
        LoginByCloudIdActivity login = cloudIdSignInScreen();
        Member member = signIn(login, "admin", "secret", false);
        assertEquals("mynas", member.getCloudId());
        assertEquals(1, new DBMember(app).getMembers().size());
    }

    @Test
    public void j3_aWrongPasswordIsToldAndTheSignInCanBeTriedAgain() throws Exception {
        LoginByCloudIdActivity login = cloudIdSignInScreen();
        type(login, R.id.edt_username, "admin");
        type(login, R.id.edt_password, "wrong");
        login.findViewById(R.id.btn_sign_in).performClick();
        // Polls up to 200 times at 50 ms, about 10 s, for the toast posted when the refused
        // sign-in returns.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.msg_login_error), ShadowToast.getTextOfLatestToast());
        // The button must be clickable again, and the retry below with the right password must
        // then reach the file index.
        assertTrue(login.findViewById(R.id.btn_sign_in).isClickable());
        assertEquals("mynas", signIn(login, "admin", "secret", false).getCloudId());
    }

    @Test
    public void j6_aCloudIdAccountOpensForEditingWithThePortReachedAndSignsInAgain() throws Exception {
        // A cloud-ID account is stored first, so the edit tap below opens the cloud-ID screen.
        signIn(cloudIdSignInScreen(), "admin", "secret", false);
        CloudActivity list = start();
        shadowOf(list).clickMenuItem(R.id.menu_edit);
        tapRow(list, 0, R.id.server_layout);
        Activity edit = open(LoginByCloudIdActivity.class);
        // The edit screen must show the port the relay reached, which is the NAS port from
        // `startNas`.
        assertEquals(String.valueOf(port), ((EditText) edit.findViewById(R.id.edt_port)).getText().toString());
        edit.findViewById(R.id.btn_sign_in).performClick();
        next(FileIndexActivity.class);
    }

    @Test
    public void j4_findNasOnTheLanAndSignIn() throws Exception {
        // Binds the LAN scan to loopback, where the announcement below is made.
        app.getSharedPreferences(AutoScan.PREFS, Context.MODE_PRIVATE).edit()
                .putString(AutoScan.KEY_BIND_ADDRESS, "127.0.0.1").commit();
        // Announced with the HTTP port and HTTPS one above it, so the test can tell which port the
        // sign-in screen fills in.
        JmDNS announcement = NasAnnouncer.announce("LanNAS", port, port + 1);
        try {
            CloudActivity list = start();
            popup(list, R.id.rlvbtn_login_by_auto_discovery);
            AutoScan scan = open(AutoScan.class);
            ListView found = scan.findViewById(R.id.lsv_scan_list);
            // Waits up to 200 polls of 100 ms, about 20 s, for the announced NAS to appear in the
            // scan list.
            for (int i = 0; i < 200 && found.getCount() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            found.performItemClick(null, 0, 0);
            // The scan must hand over the address and the HTTPS port as extras of the
            // host-and-port screen.
            Intent nas1 = next(LoginByHostIpActivity.class);
            assertEquals("127.0.0.1", nas1.getStringExtra("ip"));
            assertEquals(String.valueOf(port + 1), nas1.getStringExtra("httpsport"));
            LoginByHostIpActivity login = show(LoginByHostIpActivity.class, nas1);
            // both offered: plain HTTP first, HTTPS left to choose
            assertEquals(String.valueOf(port), ((EditText) login.findViewById(R.id.edt_port)).getText().toString());
            assertTrue(login.findViewById(R.id.ssl_toggle).isEnabled());
            assertEquals("127.0.0.1:" + port, signIn(login, "admin", "secret", false).getHost());
        } finally {
            announcement.close();
        }
    }

    @Test
    public void j5_openSavedAccountByTapByAutoSignInAndThroughTheAccountChooser() throws Exception {
        // With auto sign-in on, starting the app goes straight to the file index.
        Member first = addByHostIp(true);
        // auto sign-in at start, no tap
        start();
        next(FileIndexActivity.class);

        // a second account on the same NAS: a tap goes through the account chooser
        DBMember db = new DBMember(app);
        Member guest = db.getMember(first.getHostId(), "admin");
        // The copy's ID is cleared so it is stored as a second account, which the count of 2 below
        // checks.
        guest.setId(null);
        guest.setAcct("guest");
        db.add(guest);
        // Clearing the auto sign-in preferences makes the next start wait for a tap instead of
        // signing in alone.
        app.getSharedPreferences("AUTO_SIGNIN_PREF", Context.MODE_PRIVATE).edit().clear().commit();
        tapRow(start(), 0, R.id.server_layout);
        ListView accounts = open(AccountChooser.class).findViewById(R.id.listview_account);
        assertEquals(2, accounts.getAdapter().getCount());
        // The adapter order of the two accounts is not assumed, so the admin row is found by name.
        int admin = ((Member) accounts.getAdapter().getItem(0)).getAcct().equals("admin") ? 0 : 1;
        accounts.getAdapter().getView(admin, null, accounts).performClick();
        assertEquals("admin", ((Member) next(FileIndexActivity.class).getSerializableExtra("member")).getAcct());
    }

    @Test
    public void j6_editThenRemoveASavedAccount() throws Exception {
        addByHostIp(false);
        CloudActivity list = start();
        shadowOf(list).clickMenuItem(R.id.menu_edit);
        tapRow(list, 0, R.id.server_layout);
        // The edit screen's class is not fixed here, so any started intent is taken and its class
        // loaded by name.
        Intent edit = next(null);
        Activity login = show(Class.forName(edit.getComponent().getClassName()).asSubclass(Activity.class), edit);
        assertEquals("admin", ((EditText) login.findViewById(R.id.edt_username)).getText().toString());

        // Closing the editor resumes the server list, whose edit mode is switched on again before
        // the remove tap.
        back();
        shadowOf(list).clickMenuItem(R.id.menu_edit);
        // The remove button only answers in edit mode; the confirmation dialog has to be accepted
        // before the account goes.
        tapRow(list, 0, R.id.imgbtn_cloud_logout);
        confirm();
        assertTrue(new DBMember(app).getMembers().isEmpty());
        assertEquals(0, ((ListView) list.findViewById(R.id.lsv_cloud_list)).getAdapter().getCount());
    }

    @Test
    public void j7_wakeASavedNas() throws Exception {
        addByHostIp(false);
        // Bound to loopback on a free port that the Wake-on-LAN settings point to; the 10 s
        // timeout makes `receive` throw instead of waiting forever.
        try (DatagramSocket lan = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            lan.setSoTimeout(10000);
            app.getSharedPreferences(Define.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(Define.KEY_WOL_ADDRESS, "127.0.0.1")
                    .putString(Define.KEY_WOL_PORT, String.valueOf(lan.getLocalPort())).commit();
            tapRow(start(), 0, R.id.wol_icon);
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            lan.receive(packet);
            // 102 bytes is the standard Wake-on-LAN magic packet: six header bytes, then the MAC
            // address repeated sixteen times.
            assertEquals(102, packet.getLength());
            // Byte 6 is the first byte of the first MAC copy after the header.
            assertEquals(0x02, packet.getData()[6]);
        }
    }

    @Test
    public void j8_signOutEndsTheSessionAndExitLeavesTheApp() throws Exception {
        addByHostIp(false);
        FileIndexActivity index = openSaved();
        // The session ID comes from the login library's static user, set by the sign-in that
        // `openSaved` made.
        String sid = com.velveza.library.login.User.getSid();
        // The revive call answers with a body containing "true" while the session is alive on the
        // NAS.
        assertTrue(loginCgi("act=revive&sid=" + sid).contains("true"));

        index.showConfirmSignOutDialog(index, index.members.get(0));
        confirm();
        Intent list = next(CloudActivity.class);
        // The default of true makes this pass only if the extra is present and false.
        assertFalse(list.getBooleanExtra("from_launcher", true));
        // The sign-out reaches the NAS asynchronously, so this polls up to 100 times at 50 ms
        // until the session is gone.
        for (int i = 0; i < 100 && loginCgi("act=revive&sid=" + sid).contains("true"); i++) {
            Thread.sleep(50);
        }
        assertFalse(loginCgi("act=revive&sid=" + sid).contains("true"));

        index.showConfirmExitDialog(index, index.members.get(0));
        confirm();
        Intent finish = next(FinishActivity.class); // started last (Robolectric hands out the latest first)
        next(CloudActivity.class);
        // The finish screen must end itself as soon as it is set up, which is how exit leaves the
        // app.
        assertTrue(Robolectric.buildActivity(FinishActivity.class, finish).setup().get().isFinishing());
    }

    @Test
    public void j9_addAnFtpServer() throws Exception {
        File root = Files.createTempDirectory("ftp").toFile();
        // An FTP server on a free port under a temporary root, with its own user and password.
        FtpServerMain ftp = new FtpServerMain(0, root, "tester", "secret", false).start();
        try {
            CloudActivity list = start();
            popup(list, R.id.rlvbtn_login_by_ftp);
            Activity login = open(LoginByFTPActivity.class);
            type(login, R.id.edt_add_cloud_ftp_host, "127.0.0.1");
            type(login, R.id.edt_add_cloud_ftp_port, String.valueOf(ftp.getPort()));
            type(login, R.id.edt_add_cloud_ftp_username, "tester");
            type(login, R.id.edt_add_cloud_ftp_password, "secret");
            login.findViewById(R.id.btn_sign_in).performClick();
            // Polls up to about 10 s for the FTP sign-in screen to finish itself once the account
            // is saved.
            for (int i = 0; i < 200 && !login.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Going back resumes the server list so it shows the new FTP row.
            back();
            ListView rows = list.findViewById(R.id.lsv_cloud_list);
            assertEquals(1, rows.getAdapter().getCount());
            assertEquals(EnumMember.Type.FTP, ((CloudListItem) rows.getAdapter().getItem(0)).getCloudType());
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void j10to12_theCloudRowsOpenTheirSignIn() throws Exception {
        // Registers an activity for a market: search view intent on the shadow package manager
        // before any cloud row is tapped.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), store);
        CloudActivity list = start();
        // The popup is opened again for each row, and each started screen is taken in order from
        // the same list.
        popup(list, R.id.rlvbtn_login_by_dropbox);
        next(DropboxTokenActivity.class);
        popup(list, R.id.rlvbtn_login_by_boxnet);
        next(OAuthActivity.class);
        popup(list, R.id.rlvbtn_login_by_google_drive);
        next(GoogleSignInStandInActivity.class);
    }

    @Test
    public void j8_backFromTheBackgroundWithTheNasGoneTheAppStartsAgain() throws Exception {
        addByHostIp(false);
        openSaved();
        // The server is stopped and the field cleared, so `stopNas` skips it.
        nas.stop();
        nas = null;
        awayAndBack();
        // Returning from the background with the NAS unreachable must start the launcher again.
        next(LauncherActivity.class);
    }

    @Test
    public void j8_backFromTheBackgroundAfterTheNasEndedTheSessionTheAppSignsInAgain() throws Exception {
        addByHostIp(true);
        start();
        open(FileIndexActivity.class);
        // The NAS ends the session on its side while the app still holds it.
        loginCgi("act=logout&sid=" + com.velveza.library.login.User.getSid());
        awayAndBack();
        // The launcher is shown and finishes, then the list signs in again by itself because the
        // account was added with auto sign-in.
        show(LauncherActivity.class, next(LauncherActivity.class));
        open(CloudActivity.class);
        next(FileIndexActivity.class);
    }

    @Test
    public void j8_aReviveReloadsTheSharedFoldersOnce() throws Exception {
        addByHostIp(false);
        FileIndexActivity index = openSaved();
        // The shared-folder list is filled only after the folders arrive, hence the wait for the
        // "Public" row.
        ListView shares = NasShare.rows(index, R.id.lsv_folders);
        NasShare.waitUntil(() -> NasShare.row(shares, "Public") > 0);
        int count = shares.getAdapter().getCount();
        // Keeps the adapter instance so the wait below can tell when the list has been reloaded.
        Object loaded = shares.getAdapter();
        // The broadcast carries the same member as the file index, as a revive of that account
        // sends it.
        app.sendBroadcast(new Intent("server_list_filter").putExtra("action", "revive")
                .putExtra("member", index.getIntent().getSerializableExtra("member")));
        NasShare.waitUntil(() -> shares.getAdapter() != loaded);
        // The row count after the reload matches the first load, so the folders were loaded once
        // and not added a second time.
        assertEquals(count, shares.getAdapter().getCount());
    }

    /** The top screen goes to the background for more than 2 s and comes back. */
    private void awayAndBack() throws InterruptedException {
        // Only the top screen is paused and resumed; the 2.1 s sleep is just over the 2 s the
        // method's comment names.
        ActivityController<? extends Activity> top = shown.get(shown.size() - 1);
        top.pause();
        Thread.sleep(2100);
        top.resume();
    }

    @Test
    public void j13_drawerReachesTransfersSettingsAndAnotherAccount() throws Exception {
        addByHostIp(false);
        FileIndexActivity index = openSaved();
        // Builds the action bar and drawer for the first member before the drawer items are
        // clicked.
        index.setActionBar(index.members.get(0));
        index.mDrawerList.performItemClick(null, 0, 0);
        // The first drawer item opens transfers for the NAS account type, given as the
        // "cloud_type" extra.
        assertEquals(EnumMember.Type.Velveza.getValue(), next(TaskUIContainer.class).getExtras().get("cloud_type"));
        index.mDrawerList.performItemClick(null, 1, 1);
        next(SettingsActivity.class);
        // The third item opens the server list in switch-server mode, from which the saved NAS is
        // signed in again.
        index.mDrawerList.performItemClick(null, 3, 0);
        assertTrue(open(CloudActivity.class).getIntent().getBooleanExtra("switch_server", false));
        next(FileIndexActivity.class);
    }
}
