package com.velveza.ui.downloadhelper;

import static com.velveza.task.TransferFixture.login;
import static com.velveza.task.TransferFixture.resetSingletons;
import static com.velveza.task.TransferFixture.waitFor;
import static com.velveza.task.TransferFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.nas.NasServer;

/** J27 for the NAS: the download queue brings files, one inside a folder, into the chosen local folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NasServer nas;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        resetSingletons(DownloadHelper.class, TaskDBHelper.class);
        nas = new NasServer(folder.newFolder("nas"), "admin", "secret");
        int port = nas.start(0);
        DownloadHelper.setUrl("http://127.0.0.1:" + port);
        DownloadHelper.setSessionId(login(port));
    }

    @After
    public void stop() {
        nas.stop();
    }

    private void queue(TaskDBHelper db, String task, String dir, String name, String kind, String target, int i) {
        String path = "/portal/apis/fileExplorer/download.cgi?act=download&path=" + dir.replace("/", "%2F")
                + "&file=" + name + "&total=1&mod_cntype=" + kind;
        db.insertTaskDetailInfo(task, "true", path, name, target, "false", "0", "170000000000" + i, "", "Velveza", "1");
    }

    @Test
    public void queuedFilesArriveIntact() throws Exception {
        File share = new File(folder.getRoot(), "nas/Public");
        byte[] a = write(new File(share, "a.bin"), 300000);
        byte[] song = write(new File(share, "song.mp3"), 70000);
        byte[] b = write(new File(share, "docs/b.txt"), 1000);
        File local = new File(Environment.getExternalStorageDirectory(), "NASdata");
        TaskDBHelper db = TaskDBHelper.getInstance(context);
        db.insertTaskInfo("t1", "2", "true", "1", "0", "1", "", "Velveza", "371000");
        queue(db, "t1", "/Public", "a.bin", "1", local.getPath(), 1);
        queue(db, "t1", "/Public", "song.mp3", "2", local.getPath(), 2);
        queue(db, "t1", "/Public/docs", "b.txt", "1", new File(local, "docs").getPath(), 3);
        new File(local, "docs").mkdirs();
        db.startTransaction();

        DownloadHelper.getInstance(context).initDownload();

        waitFor(() -> {
            ArrayList<TaskInfo> rows = db.getTaskDetailInfo(true, "t1");
            return rows.stream().allMatch(r -> r.getIsComplete().equals("true"));
        });
        assertArrayEquals(a, Files.readAllBytes(new File(local, "a.bin").toPath()));
        assertArrayEquals(song, Files.readAllBytes(new File(local, "song.mp3").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(local, "docs/b.txt").toPath()));
        assertEquals(TaskDefine.STATUS_COMPLETE, db.getSpecificTaskInfo(true, "t1").getStatus());
    }
}
