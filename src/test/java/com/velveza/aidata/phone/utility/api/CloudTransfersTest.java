package com.velveza.aidata.phone.utility.api;

import static com.velveza.task.TransferFixture.ftpAccount;
import static com.velveza.task.TransferFixture.resetSingletons;
import static com.velveza.task.TransferFixture.waitFor;
import static com.velveza.task.TransferFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.box.boxandroidlibv2.LocalBoxAccount;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.UtilDownload;
import com.velveza.aidata.phone.utility.UtilUpload;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.boxnet.BoxnetGetFileList;
import com.velveza.aidata.phone.utility.api.files.dropbox.DropboxGetFileList;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPGetFileList;
import com.velveza.aidata.phone.utility.api.files.googledrive.GoogleDriveGetFileList;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.aidata.phone.utility.helper.HelperDropboxClient;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.task.TransferFixture;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dropbox.DropboxServer;
import stubs.googledrive.DriveServer;
import stubs.ftp.FtpServerMain;

/**
 * J27 and J28 for the cloud types through the queue, as the file list and the upload picker start
 * it: UtilDownload and UtilUpload with a file and a folder, against each type's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTransfersTest {
    /**
     * A fresh temporary folder per test holds the picked local files and each server's root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    /**
     * The download target; setUp creates it and stores it as the app's storage path.
     */
    private final File local = new File(Environment.getExternalStorageDirectory(), "NASdata");
    private byte[] upFile;
    private byte[] upInFolder;
    /**
     * The local entries to upload, filled by setUp in picking order: up.bin, then the folder trip.
     */
    private final ArrayList<FileData> upload = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the activity is built, so UtilDownload and UtilUpload
        // instances from an earlier test are not reused.
        resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        local.mkdirs();
        new HelperSetting(activity).setStoragePath(local.getPath());
        // The picked folder trip lies in a folder whose name starts with trip's.
        File outbox = tmp.newFolder("trips");
        // The upload set has three files: up.bin with 300000 bytes, trip/d.txt with 700 and
        // trip/e.txt with 800. That is the child count of 3 and the 3 upload detail rows that
        // transfer waits for.
        upFile = write(new File(outbox, "up.bin"), 300000);
        upInFolder = write(new File(outbox, "trip/d.txt"), 700);
        write(new File(outbox, "trip/e.txt"), 800);
        upload.add(localItem(new File(outbox, "up.bin")));
        upload.add(localItem(new File(outbox, "trip")));
    }

    @After
    public void tearDown() throws Exception {
        resetSingletons();
    }

    /** A picked local entry, as UploadActivity and the share screen make it. */
    private static FileData localItem(File file) {
        // The id is the full local path and the name is the last path element. Directories get the
        // Folder kind and everything else gets Other; the size is File.length() as a Double.
        FileData item = new FileData();
        item.setId(file.getPath());
        item.setName(file.getName());
        item.setSize(Double.valueOf(file.length()));
        item.setKind(file.isDirectory() ? EnumFile.Kind.Folder : EnumFile.Kind.Other);
        return item;
    }

    /**
     * Starts the task, polls until its status is FINISHED, then reads the result with a 1-second
     * timeout, so a task that ends without a result fails rather than blocking.
     */
    private static <R> R run(AsyncTask<Void, Void, R> task) throws Exception {
        task.execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task.get(1, TimeUnit.SECONDS);
    }

    private boolean queueDone(boolean download) {
        // A null table reads as not done. An empty list passes allMatch, so no rows also reads as
        // done, and callers pair this check with a file that must exist or a row count.
        ArrayList<TaskInfo> rows = TaskDBHelper.getInstance(activity).getTaskDetailInfo(download);
        return rows != null && rows.stream().allMatch(r -> r.getIsComplete().equals("true"));
    }

    /** Downloads the listed entries of remote folder into the download folder, then uploads the picked ones there. */
    private void transfer(EnumMember.Type type, Member member, ArrayList<FileData> listed, String folder) throws Exception {
        // With one folder argument, the remote folder id or path is also the common parent.
        transfer(type, member, listed, folder, folder);
    }

    private void transfer(EnumMember.Type type, Member member, ArrayList<FileData> listed, String folder, String parent)
            throws Exception {
        // The cloud type and account, then the common parent, are set before initialDownload
        // starts the queue with the listed entries.
        UtilDownload download = UtilDownload.getInstance(activity);
        download.setCloudType(type.name(), member);
        download.setCommonParent(parent);
        download.initialDownload(activity, listed);
        // sub/c.txt lies inside the listed folder sub, so the wait passes only once that folder's
        // contents have landed and every download row reads "true".
        waitFor(() -> new File(local, "sub/c.txt").exists() && queueDone(true));

        UtilUpload up = UtilUpload.getInstance(activity);
        // The upload target is the remote folder given as folder: an id for Box and Drive, a path
        // for Dropbox and FTP.
        up.setCloudType(type.name(), member);
        up.setUploadTarget(folder);
        up.initialUpload(activity, upload);
        // Three rows are needed because an empty or half-filled table can already pass queueDone.
        waitFor(() -> queueDone(false) && TaskDBHelper.getInstance(activity).getTaskDetailInfo(false).size() == 3);
        // the upload task counts each file, those in the folder too
        assertEquals("3", TaskDBHelper.getInstance(activity).getTaskInfo(false).get(0).getChildCount());
    }

    private void assertBothWays(byte[] a, byte[] c, File remote) throws Exception {
        // The listed entries land at the top of NASdata as a.bin and sub/c.txt, not under a docs
        // folder; the uploads are read from the server's docs folder.
        assertArrayEquals(a, Files.readAllBytes(new File(local, "a.bin").toPath()));
        assertArrayEquals(c, Files.readAllBytes(new File(local, "sub/c.txt").toPath()));
        assertArrayEquals(upFile, Files.readAllBytes(new File(remote, "up.bin").toPath()));
        assertArrayEquals(upInFolder, Files.readAllBytes(new File(remote, "trip/d.txt").toPath()));
    }

    @Test
    public void dropbox() throws Exception {
        File root = tmp.newFolder("dropbox");
        byte[] a = write(new File(root, "docs/a.bin"), 200000);
        byte[] c = write(new File(root, "docs/sub/c.txt"), 500);
        DropboxServer server = DropboxServer.start(0, root, "tok");
        try {
            // The Dropbox helper is pointed at the stub's base URL, and the stored access token
            // matches the token the stub was started with.
            HelperDropboxClient.setServer(activity, server.getBaseUrl());
            // The account as the Dropbox sign-in leaves it.
            activity.getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit().putString("ACCESS_TOKEN", "tok").commit();
            Member member = new Member(EnumMember.Type.Dropbox);
            member.setAcct("tok");
            member.setSid("tok");
            DropboxGetFileList list = new DropboxGetFileList(activity, member, "/docs", false);
            run(list);
            transfer(EnumMember.Type.Dropbox, member, list.getFileList(), "/docs");
            assertBothWays(a, c, new File(root, "docs"));
        } finally {
            server.stop();
        }
    }

    /** The Box listing as the file list runs it. */
    private static final class BoxList extends BoxnetGetFileList {
        BoxList(Activity activity, Member member, String folderId) {
            super(activity, member, folderId);
        }

        ArrayList<FileData> files() throws Exception {
            run(this);
            return getFileList();
        }
    }

    @Test
    public void box() throws Exception {
        File root = tmp.newFolder("box");
        byte[] a = write(new File(root, "docs/a.bin"), 200000);
        byte[] c = write(new File(root, "docs/sub/c.txt"), 500);
        // The local Box account keeps its data under the test's box folder. The helper's static
        // client is cleared before tokens are issued, so it is built again for this account.
        System.setProperty(LocalBoxAccount.ROOT_PROPERTY, root.getPath());
        HelperBoxNet.mClient = null;
        BoxAndroidOAuthData oauth = LocalBoxAccount.get(activity).issueTokens();
        Member member = new Member(EnumMember.Type.BoxNet);
        // The access token is stored as the account's sid and the refresh token as its password.
        member.setSid(oauth.getAccessToken());
        member.setPw(oauth.getRefreshToken());
        // e.txt lies two levels below docs and is written before any listing; transfer waits only
        // for sub/c.txt, so the test waits for e.txt on its own at the end.
        byte[] e = write(new File(root, "docs/sub/deep/e.txt"), 300);
        // Listing folder id "0" gives the top level, and its first entry's id is the docs folder
        // that is then listed and transferred.
        String docs = new BoxList(activity, member, "0").files().get(0).getId();
        // A file list that downloaded before has closed since.
        Activity closed = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance is called with an activity that is then finished, before transfer calls
        // getInstance again with the live activity.
        UtilDownload.getInstance(closed);
        closed.finish();
        // The file list's navigation path, "/Box.Net/docs", is the common parent.
        transfer(EnumMember.Type.BoxNet, member, new BoxList(activity, member, docs).files(), docs, "/Box.Net/docs");
        assertBothWays(a, c, new File(root, "docs"));
        waitFor(() -> new File(local, "sub/deep/e.txt").length() == e.length);
    }

    private static FileData named(ArrayList<FileData> files, String name) {
        // findFirst().get() throws NoSuchElementException when no entry has that name.
        return files.stream().filter(f -> f.getName().equals(name)).findFirst().get();
    }

    @Test
    public void googleDrive() throws Exception {
        File root = tmp.newFolder("drive");
        byte[] a = write(new File(root, "docs/a.bin"), 200000);
        byte[] c = write(new File(root, "docs/sub/c.txt"), 500);
        DriveServer server = DriveServer.start(0, root.toPath(), "drive-token");
        try {
            Member member = TransferFixture.googleDrive(activity, server);
            GoogleDriveGetFileList top = new GoogleDriveGetFileList(activity, member);
            run(top);
            // The top-level listing gives the docs id; the transfer works on that id, while the
            // common parent is the navigation path built below.
            String docs = named(top.getFileList(), "docs").getId();
            // The file list's navigation path into docs.
            AiDataApp.putNaviPath("Google Drive");
            AiDataApp.putNaviPath("docs");
            GoogleDriveGetFileList list = new GoogleDriveGetFileList(activity, member, docs);
            run(list);
            transfer(EnumMember.Type.GoogleDrive, member, list.getFileList(), docs, AiDataApp.getNaviPath());
            assertBothWays(a, c, new File(root, "docs"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void ftp() throws Exception {
        File root = tmp.newFolder("ftp");
        byte[] a = write(new File(root, "docs/a.bin"), 200000);
        byte[] c = write(new File(root, "docs/sub/c.txt"), 500);
        FtpServerMain server = new FtpServerMain(0, root, "Tester", "secret", true).start();
        try {
            Member member = ftpAccount(server);
            FTPGetFileList list = new FTPGetFileList(activity, member, "/docs");
            run(list);
            transfer(EnumMember.Type.FTP, member, list.getFileList(), "/docs");
            assertBothWays(a, c, new File(root, "docs"));
        } finally {
            server.stop();
        }
    }
}
