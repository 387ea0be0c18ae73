/*
 * Drives HelperDropbox through the Dropbox SDK against a local DropboxServer rooted at a temporary
 * folder. setUp starts the server with tok-1, redirects the SDK client to the server's base URL
 * through HelperDropboxClient.setServer, then gets the helper and gives it that token. The
 * download and upload calls in the tests run only after this order. tearDown stops the server.
 */
package com.velveza.drive_helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;
import com.velveza.aidata.phone.utility.helper.HelperDropboxClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import stubs.dropbox.DropboxServer;

/** The transfer queues' Dropbox helper (J27 download, J28 upload) on the real SDK against stubs/dropbox. */
@RunWith(RobolectricTestRunner.class)
public class HelperDropboxTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxServer server;
    private File root;
    private HelperDropbox helper;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("dropbox");
        server = DropboxServer.start(0, root, "tok-1");
        Context app = RuntimeEnvironment.getApplication();
        HelperDropboxClient.setServer(app, server.getBaseUrl());
        helper = HelperDropbox.getInstance(app);
        // Both parts of the pair are the token the server was started with.
        helper.setAccessTokenPair("tok-1", "tok-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static byte[] bytes(int size) {
        byte[] b = new byte[size];
        // Seeding Random with the size makes each size's bytes repeatable from run to run.
        new Random(size).nextBytes(b);
        return b;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies until end of stream, then closes the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void j27DownloadsAFileWholeAndFromAnOffset() throws Exception {
        byte[] data = bytes(300000);
        // Stored as Movie.bin but fetched as /movie.bin, so the path is expected to match
        // regardless of case.
        Files.write(new File(root, "Movie.bin").toPath(), data);

        DbxDownloader<FileMetadata> whole = helper.download("/movie.bin", 0);
        assertEquals(data.length, whole.getResult().getSize());
        assertArrayEquals(data, read(whole.getInputStream()));
        // An offset of 1000 skips the first 1000 bytes, leaving 299,000.
        DbxDownloader<FileMetadata> rest = helper.download("/movie.bin", 1000);
        assertArrayEquals(Arrays.copyOfRange(data, 1000, data.length), read(rest.getInputStream()));
    }

    @Test
    public void j28UploadsSmallFilesWholeAndLargeOnesInPieces() throws Exception {
        byte[] small = bytes(1000);
        assertTrue(helper.upload(false, "/Up/a.txt", new ByteArrayInputStream(small), small.length));
        assertArrayEquals(small, Files.readAllBytes(new File(root, "Up/a.txt").toPath()));
        // A second upload to the same path is expected to return false rather than overwrite.
        assertFalse("no overwrite", helper.upload(false, "/Up/a.txt", new ByteArrayInputStream(bytes(10)), 10));

        File big = tmp.newFile("big.bin");
        // A size just past 9 MiB, with 5 bytes over, so the upload ends on a short final piece.
        byte[] data = bytes(9 * 1024 * 1024 + 5);
        Files.write(big.toPath(), data);
        // The file's whole content must arrive intact through the piecewise upload.
        assertTrue(helper.chunkedUploadFile(false, new FileInputStream(big), "/Up/big.bin", big));
        assertArrayEquals(data, Files.readAllBytes(new File(root, "Up/big.bin").toPath()));
    }
}
