/*
 * Runs the app's Box tasks end to end against a Box account kept in a temporary folder. setUp
 * points LocalBoxAccount at that folder, issues a token pair and stores it on a Box member that
 * every task receives. Each task goes through run, which waits for its result and then drains the
 * main looper before anything is asserted. The list and find helpers resolve items by listing a
 * folder id, so later steps work with the ids the tasks themselves returned. The static
 * HelperBoxNet.mClient is reset to null at the start of each test and before each sign-in check.
 */
package com.velveza.aidata.phone.utility.api.files.boxnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.box.boxandroidlibv2.LocalBoxAccount;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.aidata.phone.utility.helper.HelperFile;
import com.velveza.aidata.phone.utility.helper.db.DBMember;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** The Box jobs through the app's Box tasks and helpers, on the local Box account replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BoxJobsTest {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so no test sees
     * another's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Files written under root show up in listings of folder id "0", as j15 shows for docs and
     * photo.jpg.
     */
    private File root;
    private Activity act;
    /**
     * Carries the access token as sid and the refresh token as pw.
     */
    private Member member;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("box");
        // Set before LocalBoxAccount.get is called below, so the account works on this test's
        // folder.
        System.setProperty(LocalBoxAccount.ROOT_PROPERTY, root.getPath());
        HelperBoxNet.mClient = null;
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // A later issueTokens call leaves this pair unusable, which j12 and the failure test both
        // rely on.
        BoxAndroidOAuthData oauth = LocalBoxAccount.get(act).issueTokens();
        member = new Member(EnumMember.Type.BoxNet);
        member.setSid(oauth.getAccessToken());
        member.setPw(oauth.getRefreshToken());
        // The fixture tree is docs/Report.txt, docs/old/notes.txt and a 3-byte photo.jpg, whose
        // size j15 checks.
        write("docs/Report.txt", "quarterly report".getBytes());
        write("docs/old/notes.txt", "notes".getBytes());
        write("photo.jpg", new byte[] {1, 2, 3});
    }

    /**
     * Creates missing parent folders and overwrites any file already at the path.
     */
    private void write(String path, byte[] data) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /**
     * get throws TimeoutException after ten seconds; idling the main looper then runs whatever the
     * task posted there before the caller checks the result.
     */
    private static <R> R run(AsyncTask<Void, Void, R> task) throws Exception {
        task.execute();
        R result = task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * The assertion makes a failed listing fail the test here rather than return an empty list.
     */
    private ArrayList<FileData> list(String folderId) throws Exception {
        BoxnetGetFileList task = new BoxnetGetFileList(act, member, folderId);
        assertTrue(run(task));
        return task.getFileList();
    }

    /**
     * Matches names exactly, including case, and returns the first match.
     */
    private FileData find(String folderId, String name) throws Exception {
        for (FileData f : list(folderId))
            if (f.getName().equals(name))
                return f;
        return null;
    }

    /**
     * Copies into a mutable ArrayList, the list type the tasks take.
     */
    private static ArrayList<FileData> of(FileData... files) {
        return new ArrayList<>(Arrays.asList(files));
    }

    @Test
    public void j12_linkSavesTheBoxMemberAndSignsInFromIt() throws Exception {
        // Login starts the sign-in activity for a result with request code 201; the test builds
        // that activity from the started intent and reads back its result.
        HelperBoxNet.getInstance().login(act);
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(201, started.requestCode);
        OAuthActivity signIn = Robolectric.buildActivity(OAuthActivity.class, started.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        Intent data = shadowOf(signIn).getResultIntent();

        // The token data travels in the result intent under the "boxAndroidClient_oauth" extra,
        // and setLogin stores it as the Box member in DBMember.
        HelperBoxNet.getInstance(new Member(EnumMember.Type.BoxNet))
                .setLogin(act, (BoxAndroidOAuthData) data.getParcelableExtra("boxAndroidClient_oauth"));

        Member saved = new DBMember(act).getBoxNet();
        // Reset so that isLogin checks the saved member's tokens with a new client.
        HelperBoxNet.mClient = null;
        assertTrue(HelperBoxNet.getInstance().isLogin(act, saved));
        // The new sign-in replaced the tokens issued in setUp.
        HelperBoxNet.mClient = null;
        assertFalse(HelperBoxNet.getInstance().isLogin(act, member));
    }

    @Test
    public void j15_listsFoldersFirstWithPathsAndSizes() throws Exception {
        // Folders come before files, so docs is first and photo.jpg second. Inside docs the folder
        // old comes before Report.txt. A folder's path includes its own name ("/docs/old"), while
        // a file's path is its parent folder ("/docs").
        ArrayList<FileData> top = list("0");
        assertEquals("docs", top.get(0).getName());
        assertEquals(EnumFile.Kind.Folder, top.get(0).getKind());
        assertEquals("photo.jpg", top.get(1).getName());
        assertEquals(3, top.get(1).getByteSize());
        ArrayList<FileData> docs = list(top.get(0).getId());
        assertEquals(Arrays.asList("old", "Report.txt"), Arrays.asList(docs.get(0).getName(), docs.get(1).getName()));
        assertEquals("/docs/old", docs.get(0).getFilePath());
        assertEquals("/docs", docs.get(1).getFilePath());
    }

    @Test
    public void j16_searchFindsNamesAnywhereIgnoringCase() throws Exception {
        // The uppercase "REPORT" still matches Report.txt, which sits one level below folder "0";
        // the result's path is its folder, "/docs".
        BoxnetSearch task = new BoxnetSearch(act, member, "0", "REPORT");
        assertTrue(run(task));
        assertEquals(1, task.getFileList().size());
        assertEquals("/docs", task.getFileList().get(0).getFilePath());
    }

    @Test
    public void j17_createFolderAndRefuseATakenName() throws Exception {
        assertTrue(run(new BoxnetCreateFolder(act, member, "0", "new")).isSuccess());
        assertTrue(new File(root, "new").isDirectory());
        // The second request for the same name reports failure.
        assertFalse(run(new BoxnetCreateFolder(act, member, "0", "new")).isSuccess());
    }

    @Test
    public void j18_renameKeepsTheId() throws Exception {
        FileData photo = find("0", "photo.jpg");
        // With an id, a new name and false, BoxnetMove renames in place; the item keeps its id.
        assertTrue(run(new BoxnetMove(act, member, photo.getId(), "holiday.jpg", false)).isSuccess());
        assertEquals(photo.getId(), find("0", "holiday.jpg").getId());
        assertFalse(new File(root, "photo.jpg").exists());
    }

    @Test
    public void j19_deleteFileAndFolderWithContent() throws Exception {
        // Deleting docs also removes its nested files, since the top folder is empty afterwards.
        RetAiDataError ret = run(new BoxnetDelete(act, member, of(find("0", "docs"), find("0", "photo.jpg"))));
        assertTrue(ret.isSuccess());
        assertEquals(0, list("0").size());
    }

    @Test
    public void j20_copyThenMoveIntoAnotherFolder() throws Exception {
        FileData docs = find("0", "docs");
        FileData photo = find("0", "photo.jpg");
        assertTrue(run(new BoxnetCopy(act, member, of(photo), docs.getId())).isSuccess());
        assertTrue(new File(root, "photo.jpg").exists());
        FileData old = find(docs.getId(), "old");
        // This form takes a list, a target folder id, null and true, and moves into the folder.
        // The final checks show the copy in docs and the moved file in docs/old with the same
        // three bytes.
        assertTrue(run(new BoxnetMove(act, member, of(photo), old.getId(), null, true)).isSuccess());
        assertFalse(new File(root, "photo.jpg").exists());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(root, "docs/old/photo.jpg").toPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(root, "docs/photo.jpg").toPath()));
    }

    @Test
    public void j19_anItemAlreadyGoneFailsTheDeleteThoughTheRestGoes() throws Exception {
        FileData photo = find("0", "photo.jpg");
        FileData docs = find("0", "docs");
        assertTrue(run(new BoxnetDelete(act, member, of(photo))).isSuccess());
        // photo is already gone, so the batch reports failure, yet docs is still deleted and the
        // top folder ends up empty.
        assertFalse(run(new BoxnetDelete(act, member, of(photo, docs))).isSuccess());
        assertEquals(0, list("0").size());
    }

    @Test
    public void j18_j20_withTokensASignInElsewhereReplacedNothingChangesAndFailureIsReported() throws Exception {
        FileData docs = find("0", "docs");
        FileData photo = find("0", "photo.jpg");
        // Issuing a new pair leaves member holding stale tokens; clearing mClient makes the tasks
        // sign in with those stale tokens. Copy, move and rename then all fail and nothing on disk
        // changes.
        LocalBoxAccount.get(act).issueTokens();
        HelperBoxNet.mClient = null;
        assertFalse(run(new BoxnetCopy(act, member, of(photo), docs.getId())).isSuccess());
        assertFalse(run(new BoxnetMove(act, member, of(photo), docs.getId(), null, true)).isSuccess());
        assertFalse(run(new BoxnetMove(act, member, photo.getId(), "holiday.jpg", false)).isSuccess());
        assertTrue(new File(root, "photo.jpg").exists());
        assertFalse(new File(root, "docs/photo.jpg").exists());
    }

    @Test
    public void j24_shareLinkIsMadeOnceAndListed() throws Exception {
        FileData photo = find("0", "photo.jpg");
        // A later listing carries the same link on the item, beginning with DEFAULT_LINK_BASE plus
        // "/s/".
        BoxnetShare task = new BoxnetShare(act, member, of(photo));
        assertTrue(run(task).isSuccess());
        String link = task.getShareFiles().get(0).getShareLink();
        assertTrue(link, link.startsWith(LocalBoxAccount.DEFAULT_LINK_BASE + "/s/"));
        assertEquals(link, find("0", "photo.jpg").getShareLink());
    }

    @Test
    public void j25_j27_downloadKeepsEveryByte() throws Exception {
        // 300,000 seeded random bytes are much more than one 8192-byte buffer, so the read loop
        // below needs at least 37 reads and any dropped chunk breaks the comparison.
        byte[] data = new byte[300_000];
        new Random(7).nextBytes(data);
        write("big.bin", data);
        FileData big = find("0", "big.bin");
        assertTrue(run(new BoxnetOpenFile(act, member, big)));
        // BoxnetOpenFile stores the download under the cache folder for the file's kind, using the
        // file's name.
        File cached = new File(HelperFile.createFilePath(HelperFile.getCachePath(act, big.getKind().toString()), "big.bin"));
        assertArrayEquals(data, Files.readAllBytes(cached.toPath()));
        // FileListActivity's open and the transfers read the bytes through HelperBoxNet.download.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = HelperBoxNet.download(big.getId())) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; )
                out.write(buf, 0, n);
        }
        assertArrayEquals(data, out.toByteArray());
    }
}
