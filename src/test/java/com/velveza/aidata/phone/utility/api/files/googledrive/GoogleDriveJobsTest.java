/*
 * Exercises the app's Google Drive tasks and HelperGoogleDrive against a local DriveServer that
 * serves a temporary folder as the drive, then checks each effect directly on that folder. setUp
 * seeds a Photos folder and a.txt, starts the server, clears HelperGoogleDrive, points the
 * settings at the server's root URL and stores TOKEN for the account, so tasks authenticate
 * without going through a sign-in screen. The list, item and names helpers wrap
 * GoogleDriveGetFileList so tests can find entries by name. tearDown clears the helper again and
 * stops the server, so no state carries into the next test.
 */
package com.velveza.aidata.phone.utility.api.files.googledrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;
import com.velveza.aidata.phone.activity.GoogleSignInStandInActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.GoogleSignInStandIn;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.aidata.phone.utility.helper.db.DBMember;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import stubs.googledrive.DriveServer;

/** J11, J15-J20, J24, J25/J27, J28 for Google Drive: the app's Drive tasks and helper, the real v2 client, the replacement. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveJobsTest {
    /**
     * The server is started with TOKEN, so the rejected-token test relies on any other value
     * failing.
     */
    private static final String ACCOUNT = "me@example.com";
    private static final String TOKEN = "drive-token";

    /**
     * A fresh directory for each test; assertions read the drive's files straight from disk inside
     * it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer server;
    private Path drive;
    private Activity activity;
    private Member member;

    @Before
    public void setUp() throws Exception {
        // Several tests expect the root listing to be exactly Photos then a.txt, so this seed must
        // stay in step with them.
        drive = tmp.newFolder("drive").toPath();
        Files.createDirectories(drive.resolve("Photos"));
        Files.write(drive.resolve("a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        // The port given is 0, and the address actually used is read back through rootUrl when the
        // settings are written.
        server = DriveServer.start(0, drive, TOKEN);
        // clear is static, so it runs before the activity and helper are built and again in
        // tearDown.
        HelperGoogleDrive.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Redirects the Drive client to the local server; every test reaches Drive only after this
        // is set.
        new HelperSetting(activity).setGoogleDriveRootUrl(server.rootUrl());
        // Stores the accepted token, so the tasks built from member below find it without signing
        // in.
        GoogleSignInStandIn.setToken(activity, ACCOUNT, TOKEN);
        member = new Member(EnumMember.Type.GoogleDrive);
        member.setAcct(ACCOUNT);
    }

    @After
    public void tearDown() {
        HelperGoogleDrive.clear();
        server.stop();
    }

    /**
     * Blocks on get, so the task's work finishes before the list is read. A null folderId takes
     * the constructor without a folder, which the tests treat as the root. The test fails if the
     * task returns false.
     */
    private List<FileData> list(String folderId) throws Exception {
        GoogleDriveGetFileList task = folderId == null ? new GoogleDriveGetFileList(activity, member)
                : new GoogleDriveGetFileList(activity, member, folderId);
        assertTrue(task.execute().get());
        return task.getFileList();
    }

    /**
     * Re-lists the root on every call, so the id returned reflects the server's current state; an
     * absent name throws AssertionError.
     */
    private FileData item(String name) throws Exception {
        for (FileData f : list(null))
            if (f.getName().equals(name))
                return f;
        throw new AssertionError(name + " not listed");
    }

    private static List<String> names(List<FileData> files) {
        List<String> out = new ArrayList<>();
        for (FileData f : files)
            out.add(f.getName());
        return out;
    }

    /**
     * Only direct children of root are checked; each EditText whose hint matches gets the text,
     * and no match leaves the form unchanged.
     */
    private static void type(ViewGroup root, String hint, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint()))
                ((EditText) v).setText(text);
        }
    }

    @Test
    public void j11_linkThroughTheSignInStandInSavesTheAccountThatThenLists() throws Exception {
        // A null token leaves no usable sign-in, so login has to start the account picker.
        GoogleSignInStandIn.setToken(activity, ACCOUNT, null);
        HelperGoogleDrive google = HelperGoogleDrive.getIntence(activity);
        google.login();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is expected under request code 101; the result handling below is keyed to
        // that code.
        assertEquals(101, picker.requestCode);

        // The sign-in activity is built with the exact intent login sent, so it sees the same
        // extras.
        GoogleSignInStandInActivity signIn = Robolectric.buildActivity(GoogleSignInStandInActivity.class, picker.intent).setup().get();
        // The form is the content view's first child; its last child is clicked as the submit
        // button after both fields are filled.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        type(form, "Account name", ACCOUNT);
        type(form, "Access token", TOKEN);
        ((Button) form.getChildAt(form.getChildCount() - 1)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // What CloudBaseActivity does with request 101's result.
        google.setLogin(shadowOf(signIn).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        // setLogin is expected to have saved a GoogleDrive member; the listing then runs with that
        // saved member instead of the one from setUp.
        DBMember saved = new DBMember(activity);
        assertTrue(saved.isGoogleDrive());
        member = saved.getMember("GoogleDrive", ACCOUNT);
        assertEquals(Arrays.asList("Photos", "a.txt"), names(list(null)));
    }

    @Test
    public void aRejectedTokenAsksForConsentWithRequest102() throws Exception {
        // A token the server refuses; list still asserts the task returns true, then consent is
        // expected under request 102 with the stored token dropped.
        GoogleSignInStandIn.setToken(activity, ACCOUNT, "expired");
        list(null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, consent.requestCode);
        assertEquals(GoogleSignInStandInActivity.class.getName(), consent.intent.getComponent().getClassName());
        assertNull(GoogleSignInStandIn.getToken(activity, ACCOUNT));
    }

    @Test
    public void j15_listsTheRootFoldersFirstAndOpensASubfolder() throws Exception {
        // 1234 bytes written here must come back as a size of 1234.0.
        Files.write(drive.resolve("Photos/cat.jpg"), new byte[1234]);
        List<FileData> root = list(null);
        // Folders are expected before files.
        assertEquals(Arrays.asList("Photos", "a.txt"), names(root));
        assertEquals(EnumFile.Kind.Folder, root.get(0).getKind());
        // Opens the first root entry, which the line above pins as Photos.
        List<FileData> photos = list(root.get(0).getId());
        assertEquals(Arrays.asList("cat.jpg"), names(photos));
        assertEquals(1234.0, photos.get(0).getSize(), 0);
    }

    @Test
    public void j15_aListingReadsEveryPageAndLeavesOutTheTrash() throws Exception {
        // 105 files, so the listing must follow the server's paging to return every one.
        for (int i = 0; i < 105; i++)
            Files.write(drive.resolve("Photos/" + i + ".jpg"), new byte[1]);
        assertEquals(105, list(item("Photos").getId()).size());
        // Trashes a.txt through the real client; the next root listing must leave it out.
        HelperGoogleDrive.getIntence(activity).getDriveService().files().trash(item("a.txt").getId()).execute();
        assertEquals(Arrays.asList("Photos"), names(list(null)));
    }

    @Test
    public void j16_searchesTheWholeDriveOrOneFolder() throws Exception {
        Files.write(drive.resolve("Photos/cat.jpg"), new byte[1]);
        Files.write(drive.resolve("cat-notes.txt"), new byte[1]);
        GoogleDriveSearch all = new GoogleDriveSearch(activity, member);
        all.setKeyword("cat");
        assertTrue(all.execute().get());
        List<String> found = names(all.getFileList());
        // Search order is not asserted, so results are sorted before comparing.
        found.sort(null);
        assertEquals(Arrays.asList("cat-notes.txt", "cat.jpg"), found);
        // With a folder id the search is limited to Photos, so cat-notes.txt in the root is left
        // out.
        GoogleDriveSearch inPhotos = new GoogleDriveSearch(activity, member, item("Photos").getId());
        inPhotos.setKeyword("cat");
        assertTrue(inPhotos.execute().get());
        assertEquals(Arrays.asList("cat.jpg"), names(inPhotos.getFileList()));
    }

    @Test
    public void j17_createsAFolderInTheRoot() throws Exception {
        // An empty parent id creates the folder in the root.
        assertTrue(new GoogleDriveCreateFolder(activity, member, "", "New folder").execute().get().isSuccess());
        assertTrue(Files.isDirectory(drive.resolve("New folder")));
    }

    @Test
    public void j18_renamesAFile() throws Exception {
        // The rename must keep the content: the five bytes of a.txt are read back under b.txt.
        assertTrue(new GoogleDriveRename(activity, member, item("a.txt").getId(), "b.txt").execute().get().isSuccess());
        assertEquals("hello", new String(Files.readAllBytes(drive.resolve("b.txt")), StandardCharsets.UTF_8));
        assertFalse(Files.exists(drive.resolve("a.txt")));
    }

    @Test
    public void aRenameTheServerRefusesIsReportedAsFailed() throws Exception {
        // An unknown id is refused by the server, and the task reports failure through its result
        // rather than by throwing from get.
        assertFalse(new GoogleDriveRename(activity, member, "no-such-id", "b.txt").execute().get().isSuccess());
    }

    @Test
    public void j19_deletesAFileAndAFolder() throws Exception {
        // Both root entries, a folder and a file, go into one delete task.
        ArrayList<FileData> chosen = new ArrayList<>(list(null));
        assertTrue(new GoogleDriveDelete(activity, member, chosen).execute().get().isSuccess());
        assertFalse(Files.exists(drive.resolve("a.txt")));
        assertFalse(Files.exists(drive.resolve("Photos")));
    }

    @Test
    public void j20_copiesAFolderWithItsFilesAndMovesAFile() throws Exception {
        Files.write(drive.resolve("Photos/cat.jpg"), new byte[] {1, 2, 3});
        Files.createDirectories(drive.resolve("Backup"));
        String backup = item("Backup").getId();
        ArrayList<FileData> photos = new ArrayList<>(Arrays.asList(item("Photos")));
        // The folder is copied with its file into Backup while the source stays in place.
        assertTrue(new GoogleDriveCopy(activity, member, photos, backup).execute().get().isSuccess());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(drive.resolve("Backup/Photos/cat.jpg")));
        assertTrue(Files.exists(drive.resolve("Photos/cat.jpg")));

        ArrayList<FileData> a = new ArrayList<>(Arrays.asList(item("a.txt")));
        // Unlike the copy above, the move must remove a.txt from the root.
        assertTrue(new GoogleDriveMove(activity, member, a, backup).execute().get().isSuccess());
        assertTrue(Files.exists(drive.resolve("Backup/a.txt")));
        assertFalse(Files.exists(drive.resolve("a.txt")));
    }

    @Test
    public void j20_copiesAFolderIntoItselfOnce() throws Exception {
        Files.write(drive.resolve("Photos/cat.jpg"), new byte[] {1, 2, 3});
        String photos = item("Photos").getId();
        ArrayList<FileData> chosen = new ArrayList<>(Arrays.asList(item("Photos")));
        // Copying Photos into itself must stop after one level: Photos/Photos gets cat.jpg but no
        // Photos/Photos/Photos. The 60-second limit keeps a copy that keeps recursing from hanging
        // the test.
        assertTrue(new GoogleDriveCopy(activity, member, chosen, photos).execute().get(60, TimeUnit.SECONDS).isSuccess());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(drive.resolve("Photos/Photos/cat.jpg")));
        assertFalse(Files.exists(drive.resolve("Photos/Photos/Photos")));
    }

    @Test
    public void j24_theShareLinkOpensTheFile() throws Exception {
        // The share link is opened with a Bearer TOKEN header and must return the file's five
        // bytes.
        HttpURLConnection link = (HttpURLConnection) new URL(item("a.txt").getShareLink()).openConnection();
        link.setRequestProperty("Authorization", "Bearer " + TOKEN);
        try (InputStream in = link.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void j25_j27_downloadsTheBytesIntact() throws Exception {
        // 300,000 seeded random bytes, so any truncation or reordering shows as a mismatch.
        byte[] photo = new byte[300_000];
        new Random(7).nextBytes(photo);
        Files.write(drive.resolve("Photos/cat.jpg"), photo);
        // cat.jpg is the only entry in Photos, so the first item is it.
        FileData cat = list(item("Photos").getId()).get(0);
        Drive service = HelperGoogleDrive.getIntence(activity).getDriveService();
        try (InputStream in = HelperGoogleDrive.download(service, cat.getDownloadLink())) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void j28_uploadsInResumableChunksIntoANewFolder() throws Exception {
        // 600,000 seeded random bytes, more than two chunks of the minimum size set below.
        byte[] video = new byte[600_000];
        new Random(8).nextBytes(video);
        // The calls of UploadHelper.uploadToGoogle and createFolder, through the helper it uses.
        HelperGoogleDrive google = HelperGoogleDrive.getInstance(activity.getApplicationContext());
        google.setAccountName(ACCOUNT);
        // The new folder's id becomes the upload's parent, and the bytes must land in Uploads on
        // disk.
        String folder = google.createFolder(google.getRootId(), "Uploads").getId();
        InputStreamContent media = new InputStreamContent("video/mp4", new ByteArrayInputStream(video));
        // The total length is given up front, so the uploader knows the size before reading the
        // stream.
        media.setLength(video.length);
        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
        body.setTitle("clip.mp4");
        body.setParents(Arrays.asList(new ParentReference().setId(folder)));
        Drive.Files.Insert insert = google.getDriveService().files().insert(body, media);
        // Turning direct upload off forces the resumable protocol; with MINIMUM_CHUNK_SIZE of
        // 262,144 bytes, 600,000 bytes go as 262,144 + 262,144 + 75,712.
        insert.getMediaHttpUploader().setDirectUploadEnabled(false).setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
        // The size the server reports must equal the input length, and the bytes on disk must
        // match exactly.
        assertEquals(Long.valueOf(video.length), insert.execute().getFileSize());
        assertArrayEquals(video, Files.readAllBytes(drive.resolve("Uploads/clip.mp4")));
    }
}
