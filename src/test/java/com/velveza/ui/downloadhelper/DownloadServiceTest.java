/*
 * Runs DownloadService against a NasServer whose Public folder holds the files. Before each case,
 * the helper singletons are dropped, the server is started in a temporary folder, and
 * DownloadHelper gets the server's address and a session id from a login as admin. item() writes a
 * progressing detail row for the file and builds the TaskInfo the service is given. One case
 * pauses a download and checks that a second service completes the file byte for byte; the other
 * ends the session first and expects an IOException and no local file.
 */
package com.velveza.ui.downloadhelper;

import static com.velveza.task.TransferFixture.login;
import static com.velveza.task.TransferFixture.resetSingletons;
import static com.velveza.task.TransferFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.nas.NasServer;

/** The transfer of one file: pause keeps the part, the next service goes on from it; refusals fail. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NasServer nas;
    private String url;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        resetSingletons();
        nas = new NasServer(folder.newFolder("nas"), "admin", "secret");
        int port = nas.start(0);
        DownloadHelper.setUrl("http://127.0.0.1:" + port);
        DownloadHelper.setSessionId(login(port));
        // Download from folder /Public (%2F is the encoded slash); item() appends the file name
        // and mod_cntype.
        url = DownloadHelper.getUrl() + "/portal/apis/fileExplorer/download.cgi?act=download&path=%2FPublic&total=1";
    }

    @After
    public void stop() throws Exception {
        // Resetting again after the case keeps helper state from reaching later tests.
        resetSingletons();
        nas.stop();
    }

    private TaskInfo item(String name, String kind, int progress) {
        String path = url + "&file=" + name + "&mod_cntype=" + kind;
        TaskDBHelper db = TaskDBHelper.getInstance(context);
        // The row keeps the path without the server address, with the given progress.
        db.insertTaskDetailInfoWithStatus("t", "true", path.replace(DownloadHelper.getUrl(), ""), name, "", "false",
                String.valueOf(progress), "1", "", "Velveza", "0", TaskDefine.STATUS_PROGRESSING);
        // Insert writes become readable only after startTransaction, so this lets the service find
        // the row.
        db.startTransaction();
        TaskInfo item = new TaskInfo();
        item.setTaskId("t");
        item.setPath(path + DownloadHelper.getSessionId());
        item.setFileName(name);
        item.setCloudType("Velveza");
        return item;
    }

    /** With Range (mod_cntype=2) the rest is appended; without it the whole file comes again. */
    @Test
    public void pausedDownloadGoesOnIntact() throws Exception {
        File local = folder.newFolder("local");
        for (String[] file : new String[][]{{"movie.mp4", "2"}, {"data.bin", "1"}}) {
            // The bytes come from Random seeded with the size, here 900000, so both runs expect
            // the same content.
            byte[] bytes = write(new File(folder.getRoot(), "nas/Public/" + file[0]), 900000);
            final DownloadService first = new DownloadService(context, 1, local, item(file[0], file[1], 0));
            // The first progress report pauses the service, so it stops with a partial file.
            first.download((done, size, item) -> first.isPause = true);
            long part = new File(local, file[0]).length();
            assertTrue(part > 0 && part < bytes.length);

            final long[] last = new long[2];
            // The second service starts from a row with progress 7; its listener keeps the last
            // counts it reports.
            new DownloadService(context, 1, local, item(file[0], file[1], 7)).download((done, size, item) -> {
                last[0] = done;
                last[1] = size;
            });
            assertEquals(bytes.length, last[0]);
            assertEquals(bytes.length, last[1]);
            // Equal counts alone would not catch a part written twice, so the content is compared
            // too.
            assertArrayEquals(bytes, Files.readAllBytes(new File(local, file[0]).toPath()));
        }
    }

    @Test
    public void refusedDownloadFailsAndSavesNothing() throws Exception {
        write(new File(folder.getRoot(), "nas/Public/a.bin"), 1000);
        File local = folder.newFolder("local");
        TaskInfo item = item("a.bin", "1", 0);
        // Logs the session out, so the server refuses the download.
        new URL(DownloadHelper.getUrl() + "/portal/apis/login.cgi?act=logout" + DownloadHelper.getSessionId()).openStream().close();
        try {
            // Any progress report fails the case; download must throw instead of returning.
            new DownloadService(context, 1, local, item).download((done, size, i) -> fail());
            fail();
        } catch (IOException expected) {
            // 5000 is the same code a revive gets after logout in the login test.
            assertTrue(expected.getMessage().contains("5000"));
        }
        assertFalse(new File(local, "a.bin").exists());
    }
}
