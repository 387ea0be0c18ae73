/*
 * Runs the app's Dropbox tasks and HelperDropbox against DropboxServer, which serves the temporary
 * folder root for one token. HelperDropboxClient.setServer points the client at that server's base
 * URL, and a stored access token plus a member whose acct is that token make the account look
 * linked. Each task goes through run, which waits up to thirty seconds and then drains the main
 * looper. The server matches paths without regard to case: tests create "Dest" or "Old" on disk
 * but address them as "/dest" or "/old", and search returns lower-case ids such as "/reports/q1
 * report.pdf". tearDown stops the server and clears the static AuthActivity.result.
 */
package com.velveza.aidata.phone.utility.api.files.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.files.FileMetadata;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velveza.aidata.phone.activity.login.DropboxTokenActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperDropbox;
import com.velveza.aidata.phone.utility.helper.HelperDropboxClient;
import com.velveza.aidata.phone.utility.helper.db.DBMember;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.dropbox.DropboxServer;

/** Dropbox jobs through the app's tasks and HelperDropbox, on the real SDK against stubs/dropbox. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {
    /**
     * The server is started with this token; the stored preference and the member both carry it.
     */
    private static final String TOKEN = "tok-2";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxServer server;
    private File root;
    private Activity activity;
    private Member member;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("dropbox");
        // Each test starts its own server on its own folder and stops it in tearDown.
        server = DropboxServer.start(0, root, TOKEN);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HelperDropboxClient.setServer(activity, server.getBaseUrl());
        // A linked account, as HelperDropbox.setPrefAccessToken leaves it.
        activity.getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit().putString("ACCESS_TOKEN", TOKEN).commit();
        member = new Member(EnumMember.Type.Dropbox);
        // The tasks read the token from acct.
        member.setAcct(TOKEN);
    }

    @After
    public void tearDown() {
        server.stop();
        // The field is static, so clearing it keeps one test's sign-in result from reaching the
        // next.
        AuthActivity.result = null;
    }

    private static <R> R run(AsyncTask<Void, Void, R> task) throws Exception {
        // get throws TimeoutException after thirty seconds; idling then runs what the task posted
        // to the main looper.
        R result = task.execute().get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Writes the text as UTF-8 after creating any missing parent folders.
     */
    private File put(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Only id and name are set; the name is the part after the last slash, so "/old" gives "old"
     * and "/a.txt" gives "a.txt".
     */
    private static FileData item(String id) {
        FileData f = new FileData();
        f.setId(id);
        f.setName(id.substring(id.lastIndexOf('/') + 1));
        return f;
    }

    /**
     * Keeps the listing order so tests can compare it directly.
     */
    private static ArrayList<String> names(ArrayList<FileData> list) {
        ArrayList<String> names = new ArrayList<String>();
        for (FileData f : list) names.add(f.getName());
        return names;
    }

    @Test
    public void j10LinksAnAccountThroughTheSignInStandIn() throws Exception {
        // Clearing the preferences removes the stored token, so isLogin must report false.
        activity.getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit().clear().commit();
        HelperDropbox helper = new HelperDropbox(activity);
        assertFalse(helper.isLogin());

        helper.login();
        Intent started = shadowOf(activity).getNextStartedActivity();
        DropboxTokenActivity signIn = Robolectric.buildActivity(DropboxTokenActivity.class, started).setup().get();
        // The form is the first child of the content view; its children are, in order, the server
        // URL field, the token field and the button.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(server.getBaseUrl());
        ((EditText) form.getChildAt(1)).setText(TOKEN);
        form.getChildAt(2).performClick();
        assertTrue(signIn.isFinishing());

        // setLogin stores a Dropbox member whose sid is the token, and the listing that follows
        // proves the token works.
        helper.setLogin(); // what CloudActivity.onResume does on return
        assertTrue(new DBMember(activity).isDropbox());
        assertEquals(TOKEN, new DBMember(activity).getMember("Dropbox", TOKEN).getSid());
        assertEquals(TOKEN, helper.getPrefAccessToken());
        assertTrue(run(new DropboxGetFileList(activity, member, "", false)));
    }

    @Test
    public void j15ListsAFolderOverSeveralPagesFoldersFirst() throws Exception {
        put("b.txt", "b");
        put("a.jpg", "a");
        put("Photos/x.jpg", "x");
        // With a page size of 2, three entries need two pages, so the task has to follow the
        // continuation to return all three.
        server.setPageSize(2);

        DropboxGetFileList list = new DropboxGetFileList(activity, member, "", false);
        assertTrue(run(list));
        // The folder comes first, then files by name; a.jpg is classed as Image.
        assertEquals(Arrays.asList("Photos", "a.jpg", "b.txt"), names(list.getFileList()));
        assertEquals(EnumFile.Kind.Folder, list.getFileList().get(0).getKind());
        assertEquals(EnumFile.Kind.Image, list.getFileList().get(1).getKind());

        DropboxGetFileList sub = new DropboxGetFileList(activity, member, list.getFileList().get(0).getId(), false);
        assertTrue(run(sub));
        assertEquals(Arrays.asList("x.jpg"), names(sub.getFileList()));
    }

    @Test
    public void j16SearchFindsMatchingFoldersAndFiles() throws Exception {
        put("Reports/q1 report.pdf", "q");
        put("report-2019.txt", "r");
        put("other.txt", "o");

        // "report" matches the folder Reports, q1 report.pdf inside it and report-2019.txt, but
        // not other.txt.
        DropboxSearch search = new DropboxSearch(activity, member, "", "report", 500, false);
        assertTrue(run(search));
        assertEquals(Arrays.asList("Reports", "q1 report.pdf", "report-2019.txt"), names(search.getFileList()));
        assertEquals(EnumFile.Kind.Folder, search.getFileList().get(0).getKind());
        assertEquals("/reports/q1 report.pdf", search.getFileList().get(1).getId());
    }

    @Test
    public void j17CreatesAFolderOnceAndReportsTheConflictAfter() throws Exception {
        assertTrue(run(new DropboxCreateFolder(activity, member, "/New Folder")).isSuccess());
        assertTrue(new File(root, "New Folder").isDirectory());
        assertFalse(run(new DropboxCreateFolder(activity, member, "/New Folder")).isSuccess());
    }

    @Test
    public void j18RenamesAFolder() throws Exception {
        put("Photos/x.jpg", "x");
        // With no list, from and to paths and false, DropboxMove renames; the folder's contents
        // move with it.
        assertTrue(run(new DropboxMove(activity, member, null, "/Photos", "/Pictures", false)).isSuccess());
        assertTrue(new File(root, "Pictures/x.jpg").isFile());
        assertFalse(new File(root, "Photos").exists());
    }

    @Test
    public void j19DeletesFilesAndFolders() throws Exception {
        put("a.txt", "a");
        put("Old/b.txt", "b");
        // "/old" reaches the folder Old on disk, and the folder goes with its content.
        assertTrue(run(new DropboxDelete(activity, member, new ArrayList<FileData>(
                Arrays.asList(item("/a.txt"), item("/old"))))).isSuccess());
        assertFalse(new File(root, "a.txt").exists());
        assertFalse(new File(root, "Old").exists());
    }

    @Test
    public void j19AFailedDeleteIsReportedThoughALaterOneSucceeds() throws Exception {
        put("a.txt", "a");
        // "/gone.txt" fails first, yet "/a.txt" is still deleted; the batch as a whole reports
        // failure.
        assertFalse(run(new DropboxDelete(activity, member, new ArrayList<FileData>(
                Arrays.asList(item("/gone.txt"), item("/a.txt"))))).isSuccess());
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void j20CopiesAndMovesIntoAnotherFolder() throws Exception {
        put("a.txt", "a");
        put("b.txt", "b");
        new File(root, "Dest").mkdir();

        // "/dest" reaches the folder created as Dest, and the copy leaves a.txt in place.
        assertTrue(run(new DropboxCopy(activity, member, new ArrayList<FileData>(Arrays.asList(item("/a.txt"))), "/dest")).isSuccess());
        assertTrue(new File(root, "a.txt").isFile());
        assertTrue(new File(root, "Dest/a.txt").isFile());
        // This form takes a list, null, a target folder and true, and moves the files into the
        // folder.
        assertTrue(run(new DropboxMove(activity, member, new ArrayList<FileData>(Arrays.asList(item("/b.txt"))), null, "/dest", true)).isSuccess());
        assertFalse(new File(root, "b.txt").exists());
        assertTrue(new File(root, "Dest/b.txt").isFile());
    }

    @Test
    public void j24SharesAFileTwiceWithTheSameWorkingLink() throws Exception {
        put("a.txt", "shared text");
        ArrayList<FileData> files = new ArrayList<FileData>(Arrays.asList(item("/a.txt")));

        DropboxShare share = new DropboxShare(activity, member, files);
        assertTrue(run(share).isSuccess());
        // Fetching the link returns the file's text, so it is a working link; sharing again
        // returns the same link.
        String link = share.getLinks();
        try (InputStream in = new URL(link).openStream()) {
            assertEquals("shared text", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        DropboxShare again = new DropboxShare(activity, member, files);
        assertTrue(run(again).isSuccess());
        assertEquals(link, again.getLinks());
    }

    @Test
    public void j25OpensAFileByDownloadingItIntact() throws Exception {
        // 200,000 seeded random bytes, so any dropped or reordered chunk fails the byte
        // comparison.
        byte[] data = new byte[200000];
        new java.util.Random(3).nextBytes(data);
        Files.write(new File(root, "Song.mp3").toPath(), data);
        HelperDropbox helper = new HelperDropbox(activity);
        assertTrue(helper.isLogin());

        File cache = tmp.newFile("song.mp3");
        // The lower-case path reaches Song.mp3; isOpen then checks that the download closed its
        // file.
        assertNotNull(helper.download(cache, "/song.mp3"));
        assertArrayEquals(data, Files.readAllBytes(cache.toPath()));
        assertFalse(isOpen(cache));
        // By its metadata, into a folder.
        File folder = tmp.newFolder("by-metadata");
        FileMetadata song = (FileMetadata) helper.getClient(TOKEN).files().getMetadata("/song.mp3");
        // Downloading by metadata into a folder names the file as the server has it, "Song.mp3".
        assertNotNull(helper.download(folder, song));
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "Song.mp3").toPath()));
        assertFalse(isOpen(new File(folder, "Song.mp3")));
    }

    /** Whether this process still holds the file open. */
    private static boolean isOpen(File file) throws IOException {
        // toRealPath resolves links so the path can be compared with the targets of /proc/self/fd,
        // which exists only on Linux.
        Path real = file.toPath().toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(real)) return true;
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    @Test
    public void j27SizesAFolderWithItsSubfoldersBeforeDownload() throws Exception {
        put("Album/a.jpg", "12345");
        put("Album/Live/b.mp3", "1234567");
        HelperDropbox helper = new HelperDropbox(activity);
        assertTrue(helper.isLogin());

        ArrayList<FileData> files = new ArrayList<FileData>();
        // Recurses into Live and collects only the two files.
        helper.getAllSubFileList(files, "/album");
        assertEquals(2, files.size());
        // 5 bytes for a.jpg plus 7 for b.mp3 gives 12.
        assertEquals(12, helper.getAllSubFileSize(files));
    }

    @Test
    public void j26MakesAThumbnailInTheCacheFolder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.write(new File(root, "p.png").toPath(), png.toByteArray());
        ImageLoader loader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, initialised once across tests.
        if (!loader.isInited()) loader.init(ImageLoaderConfiguration.createDefault(activity));
        HelperDropbox helper = new HelperDropbox(activity);
        // The result is not checked; the call comes before displayThumbnail, as isLogin does
        // before the other helper calls.
        helper.isLogin();

        helper.displayThumbnail(new ImageView(activity), "/p.png", loader, new DisplayImageOptions.Builder().build());
        // The thumbnail is named from the path's hashCode with a .jpg ending in the app's external
        // cache folder.
        File thumb = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/com.velveza.aidata.phone/cache/" + "/p.png".hashCode() + ".jpg");
        BufferedImage image = null;
        // The thumbnail is written in the background, so the loop polls every 100 ms for up to 30
        // seconds. A read that fails while the file is still being written counts as not ready.
        for (int i = 0; i < 300 && image == null; i++) {
            Thread.sleep(100);
            try {
                image = thumb.length() > 0 ? ImageIO.read(thumb) : null;
            } catch (IOException stillWriting) {
            }
        }
        // The 300×150 source comes back as 64×32, keeping its 2:1 shape.
        assertEquals(64, image.getWidth());
        assertEquals(32, image.getHeight());
    }
}
