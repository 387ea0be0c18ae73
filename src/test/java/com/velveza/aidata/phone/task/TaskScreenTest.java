/*
 * Runs download tasks in the task screen against a NasServer whose root holds a Public share. The
 * session is set through DownloadHelper's static URL and session id. queue writes one task row and
 * one file row to TaskDBHelper, and the screen reads them into a single ListView whose adapter
 * switches between the task list and a task's file list. The first test deletes task 3's only
 * file, continues task 1 (task 2 then fails because late.txt is missing) and retries task 2 once
 * the file exists. The second test draws a file whose completion state is null.
 */
package com.velveza.aidata.phone.task;

import static com.velveza.task.TransferFixture.login;
import static com.velveza.task.TransferFixture.resetSingletons;
import static com.velveza.task.TransferFixture.waitFor;
import static com.velveza.task.TransferFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.nasdata.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.nas.NasServer;

/** J29: the task screen's actions on download tasks: a task's file list and delete, continue a paused file, retry a failed one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AiDataApp.class)
public class TaskScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NasServer nas;
    private File share;
    private final File local = new File(Environment.getExternalStorageDirectory(), "NASdata");
    private TaskDBHelper db;
    private ListView tasks;

    @Before
    public void start() throws Exception {
        // Singletons are reset before and after each test so DownloadHelper and database state do
        // not carry over between tests.
        resetSingletons();
        share = new File(folder.getRoot(), "nas/Public");
        share.mkdirs();
        local.mkdirs();
        // The NAS root is the parent of Public, so the download path %2FPublic points into the
        // share.
        nas = new NasServer(share.getParentFile(), "admin", "secret");
        int port = nas.start(0);
        DownloadHelper.setUrl("http://127.0.0.1:" + port);
        // The session id comes from a login against this NAS.
        DownloadHelper.setSessionId(login(port));
        db = TaskDBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        resetSingletons();
        nas.stop();
    }

    /** One task of one file, queued as UtilDownload queues it. */
    private void queue(String task, String name, int progress, String status) {
        // The file name is appended without encoding. The names used here need none.
        String path = "/portal/apis/fileExplorer/download.cgi?act=download&path=%2FPublic&file=" + name + "&total=1&mod_cntype=2";
        db.insertTaskInfo(task, "1", "true", task, "0", task, "", "Velveza", "0");
        // Each file row starts with completion "false", the given progress and status, and NASdata
        // as its destination.
        db.insertTaskDetailInfoWithStatus(task, "true", path, name, local.getPath(), "false", String.valueOf(progress), task, "",
                "Velveza", "0", status);
        db.startTransaction();
    }

    /** The task's row as the screen shows it. */
    private int row(String task) {
        // Throws AssertionError when the task is not in the current adapter.
        for (int i = 0; i < tasks.getAdapter().getCount(); i++) {
            if (((TaskInfo) tasks.getAdapter().getItem(i)).getTaskId().equals(task)) {
                return i;
            }
        }
        throw new AssertionError("no task " + task);
    }

    private View icon(String task, int id) {
        // Builds a fresh row view to reach one of its icons.
        return tasks.getAdapter().getView(row(task), null, tasks).findViewById(id);
    }

    private boolean done(String task) {
        // A task is done once every one of its file rows is marked "true".
        return db.getTaskDetailInfo(true, task).stream().allMatch(d -> d.getIsComplete().equals("true"));
    }

    @Test
    public void deleteContinueAndRetry() throws Exception {
        // 800000 bytes. The 200000 bytes already kept locally are a quarter, which matches
        // progress 25.
        byte[] movie = write(new File(share, "movie.mp4"), 800000);
        write(new File(share, "gone.bin"), 1000);
        // movie.mp4 was paused after its first part; late.txt is not on the NAS yet.
        Files.write(new File(local, "movie.mp4").toPath(), Arrays.copyOf(movie, 200000));
        queue("1", "movie.mp4", 25, TaskDefine.STATUS_PROGRESSING);
        queue("2", "late.txt", 0, TaskDefine.STATUS_WAITTING);
        queue("3", "gone.bin", 0, TaskDefine.STATUS_WAITTING);
        TaskUIContainer screen = Robolectric.buildActivity(TaskUIContainer.class).setup().get();
        tasks = screen.findViewById(R.id.download_task_recycler_view);
        // One row for each of the three queued tasks.
        assertEquals(3, tasks.getAdapter().getCount());

        // Task 3's file list: deleting its only file removes the task and goes back to the tasks.
        icon("3", R.id.item_layout).performClick();
        // The same ListView switches to the file-list adapter.
        waitFor(() -> tasks.getAdapter() instanceof FragmentTaskRoot.TaskDetailAdapter);
        tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.deleteIcon).performClick();
        // Back on the task list with two tasks left.
        waitFor(() -> tasks.getAdapter() instanceof FragmentTaskRoot.TaskAdapter && tasks.getAdapter().getCount() == 2);

        // Continuing task 1 also lets waiting task 2 run, and task 2 ends in "error" because
        // late.txt is missing.
        icon("1", R.id.statusIcon).performClick();
        // the row on screen shows the failure too (its update broadcast came): the retry tap reads the row
        waitFor(() -> done("1") && db.getTaskDetailInfo(true, "2").get(0).getIsComplete().equals("error")
                && "error".equals(((TaskInfo) tasks.getAdapter().getItem(row("2"))).getIsComplete()));
        // The full file means the remaining 600000 bytes were added after the kept 200000.
        assertArrayEquals(movie, Files.readAllBytes(new File(local, "movie.mp4").toPath()));
        // Task 3's file rows are gone, and gone.bin was never downloaded.
        assertNull(db.getTaskDetailInfo(true, "3"));
        assertFalse(new File(local, "gone.bin").exists());

        // late.txt now exists, so retrying task 2 can succeed.
        byte[] late = write(new File(share, "late.txt"), 3000);
        icon("2", R.id.statusIcon).performClick();
        waitFor(() -> done("2"));
        assertArrayEquals(late, Files.readAllBytes(new File(local, "late.txt").toPath()));
        // A completed retry also marks the task itself complete.
        assertEquals(TaskDefine.STATUS_COMPLETE, db.getSpecificTaskInfo(true, "2").getStatus());
    }

    @Test
    public void aFileWithNoCompletionStateDrawsInBothLists() throws Exception {
        db.insertTaskInfo("4", "1", "true", "4", "0", "4", "", "Velveza", "0");
        db.startTransaction();
        // The file row is saved with a null completion state.
        db.saveTaskDetailInfo("4", "true", "/a.txt", "a.txt", local.getPath(), null, "0", "4", "", "Velveza", "0");
        TaskUIContainer screen = Robolectric.buildActivity(TaskUIContainer.class).setup().get();
        tasks = screen.findViewById(R.id.download_task_recycler_view);
        // the task list's title update names the download page
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Opening the screen broadcasts title_update with isDownload set.
        assertTrue(sent.stream().anyMatch(i -> "title_update".equals(i.getAction()) && i.getBooleanExtra("isDownload", false)));
        icon("4", R.id.item_layout).performClick();
        waitFor(() -> tasks.getAdapter() instanceof FragmentTaskRoot.TaskDetailAdapter);
        // The status icon still shows for a file whose completion state is null.
        assertEquals(View.VISIBLE, tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.statusIcon).getVisibility());
    }
}
