package com.velveza.aidata.phone.utility.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import as.arc.tools.des3.Des3;

import com.velveza.aidata.phone.activity.login.LoginByFTPActivity;
import com.velveza.aidata.phone.enumeration.EnumFile;
import com.velveza.aidata.phone.enumeration.EnumFtp;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.module.api.RetAiDataError;
import com.velveza.aidata.phone.module.api.RetAiDataErrorMsg;
import com.velveza.aidata.phone.utility.UtilDownload;
import com.velveza.aidata.phone.utility.UtilUpload;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPCopy;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPCreateFolder;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPDelete;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPGetFileList;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPMove;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPRename;
import com.velveza.aidata.phone.utility.api.files.ftp.FTPSearch;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.nasdata.R;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.ftp.FtpServerMain;

/** The FTP jobs through the app's tasks and HelperFTP, against Apache FtpServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FtpJobsTest {
    /**
     * A fresh root folder per test, which the server serves.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServerMain server;
    private File root;
    /**
     * The account for the plain server, with the password encoded as the accounts database keeps
     * it.
     */
    private Member member;
    private Activity activity;
    /** CR and LF bytes among the rest: an ASCII-mode transfer would change them. */
    private static final byte[] BIN = new byte[3000];

    static {
        // Bytes at index 0 and 1 modulo 5 are CR and LF, and the rest are the low byte of i * 7.
        // Example: i = 2 gives 14, i = 5 gives '\r', i = 6 gives '\n' and i = 7 gives 49.
        for (int i = 0; i < BIN.length; i++) BIN[i] = (byte) (i % 5 == 0 ? '\r' : i % 5 == 1 ? '\n' : i * 7);
    }

    @Before
    public void setUp() throws Exception {
        // execute() then runs doInBackground at once on the calling thread, so no task is still
        // running when run reads its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = tmp.newFolder("ftp");
        new File(root, "docs/sub").mkdirs();
        write("docs/a.txt", "alpha".getBytes());
        write("docs/sub/c.txt", "gamma".getBytes());
        write("bin.dat", BIN);
        // Port 0 lets the system pick a free port, which getPort() reports to account and signIn.
        server = new FtpServerMain(0, root, "Tester", "secret", true).start();
        member = account(server, EnumFtp.Encryption.Normal);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An FTP account as the accounts database keeps it. */
    private static Member account(FtpServerMain server, EnumFtp.Encryption encry) throws Exception {
        // Host and port point at the given server. The password goes through Des3.encode, and the
        // encryption is stored as the enum's value.
        Member m = new Member(EnumMember.Type.FTP);
        m.setHost("127.0.0.1");
        m.setPort(String.valueOf(server.getPort()));
        m.setAcct("Tester");
        m.setPw(Des3.encode("secret"));
        m.setEncry(encry.getValue());
        return m;
    }

    private void write(String path, byte[] bytes) throws Exception {
        Files.write(new File(root, path).toPath(), bytes);
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(root, path).toPath());
    }

    private static <R> R run(AsyncTask<Void, Void, R> task) throws Exception {
        // With the direct executor the background work is done by now; idling the main looper runs
        // the post-execute work that was posted to it before get() reads the result.
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
        return task.get();
    }

    private ArrayList<FileData> list(Member account, String path) throws Exception {
        FTPGetFileList task = new FTPGetFileList(activity, account, path);
        assertTrue(run(task).isSuccess());
        return task.getFileList();
    }

    private ArrayList<FileData> pick(ArrayList<FileData> files, String... names) {
        ArrayList<FileData> picked = new ArrayList<>();
        // The result keeps the order of files, not of names; names with no entry are skipped
        // without error.
        for (FileData f : files) if (Arrays.asList(names).contains(f.getName())) picked.add(f);
        return picked;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // try-with-resources closes the stream after reading, which the FTP transfer needs before
        // its command can complete.
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    /** J9 as the user does it: LoginByFTPActivity's form, transfer mode list and sign-in button. */
    private LoginByFTPActivity signIn(String user, String password, EnumFtp.TransferMode mode) {
        // The form is filled with the server's address and port. The transfer-mode button opens a
        // list dialog where the row at mode.getValue() is clicked, so the dialog's row order must
        // follow the enum values. Sign-in runs on click, and idling the main looper finishes its
        // posted work.
        LoginByFTPActivity login = Robolectric.buildActivity(LoginByFTPActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_add_cloud_ftp_host)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.edt_add_cloud_ftp_port)).setText(String.valueOf(server.getPort()));
        ((EditText) login.findViewById(R.id.edt_add_cloud_ftp_username)).setText(user);
        ((EditText) login.findViewById(R.id.edt_add_cloud_ftp_password)).setText(password);
        login.findViewById(R.id.btnspn_add_cloud_ftp_trans_mode).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, mode.getValue(), 0);
        login.findViewById(R.id.btn_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    @Test
    public void j9SignInSavesTheAccountWithThePasswordTheTransferCodeDecodes() throws Exception {
        // A finishing sign-in screen means the account was accepted. Exactly one member is saved,
        // shown as user@host, whose password decodes back to secret and whose top listing starts
        // with docs.
        assertTrue(signIn("Tester", "secret", EnumFtp.TransferMode.Passive).isFinishing());

        ArrayList<Member> saved = new DBMember(activity).getMembers();
        assertEquals(1, saved.size());
        assertEquals(EnumMember.Type.FTP, saved.get(0).getMemType());
        assertEquals("Tester@127.0.0.1", saved.get(0).getUserName());
        assertEquals("secret", Des3.decode(saved.get(0).getPw()));
        assertEquals("docs", list(saved.get(0), "").get(0).getName());
    }

    @Test
    public void j9ActiveChosenAtSignInListsOverAnActiveDataConnection() throws Exception {
        assertTrue(signIn("Tester", "secret", EnumFtp.TransferMode.Active).isFinishing());
        // A synchronized list, because the server's session threads add commands while the test
        // thread reads them.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        server.getFtplets().put("log", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                sent.add(request.getCommand());
                return FtpletResult.DEFAULT;
            }
        });
        Member saved = new DBMember(activity).getMembers().get(0);
        try {
            assertEquals("docs", list(saved, "").get(0).getName()); // as the file list the sign-in opens
            FTPClient transfer = HelperFTP.getIntence(saved).connectTransfer(5000); // as a download
            assertArrayEquals(BIN, readAll(transfer.retrieveFileStream("/bin.dat")));
            transfer.disconnect();
            // Both the listing and the download opened data connections by PORT or EPRT and never
            // by PASV or EPSV; the message prints every command sent.
            assertTrue(sent.toString(), sent.containsAll(List.of("LIST", "RETR")) && (sent.contains("PORT") || sent.contains("EPRT")));
            assertFalse(sent.toString(), sent.contains("PASV") || sent.contains("EPSV"));
        } finally {
            // Passive mode is set back on the helper for this account whatever the assertions did.
            HelperFTP.getIntence(saved).setTransMode(EnumFtp.TransferMode.Passive.getValue());
        }
    }

    @Test
    public void j9WrongPasswordIsRefusedAndNotSaved() throws Exception {
        // A refused sign-in leaves the screen open, saves no member and shows msg_login_error as a
        // toast.
        assertFalse(signIn("Tester", "wrong", EnumFtp.TransferMode.Passive).isFinishing());
        assertTrue(new DBMember(activity).getMembers().isEmpty());
        assertEquals(activity.getString(R.string.msg_login_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j15ListsFoldersFirstThenFilesAndOpensASubfolder() throws Exception {
        ArrayList<FileData> top = list(member, "");
        // Folders come before files, so docs precedes bin.dat; the size of bin.dat is compared
        // with a delta of 0.
        assertEquals(Arrays.asList("docs", "bin.dat"), Arrays.asList(top.get(0).getName(), top.get(1).getName()));
        assertEquals(EnumFile.Kind.Folder, top.get(0).getKind());
        assertEquals(BIN.length, top.get(1).getSize(), 0);

        // A folder's id is its path, so it can be listed directly; there sub comes before a.txt,
        // whose id is /docs/a.txt.
        ArrayList<FileData> docs = list(member, top.get(0).getId());
        assertEquals("sub", docs.get(0).getName());
        assertEquals("/docs/a.txt", docs.get(1).getId());
    }

    @Test
    public void aListingTheServerRefusesGivesTheCodeTheFileListReportsAndCloses() throws Exception {
        // Only the account's copy of the password changes; the server still expects secret, so the
        // login fails and the listing reports -500.
        member.setPw(Des3.encode("changed"));
        RetAiDataError refused = run(new FTPGetFileList(activity, member, ""));
        assertFalse(refused.isSuccess());
        assertEquals(-500, refused.getErrCode());
    }

    @Test
    public void j16SearchFindsNamesInTheFolderIgnoringCase() throws Exception {
        // The query A.T matches a.txt in /docs whatever the case; that is the only match.
        FTPSearch task = new FTPSearch(activity, member, "/docs", "A.T");
        assertTrue(run(task).isSuccess());
        assertEquals(1, task.getFileList().size());
        assertEquals("/docs/a.txt", task.getFileList().get(0).getId());
    }

    @Test
    public void repeatedSearchesDoNotUseUpTheServersLogins() throws Exception {
        // FtpServer allows 10 sessions at once; a search must not leave one logged in.
        for (int i = 0; i < 12; i++) {
            FTPSearch task = new FTPSearch(activity, member, "", "bin");
            assertTrue("search " + i, run(task).isSuccess());
        }
    }

    @Test
    public void j17CreatesAFolderAndRefusesAnExistingName() throws Exception {
        // The folder is made under /docs; making it a second time fails with the message for code
        // 6008.
        assertTrue(run(new FTPCreateFolder(activity, member, "/docs", "new")).isSuccess());
        assertTrue(new File(root, "docs/new").isDirectory());

        RetAiDataError again = run(new FTPCreateFolder(activity, member, "/docs", "new"));
        assertFalse(again.isSuccess());
        assertEquals(RetAiDataErrorMsg.getErrorMsg(activity, 6008), again.getErrMsg());
    }

    @Test
    public void j18Renames() throws Exception {
        // Rename is done within /docs: a.txt is gone afterwards and b.txt has its bytes.
        assertTrue(run(new FTPRename(activity, member, "/docs", "a.txt", "b.txt")).isSuccess());
        assertFalse(new File(root, "docs/a.txt").exists());
        assertArrayEquals("alpha".getBytes(), read("docs/b.txt"));
    }

    @Test
    public void j19DeletesFilesAndFoldersWithTheirContent() throws Exception {
        // Every top-level entry of the listing is deleted, so the root is left empty, docs'
        // contents included.
        assertTrue(run(new FTPDelete(activity, member, list(member, ""))).isSuccess());
        assertEquals(0, root.list().length);
    }

    @Test
    public void j20CopiesFoldersAndBinaryFilesIntactThenMoves() throws Exception {
        new File(root, "dst").mkdir();
        ArrayList<FileData> top = list(member, "");
        // Copying keeps the sources and copies the folder with its subfolder, and bin.dat byte for
        // byte; then bin.dat is moved from the root into /docs using the same listing.
        assertTrue(run(new FTPCopy(activity, member, pick(top, "docs", "bin.dat"), "/dst")).isSuccess());
        assertArrayEquals(BIN, read("dst/bin.dat"));
        assertArrayEquals("gamma".getBytes(), read("dst/docs/sub/c.txt"));
        assertArrayEquals(BIN, read("bin.dat"));

        assertTrue(run(new FTPMove(activity, member, pick(top, "bin.dat"), "/docs")).isSuccess());
        assertFalse(new File(root, "bin.dat").exists());
        assertArrayEquals(BIN, read("docs/bin.dat"));
    }

    @Test
    public void j19j20ABatchWithAnItemTheServerRefusesReportsFailure() throws Exception {
        new File(root, "dst/docs").mkdirs();
        write("dst/docs/old.txt", "old".getBytes());
        // top is listed after dst was made, so it holds docs, dst and bin.dat.
        ArrayList<FileData> top = list(member, "");
        // docs is in /dst already, so its copy and its move are refused; bin.dat's go through.
        assertFalse(run(new FTPCopy(activity, member, pick(top, "docs", "bin.dat"), "/dst")).isSuccess());
        // The batch reports failure, yet bin.dat's copy is in /dst; it is removed so the move
        // below can put bin.dat there again.
        assertArrayEquals(BIN, read("dst/bin.dat"));
        new File(root, "dst/bin.dat").delete();
        assertFalse(run(new FTPMove(activity, member, pick(top, "docs", "bin.dat"), "/dst")).isSuccess());
        assertArrayEquals(BIN, read("dst/bin.dat"));
        // bin.dat is gone from where the list shows it: its delete and its copy fail; docs is deleted.
        assertFalse(run(new FTPDelete(activity, member, top)).isSuccess());
        assertFalse(new File(root, "docs").exists());
        // The delete of top removed dst too, so it is made again before the last copy.
        new File(root, "dst").mkdir();
        assertFalse(run(new FTPCopy(activity, member, pick(top, "bin.dat"), "/dst")).isSuccess());
        assertFalse(new File(root, "dst/bin.dat").exists());
    }

    @Test
    public void j20ABatchCutOffMidwayReportsFailure() throws Exception {
        new File(root, "dst").mkdir();
        ArrayList<FileData> items = pick(list(member, ""), "docs", "bin.dat");
        // Any command whose argument ends with bin.dat closes the connection. docs comes before
        // bin.dat in the listing, so docs is copied in full before the cut.
        server.getFtplets().put("cut", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                // the connection drops as bin.dat's turn comes
                String arg = request.getArgument();
                return arg != null && arg.endsWith("bin.dat") ? FtpletResult.DISCONNECT : FtpletResult.DEFAULT;
            }
        });
        RetAiDataError copy = run(new FTPCopy(activity, member, items, "/dst"));
        assertFalse(copy.isSuccess());
        // A copy cut off this way reports the message "Copy Error.", and the move into dst2 still
        // carries docs before it fails.
        assertEquals("Copy Error.", copy.getErrMsg());
        assertArrayEquals("gamma".getBytes(), read("dst/docs/sub/c.txt"));
        new File(root, "dst2").mkdir();
        assertFalse(run(new FTPMove(activity, member, items, "/dst2")).isSuccess());
        assertArrayEquals("alpha".getBytes(), read("dst2/docs/a.txt"));
    }

    @Test
    public void j15AServerThatRefusesUtf8ListsInFtpsOwnEncoding() throws Exception {
        server.getFtplets().put("noUtf8", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
                // OPTS is answered with 502 and skipped, so the client's request to switch to
                // UTF-8 is refused; every other command runs as usual.
                if (!"OPTS".equals(request.getCommand())) return FtpletResult.DEFAULT;
                session.write(new DefaultFtpReply(502, "Command not implemented."));
                return FtpletResult.SKIP;
            }
        });
        Field charset = HelperFTP.class.getDeclaredField("mCharesetName");
        charset.setAccessible(true);
        // mCharesetName is a static field of HelperFTP, reached by reflection because it is
        // private.
        charset.set(null, null); // as at the app's start, before a server took UTF-8
        assertEquals("docs", list(member, "").get(0).getName());
        assertEquals("/docs/a.txt", list(member, "/docs").get(1).getId());
    }

    @Test
    public void j24ShareLinkFetchesTheFile() throws Exception {
        // CreateShareLink sends FileData.getShareLink() as set by the listing; it reaches the file
        // without the account's password (anonymous FTP).
        String link = pick(list(member, ""), "bin.dat").get(0).getShareLink();
        assertEquals("ftp://127.0.0.1:" + server.getPort() + "/bin.dat", link);
        assertArrayEquals(BIN, readAll(new URL(link).openStream()));
    }

    @Test
    public void j25OpenReadsTheFileAsFileListActivityDoes() throws Exception {
        FileData file = pick(list(member, ""), "bin.dat").get(0);
        // The returned stream is read to the end and closed before completCommand, which must then
        // report success before the connection is closed.
        byte[] bytes = readAll(HelperFTP.download(file.getId()));
        assertTrue(HelperFTP.completCommand());
        HelperFTP.disConnected();
        assertArrayEquals(BIN, bytes);
    }

    @Test
    public void j27DownloadsAFolderThroughTheTransferHelper() throws Exception {
        // From the account's file list: UtilDownload.setCloudType, its folder listing, the transfer.
        ArrayList<FileData> sub = list(member, "/docs/sub");
        // The account is set on UtilDownload before any HelperFTP call, as the file list does.
        // Each file is then read, completed and disconnected before the next one starts.
        new UtilDownload(activity).setCloudType(EnumMember.Type.FTP.name(), member);
        File local = tmp.newFolder("local");
        for (FileData f : sub) {
            Files.write(new File(local, f.getName()).toPath(), readAll(HelperFTP.download(f.getId())));
            assertTrue(HelperFTP.completCommand());
            HelperFTP.disconnect();
        }
        assertArrayEquals("gamma".getBytes(), Files.readAllBytes(new File(local, "c.txt").toPath()));
    }

    @Test
    public void j28UploadsIntoANewFolderThroughTheTransferHelper() throws Exception {
        // From the account's file list: UtilUpload.setCloudType, UploadHelper.createFolder, uploadToFTP (a client of its own).
        list(member, "/docs");
        // The listing and setCloudType come first, so HelperFTP.getInstance works on this account
        // when it creates the folder up in /docs.
        new UtilUpload(activity).setCloudType(EnumMember.Type.FTP.name(), member);
        HelperFTP.getInstance(activity).createFolder("/docs", "up");
        FTPClient client = HelperFTP.getInstance(activity).connectTransfer(60000);
        // With commons-net, the stream from storeFileStream must be closed before
        // completePendingCommand, which then confirms the upload.
        OutputStream out = client.storeFileStream("/docs/up/photo.jpg");
        out.write(BIN);
        out.close();
        assertTrue(client.completePendingCommand());
        client.disconnect();
        assertArrayEquals(BIN, read("docs/up/photo.jpg"));
    }

    @Test
    public void explicitTlsAccountThenAPlainAccountEachGetTheirClient() throws Exception {
        File keystore = new File(tmp.getRoot(), "ftp.jks");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "ftp", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-keystore", keystore.getPath(), "-storepass", "storepw", "-keypass", "storepw").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // A second server on the same root, started with that keystore for explicit TLS.
        FtpServerMain tls = new FtpServerMain(0, root, "Tester", "secret", false, keystore, "storepw", false).start();
        try {
            // An ExplicitTLS account lists the TLS server, and then the plain account lists the
            // plain server; both must show docs first.
            assertEquals("docs", list(account(tls, EnumFtp.Encryption.ExplicitTLS), "").get(0).getName());
            assertEquals("docs", list(member, "").get(0).getName());
        } finally {
            tls.stop();
        }
    }
}
