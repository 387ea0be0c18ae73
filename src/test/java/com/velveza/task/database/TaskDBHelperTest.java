/*
 * Checks the task queue tables. Detail rows written with the insert calls become readable only
 * after startTransaction. A second write for the same task and path updates that row. The download
 * queue comes back ordered by the eighth argument, here 1, 2, 3. Rows written with the save calls
 * are readable at once, and names with an apostrophe read back unchanged.
 */
package com.velveza.task.database;

import static com.velveza.task.TransferFixture.resetSingletons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queue's rules: writes wait for startTransaction, a detail is one row per path and task, order is mtime. */
@RunWith(RobolectricTestRunner.class)
public class TaskDBHelperTest {

    @Test
    public void detailsQueueInOrderAndUpdateInPlace() throws Exception {
        // Drops the helper of an earlier case so getInstance builds one for this case's
        // application.
        resetSingletons();
        TaskDBHelper db = TaskDBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.insertTaskDetailInfo("t1", "true", "/b's.txt", "b's.txt", "/l", "false", "0", "2", "", "Velveza", "1");
        db.insertTaskDetailInfo("t1", "true", "/a.txt", "a.txt", "/l", "false", "0", "1", "", "Velveza", "1");
        db.insertTaskDetailInfo("t2", "true", "/a.txt", "a.txt", "/l", "false", "0", "3", "", "Velveza", "1");
        db.insertTaskDetailInfo("t3", "false", "/up.txt", "up.txt", "/r", "false", "0", "0", "/r", "Velveza", "1");
        // Nothing has been committed yet, and an empty queue is read as null, not as an empty
        // list.
        assertNull(db.getTaskDetailInfo(true));
        db.startTransaction();

        // Same task and path as the first insert, so that row is updated: the queue keeps three
        // rows, and the row ordered second now shows complete and progress 100.
        db.insertTaskDetailInfoWithStatus("t1", "true", "/b's.txt", "b's.txt", "/l", "true", "100", "2", "", "Velveza", "1",
                TaskDefine.STATUS_COMPLETE);
        db.startTransaction();

        ArrayList<TaskInfo> queue = db.getTaskDetailInfo(true);
        assertEquals(3, queue.size());
        assertEquals("/a.txt t1", queue.get(0).getPath() + " " + queue.get(0).getTaskId());
        assertEquals("true 100", queue.get(1).getIsComplete() + " " + queue.get(1).getProgress());
        assertEquals("t2", queue.get(2).getTaskId());
        assertEquals(TaskDefine.STATUS_COMPLETE, db.getTaskDetailInfoItem(true, "t1", "/b's.txt").getStatus());
        // The t3 row was inserted with false, so it is only in the other queue.
        assertEquals("up.txt", db.getTaskDetailInfo(false).get(0).getFileName());
    }

    @Test
    public void savedNamesAndDownloadedSizesReadBackAsWritten() throws Exception {
        resetSingletons();
        TaskDBHelper db = TaskDBHelper.getInstance(RuntimeEnvironment.getApplication());
        // The save calls need no startTransaction: their rows are read back directly.
        db.saveTaskInfo("t1", "1", "true", "Bob's files", "0", "1", "", "Velveza", "900");
        db.saveTaskDetailInfo("t1", "true", "/Bob's.txt", "Bob's.txt", "/l", "false", "0", "1", "", "Velveza", "900");
        assertEquals("Bob's files", db.getSpecificTaskInfo(true, "t1").getFileName());
        assertEquals("Bob's.txt", db.getTaskDetailInfoItem(true, "t1", "/Bob's.txt").getFileName());

        db.insertTaskInfo("t2", "1", "true", "t2", "25", "2", "", "Velveza", "900", "225", "a.txt", TaskDefine.STATUS_PROGRESSING);
        db.startTransaction();
        assertEquals("225", db.getSpecificTaskInfo(true, "t2").getDownloadedSize());
        // getTaskInfo lists t2 second, after t1, with the same downloaded size.
        assertEquals("225", db.getTaskInfo(true).get(1).getDownloadedSize());
    }
}
