package com.velveza.task;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import as.arc.tools.des3.Des3;

import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.helper.GoogleSignInStandIn;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.aidata.phone.utility.UtilDownload;
import com.velveza.aidata.phone.utility.UtilDownloadProperties;
import com.velveza.aidata.phone.utility.UtilUpload;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import stubs.ftp.FtpServerMain;
import stubs.googledrive.DriveServer;

/** Shared set-up of the transfer tests: fresh singletons, a NAS session, files, waiting. */
public final class TransferFixture {
    private TransferFixture() {
    }

    /**
     * The transfer helpers are process singletons holding the first test's context and state
     * (a queue marked running), and FileProvider keeps the folders of the first test's app in a
     * static map: dropped before and after each test.
     */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{TaskDBHelper.class, DownloadHelper.class, UploadHelper.class, UtilDownload.class,
                UtilUpload.class, UtilDownloadProperties.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Signs in to the NAS replacement as admin/secret and returns the session id. */
    public static String login(int port) throws Exception {
        URL url = new URL("http://127.0.0.1:" + port + "/portal/apis/login.cgi?act=login&account=admin&password=secret");
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("sid");
        }
    }

    /** The account of server's user Tester (password secret) as the FTP sign-in saves it. */
    public static Member ftpAccount(FtpServerMain server) throws Exception {
        Member member = new Member(EnumMember.Type.FTP);
        member.setHost("127.0.0.1");
        member.setPort(String.valueOf(server.getPort()));
        member.setAcct("Tester");
        member.setPw(Des3.encode("secret"));
        return member;
    }

    /** The app pointed at the Drive replacement (token drive-token) and signed in; the account's member. */
    public static Member googleDrive(Context app, DriveServer server) {
        HelperGoogleDrive.clear();
        new HelperSetting(app).setGoogleDriveRootUrl(server.rootUrl());
        GoogleSignInStandIn.setToken(app, "me@example.com", "drive-token");
        Member member = new Member(EnumMember.Type.GoogleDrive);
        member.setAcct("me@example.com");
        return member;
    }

    public static byte[] write(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
