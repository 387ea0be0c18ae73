/*
 * Stores download and upload task records in an SQLite file named Tasks.db, through one shared
 * helper obtained from getInstance. There are two tables: one row per task keyed by task id, and
 * one row per file of a task keyed by path and task id. Both keys replace an existing row on
 * conflict, so inserting a known key overwrites it. The save* and remove* methods hit the database
 * at once. The insert* and delete* methods only build SQL text into a shared queue, which
 * startTransaction later runs in one transaction and then empties. Reads filter on the is-download
 * flag stored as text, map rows onto TaskInfo objects, and return null rather than an empty list
 * when nothing matches or a failure occurs.
 */
package com.velveza.task.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper for both task tables. The schema is built from the column-name fields below, so
 * any change to columns needs DB_VERSION raised and a matching case added in onUpgrade.
 */
public class TaskDBHelper extends SQLiteOpenHelper {

    /**
     * Table holding one row per task, unique on the task id.
     */
    public static final String DB_TASK_INFO = "db_task_info";
    /**
     * Table holding one row per file within a task, unique on the pair of path and task id.
     */
    public static final String DB_TASK_DETAIL_INFO = "db_task_detail_info";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, and onUpgrade only
     * acts on old versions 1 to 3.
     */
    private static final int DB_VERSION = 4;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed helper.
     */
    private static volatile TaskDBHelper instance;

    /**
     * Column names, used both in the CREATE statements and in every query. These are instance
     * fields, and most method parameters below reuse the same names, so inside those methods
     * this._x is the column name and a plain _x is the caller's value.
     */
    String _id = "_id";
    String _task_id = "_task_id";
    String _child_count = "_child_count";
    String _is_download = "_is_download";
    String _path = "_path";
    String _name = "_name";
    String _target_path = "_target_path";
    String _is_complete = "_is_complete";
    String _progress = "_progress";
    String _mtime = "_mtime";
    String _thumbnail = "_thumbnail";
    String _cloud_type = "_cloud_type";
    String _size = "_size";
    String _downloaded_size = "_downloaded_size";
    String _progressing_filename = "_progressing_filename";
    String _status = "_status";
    /**
     * Queue of complete SQL statements built by the insert* and delete* methods; none of them
     * touches the database until startTransaction runs them. It belongs to the instance, so every
     * caller of the shared singleton adds to the same queue.
     */
    ArrayList<String> mStatement = new ArrayList<String>();

    /**
     * Every instance opens the same file, Tasks.db, at DB_VERSION. The constructor is public, so
     * an instance made here directly has its own statement queue, separate from the one on the
     * helper returned by getInstance.
     */
    public TaskDBHelper(Context context) {
        super(context, "Tasks.db", null, DB_VERSION);
    }

    /**
     * Returns the one shared helper, creating it on the first call. Only the context from that
     * first call is used; contexts passed on later calls are ignored.
     */
    public static TaskDBHelper getInstance(Context context) {

        // if already inited, no need to get lock every times
        if (instance == null) {
            synchronized (TaskDBHelper.class) {
                // Checked again under the lock because another thread may have created the
                // instance between the first check and taking the lock.
                if (instance == null) {
                    instance = new TaskDBHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Called by SQLiteOpenHelper when the database is first created, and from onUpgrade after the
     * old tables are dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except _id is VARCHAR, which gives it text affinity, so numbers such as
        // progress and size are stored and compared as text. ON CONFLICT REPLACE makes a second
        // insert with the same _task_id delete the old row and store the new one. Any column the
        // new insert leaves out ends up null rather than keeping its old value.
        String TABLE_TASK_INFO = "CREATE TABLE IF NOT EXISTS " + DB_TASK_INFO + "( "+_id+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+_name+" VARCHAR,"+_task_id+" VARCHAR,"+_child_count+" VARCHAR,"+_is_download+" VARCHAR,"+_progress+" VARCHAR,"+_mtime+" VARCHAR,"+_thumbnail+" VARCHAR,"+_cloud_type+" VARCHAR,"+_size+" VARCHAR,"+_downloaded_size+" VARCHAR,"+_progressing_filename+" VARCHAR,"+_status+" VARCHAR,UNIQUE("+_task_id+") ON CONFLICT REPLACE);";
        // Same layout plus path, target path and completion flag, but without a child count.
        // Uniqueness is on the pair, so one task can hold many paths and the same path can appear
        // under different tasks.
        String TABLE_TASK_DETAIL_INFO = "CREATE TABLE IF NOT EXISTS " + DB_TASK_DETAIL_INFO + "( "+_id+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+_name+" VARCHAR,"+_task_id+" VARCHAR,"+_is_download+" VARCHAR,"+_is_complete+" VARCHAR,"+_path+" VARCHAR,"+_target_path+" VARCHAR,"+_progress+" VARCHAR,"+_mtime+" VARCHAR,"+_thumbnail+" VARCHAR,"+_cloud_type+" VARCHAR,"+_size+" VARCHAR,"+_downloaded_size+" VARCHAR,"+_progressing_filename+" VARCHAR,"+_status+" VARCHAR,UNIQUE("+_path+","+_task_id+") ON CONFLICT REPLACE);";

        // IF NOT EXISTS makes these statements do nothing when the tables already exist.
        db.execSQL(TABLE_TASK_INFO);
        db.execSQL(TABLE_TASK_DETAIL_INFO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Old versions 1, 2 and 3 fall through to the same rebuild, which drops both tables and
        // every stored task with them. There is no default branch, so an upgrade from version 4 or
        // later leaves the tables as they are.
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                db.execSQL("DROP TABLE IF EXISTS " + DB_TASK_INFO);
                db.execSQL("DROP TABLE IF EXISTS " + DB_TASK_DETAIL_INFO);
                // Recreates the current layout after the drop.
                onCreate(db);
        }
    }


    /**
     * Makes a value fit inside a single-quoted SQL literal by doubling each quote: O'Neil becomes
     * O''Neil, which SQLite reads back as O'Neil. A null value is returned unchanged, and string
     * concatenation then writes the four letters null between the quotes. The column therefore
     * stores the text null rather than SQL NULL.
     */
    private String escape(String str) {
        if (str != null) {
            if (str.contains("'")) {
                return str.replace("'", "''");
            }
        }

        return str;
    }

    /**
     * True when no queued statements are waiting for startTransaction, for example right after it
     * has run.
     */
    public boolean isTransactionEnd() {
        return mStatement.size() == 0;
    }

    /**
     * Runs every queued statement inside one database transaction, in the order they were added,
     * then clears the queue. Because order is kept, a delete queued before an insert of the same
     * key runs first, and the inserted row is what remains.
     */
    public void startTransaction() {
        SQLiteDatabase db = this.getWritableDatabase();

        // save to DB
        db.beginTransaction();
        for (int i=0; i<mStatement.size(); i++) {
            db.execSQL(mStatement.get(i));
        }
        // Marking success before endTransaction makes endTransaction commit; without this call all
        // queued statements would be rolled back together.
        db.setTransactionSuccessful();
        // The queue is cleared only after the transaction has ended.
        db.endTransaction();

        // clear
        mStatement.clear();
    }

    /**
     * Inserts one task row right away instead of queuing it. Because of the REPLACE rule on the
     * task id, saving a known task overwrites its row, and the status and progressing-filename
     * columns, which are not set here, become null.
     */
    public void saveTaskInfo(String _task_id, String _child_count, String _is_download, String _name, String _progress, String _mtime, String _thumbnail, String _cloud_type, String _size) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(this._task_id, _task_id);
        values.put(this._name, _name);
        values.put(this._child_count, _child_count);
        values.put(this._is_download, _is_download);
        values.put(this._progress, _progress);
        values.put(this._mtime, _mtime);
        values.put(this._thumbnail, _thumbnail);
        values.put(this._cloud_type, _cloud_type);
        values.put(this._size, _size);
        values.put(this._downloaded_size, _progress);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; the result is not used
        // here.
        db.insert(DB_TASK_INFO, null, values);
    }

    /**
     * Inserts one file row immediately with status STATUS_WAITTING. An existing row with the same
     * path and task id is replaced.
     */
    public void saveTaskDetailInfo(String _task_id, String _is_download, String _path, String _name, String _target_path, String _is_complete, String _progress, String _mtime, String _thumbnail, String _cloud_type, String _size) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(this._task_id, _task_id);
        values.put(this._name, _name);
        values.put(this._path, _path);
        values.put(this._target_path, _target_path);
        values.put(this._is_download, _is_download);
        values.put(this._is_complete, _is_complete);
        values.put(this._progress, _progress);
        values.put(this._mtime, _mtime);
        values.put(this._thumbnail, _thumbnail);
        values.put(this._cloud_type, _cloud_type);
        values.put(this._size, _size);
        values.put(this._downloaded_size, _progress);
        values.put(this._status, TaskDefine.STATUS_WAITTING);
        // A transaction around a single insert; it commits because setTransactionSuccessful is
        // called before endTransaction.
        db.beginTransaction();
        db.insert(DB_TASK_DETAIL_INFO, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Queues an insert of a task row with status STATUS_WAITTING; nothing is written until
     * startTransaction. Every value is escaped and quoted, so all of them are stored as text.
     */
    public void insertTaskInfo(String _task_id, String _child_count, String _is_download, String _name, String _progress, String _mtime, String _thumbnail, String _cloud_type, String _size) {
        String statement = "INSERT INTO "+DB_TASK_INFO+" ("+ this._task_id +", "+this._name + ", " + this._child_count + ", " + this._progress + ", " + this._mtime + ", " + this._thumbnail + ", " + this._is_download + ", " + this._cloud_type + ", " + this._size + ", " + this._status + ", " + this._downloaded_size + ") Values ('" + escape(_task_id) + "', '" + escape(_name) + "', '" + escape(_child_count) + "', '" + escape(_progress) + "', '" + escape(_mtime) + "', '" + escape(_thumbnail) + "', '" + escape(_is_download) + "', '" + escape(_cloud_type) + "', '" + escape(_size) + "', '" + escape(TaskDefine.STATUS_WAITTING) + "', '" + escape(_progress) + "');";
        mStatement.add(statement);
    }

    /**
     * Same as the nine-argument version, but the downloaded size comes from its own argument
     * rather than from the progress value.
     */
    public void insertTaskInfo(String _task_id, String _child_count, String _is_download, String _name, String _progress, String _mtime, String _thumbnail, String _cloud_type, String _size, String _downloaded_size) {
        String statement = "INSERT INTO "+DB_TASK_INFO+" ("+ this._task_id +", "+this._name + ", " + this._child_count + ", " + this._progress + ", " + this._mtime + ", " + this._thumbnail + ", " + this._is_download + ", " + this._cloud_type + ", " + this._size + ", " + this._status + ", " + this._downloaded_size + ") Values ('" + escape(_task_id) + "', '" + escape(_name) + "', '" + escape(_child_count) + "', '" + escape(_progress) + "', '" + escape(_mtime) + "', '" + escape(_thumbnail) + "', '" + escape(_is_download) + "', '" + escape(_cloud_type) + "', '" + escape(_size) + "', '" + escape(TaskDefine.STATUS_WAITTING) + "', '" + escape(_downloaded_size) + "');";
        mStatement.add(statement);
    }

    /**
     * Queues a full task row with a caller-supplied status and progressing filename. With REPLACE
     * on the task id, it overwrites any row already stored for that id once the queue runs.
     */
    public void insertTaskInfo(String _task_id, String _child_count, String _is_download, String _name, String _progress, String _mtime, String _thumbnail, String _cloud_type, String _size, String _downloaded_size, String _progressing_filename, String _status) {
        String statement = "INSERT INTO "+DB_TASK_INFO+" ("+ this._task_id +", "+this._name + ", " + this._child_count + ", " + this._progress + ", " + this._mtime + ", " + this._thumbnail + ", " + this._is_download + ", " + this._cloud_type + ", " + this._size + ", " + this._downloaded_size + ", " + this._status + ", " + this._progressing_filename + ") Values ('" + escape(_task_id) + "', '" + escape(_name) + "', '" + escape(_child_count) + "', '" + escape(_progress) + "', '" + escape(_mtime) + "', '" + escape(_thumbnail) + "', '" + escape(_is_download) + "', '" + escape(_cloud_type) + "', '" + escape(_size) + "', '" + escape(_downloaded_size) + "', '" + escape(_status) + "', '" + escape(_progressing_filename) +"');";
        mStatement.add(statement);
    }

    /**
     * Queues a file row for a task with status STATUS_WAITTING, writing the progress value into
     * both the progress and downloaded-size columns.
     */
    public void insertTaskDetailInfo(String _task_id, String _is_download, String _path, String _name, String _target_path, String _is_complete, String _progress, String _mtime, String _thumbnail, String _cloud_type, String _size) {
        String statement = "INSERT INTO "+DB_TASK_DETAIL_INFO+" ("+ this._task_id + ", " + this._is_download +  ", " + this._is_complete +  ", " + this._path +  ", " + this._target_path + ", "  + this._progress + ", " + this._mtime + ", " + this._thumbnail + ", " + this._name + ", " + this._cloud_type + ", " + this._size + ", " + this._status + ", " + this._downloaded_size +") Values ('" + escape(_task_id)+"', '"+escape(_is_download)+"', '"+escape(_is_complete)+"', '"+escape(_path)+"', '"+escape(_target_path)+"', '"+escape(_progress)+"', '"+escape(_mtime)+"', '"+escape(_thumbnail)+"', '"+escape(_name)+"', '"+escape(_cloud_type)+"', '"+escape(_size)+"', '"+escape(TaskDefine.STATUS_WAITTING)+"', '" + escape(_progress) + "');";
        mStatement.add(statement);
    }

    /**
     * Like insertTaskDetailInfo, but stores the caller's status instead of STATUS_WAITTING.
     */
    public void insertTaskDetailInfoWithStatus(String _task_id, String _is_download, String _path, String _name, String _target_path, String _is_complete, String _progress, String _mtime, String _thumbnail, String _cloud_type, String _size, String _status) {
        String statement = "INSERT INTO "+DB_TASK_DETAIL_INFO+" ("+ this._task_id + ", " + this._is_download +  ", " + this._is_complete +  ", " + this._path +  ", " + this._target_path + ", "  + this._progress + ", " + this._mtime + ", " + this._thumbnail + ", " + this._name + ", " + this._cloud_type + ", " + this._size + ", " + this._status + ", " + this._downloaded_size +") Values ('" + escape(_task_id)+"', '"+escape(_is_download)+"', '"+escape(_is_complete)+"', '"+escape(_path)+"', '"+escape(_target_path)+"', '"+escape(_progress)+"', '"+escape(_mtime)+"', '"+escape(_thumbnail)+"', '"+escape(_name)+"', '"+escape(_cloud_type)+"', '"+escape(_size)+"', '"+escape(_status)+"', '" + escape(_progress) + "');";
        mStatement.add(statement);
    }
    /**
     * Returns every task row whose is-download text equals the given flag, ordered by status as
     * text. A row matches only if its flag was stored as exactly the lower-case word true or
     * false. Returns null, not an empty list, when no row matches or when any exception is thrown
     * while reading.
     */
    public ArrayList<TaskInfo> getTaskInfo(boolean isDownload) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // String.valueOf on a boolean yields true or false, which is compared as text against
            // _is_download.
            Cursor cursor = db.rawQuery("select * from " + DB_TASK_INFO + " WHERE " + _is_download + " ='" + String.valueOf(isDownload) + "' ORDER BY " + _status + " ASC", null);
            int rows_num = cursor.getCount();
            if (rows_num > 0) {
                ArrayList<TaskInfo> list = new ArrayList<TaskInfo>();
                cursor.moveToFirst();
                for (int i = 0; i < rows_num; i++) {
                    TaskInfo item = new TaskInfo();
                    item.setTaskId(cursor.getString(cursor.getColumnIndex(_task_id)));
                    item.setFileName(cursor.getString(cursor.getColumnIndex(_name)));
                    item.setChildCount(cursor.getString(cursor.getColumnIndex(_child_count)));
                    item.setIsDownload(cursor.getString(cursor.getColumnIndex(_is_download)));
                    // Progress is stored as text and parsed here. A stored value such as 42.5, or
                    // the text null, throws NumberFormatException, and the catch below turns that
                    // into a null result for the whole list.
                    item.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(_progress))));
                    item.setMTime(cursor.getString(cursor.getColumnIndex(_mtime)));
                    item.setThumbnail(cursor.getString(cursor.getColumnIndex(_thumbnail)));
                    item.setCloudType(cursor.getString(cursor.getColumnIndex(_cloud_type)));
                    item.setFileSize(cursor.getString(cursor.getColumnIndex(_size)));
                    item.setDownloadedSize(cursor.getString(cursor.getColumnIndex(_downloaded_size)));
                    item.setProgrsssingFileName(cursor.getString(cursor.getColumnIndex(_progressing_filename)));
                    item.setStatus(cursor.getString(cursor.getColumnIndex(_status)));
                    list.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
                return list;
            }
        } catch (Exception e) {
            // Any failure is only logged, so the caller sees null, the same result as no matches.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up one task by flag and id. The task table is unique on task id, so at most one row
     * can match. The list is built as in getTaskInfo and its first element returned; the result is
     * null when nothing matches or reading fails.
     */
    public TaskInfo getSpecificTaskInfo(boolean isDownload, String taskId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor;
            // The id passes through escape, so a quote inside it is doubled and stays within the
            // quoted literal.
            cursor = db.rawQuery("select * from " + DB_TASK_INFO + " WHERE " + _is_download + " ='" + String.valueOf(isDownload) + "' AND " + _task_id + " ='" + escape(taskId) + "' ORDER BY " + _mtime + " ASC", null);
            int rows_num = cursor.getCount();
            if (rows_num > 0) {
                ArrayList<TaskInfo> list = new ArrayList<TaskInfo>();
                cursor.moveToFirst();
                for (int i = 0; i < rows_num; i++) {
                    TaskInfo item = new TaskInfo();
                    item.setTaskId(cursor.getString(cursor.getColumnIndex(_task_id)));
                    item.setFileName(cursor.getString(cursor.getColumnIndex(_name)));
                    item.setChildCount(cursor.getString(cursor.getColumnIndex(_child_count)));
                    item.setIsDownload(cursor.getString(cursor.getColumnIndex(_is_download)));
                    item.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(_progress))));
                    item.setMTime(cursor.getString(cursor.getColumnIndex(_mtime)));
                    item.setThumbnail(cursor.getString(cursor.getColumnIndex(_thumbnail)));
                    item.setCloudType(cursor.getString(cursor.getColumnIndex(_cloud_type)));
                    item.setFileSize(cursor.getString(cursor.getColumnIndex(_size)));
                    item.setDownloadedSize(cursor.getString(cursor.getColumnIndex(_downloaded_size)));
                    item.setProgrsssingFileName(cursor.getString(cursor.getColumnIndex(_progressing_filename)));
                    item.setStatus(cursor.getString(cursor.getColumnIndex(_status)));
                    list.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
                return (list != null && list.size() > 0) ? list.get(0) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the file rows of all tasks with the given flag, in ascending mtime compared as text,
     * so 100 sorts before 99 because comparison goes character by character. Returns null for no
     * rows or any error.
     */
    public ArrayList<TaskInfo> getTaskDetailInfo(boolean isDownload) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from " + DB_TASK_DETAIL_INFO + " WHERE " + _is_download +" ='" + String.valueOf(isDownload) + "' ORDER BY " + _mtime + " ASC", null);
            int rows_num = cursor.getCount();
            if (rows_num > 0) {
                cursor.moveToFirst();
                ArrayList<TaskInfo> list = new ArrayList<TaskInfo>();
                for (int i = 0; i < rows_num; i++) {
                    TaskInfo item = new TaskInfo();
                    item.setTaskId(cursor.getString(cursor.getColumnIndex(_task_id)));
                    item.setFileName(cursor.getString(cursor.getColumnIndex(_name)));
                    item.setPath(cursor.getString(cursor.getColumnIndex(_path)));
                    item.setIsDownload(cursor.getString(cursor.getColumnIndex(_is_download)));
                    item.setIsComplete(cursor.getString(cursor.getColumnIndex(_is_complete)));
                    item.setTargetPath(cursor.getString(cursor.getColumnIndex(_target_path)));
                    // Same parsing rule as in getTaskInfo: progress text that is not a whole
                    // number makes the whole call return null.
                    item.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(_progress))));
                    item.setMTime(cursor.getString(cursor.getColumnIndex(_mtime)));
                    item.setThumbnail(cursor.getString(cursor.getColumnIndex(_thumbnail)));
                    item.setCloudType(cursor.getString(cursor.getColumnIndex(_cloud_type)));
                    item.setFileSize(cursor.getString(cursor.getColumnIndex(_size)));
                    item.setDownloadedSize(cursor.getString(cursor.getColumnIndex(_progress)));
                    item.setStatus(cursor.getString(cursor.getColumnIndex(_status)));
                    list.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the file rows of one task with the given flag, ordered by status as text, or null
     * when there are none or reading fails.
     */
    public ArrayList<TaskInfo> getTaskDetailInfo(boolean isDownload, String taskId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from " + DB_TASK_DETAIL_INFO + " WHERE " + _is_download + " ='" + String.valueOf(isDownload) + "' AND " + _task_id + "='" + escape(taskId) + "' ORDER BY " + _status + " ASC", null);
            int rows_num = cursor.getCount();
            if (rows_num > 0) {
                cursor.moveToFirst();
                ArrayList<TaskInfo> list = new ArrayList<TaskInfo>();
                for (int i = 0; i < rows_num; i++) {
                    TaskInfo item = new TaskInfo();
                    item.setTaskId(cursor.getString(cursor.getColumnIndex(_task_id)));
                    item.setFileName(cursor.getString(cursor.getColumnIndex(_name)));
                    item.setPath(cursor.getString(cursor.getColumnIndex(_path)));
                    item.setIsDownload(cursor.getString(cursor.getColumnIndex(_is_download)));
                    item.setIsComplete(cursor.getString(cursor.getColumnIndex(_is_complete)));
                    item.setTargetPath(cursor.getString(cursor.getColumnIndex(_target_path)));
                    item.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(_progress))));
                    item.setMTime(cursor.getString(cursor.getColumnIndex(_mtime)));
                    item.setThumbnail(cursor.getString(cursor.getColumnIndex(_thumbnail)));
                    item.setCloudType(cursor.getString(cursor.getColumnIndex(_cloud_type)));
                    item.setFileSize(cursor.getString(cursor.getColumnIndex(_size)));
                    item.setDownloadedSize(cursor.getString(cursor.getColumnIndex(_progress)));
                    item.setStatus(cursor.getString(cursor.getColumnIndex(_status)));
                    list.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the file row for a task id and path. The (path, task id) key allows at most one row;
     * if more rows came back, the loop would keep overwriting the same object and leave the last
     * row's values. Returns null for no match or on any error, including progress text that cannot
     * be parsed.
     */
    public TaskInfo getTaskDetailInfoItem(boolean isDownload, String taskId, String path) {
        TaskInfo info = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from " + DB_TASK_DETAIL_INFO + " WHERE " + _is_download +" ='" + String.valueOf(isDownload) +"' AND " + _path + " ='" + escape(path) + "' AND " + _task_id + "='" + escape(taskId) + "' ORDER BY " + _mtime + " ASC", null);
            int rows_num = cursor.getCount();
            if (rows_num > 0) {
                cursor.moveToFirst();
                info = new TaskInfo();
                for (int i = 0; i < rows_num; i++) {
                    info.setTaskId(cursor.getString(cursor.getColumnIndex(_task_id)));
                    info.setFileName(cursor.getString(cursor.getColumnIndex(_name)));
                    info.setPath(cursor.getString(cursor.getColumnIndex(_path)));
                    info.setIsDownload(cursor.getString(cursor.getColumnIndex(_is_download)));
                    info.setIsComplete(cursor.getString(cursor.getColumnIndex(_is_complete)));
                    info.setTargetPath(cursor.getString(cursor.getColumnIndex(_target_path)));
                    info.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(_progress))));
                    info.setMTime(cursor.getString(cursor.getColumnIndex(_mtime)));
                    info.setThumbnail(cursor.getString(cursor.getColumnIndex(_thumbnail)));
                    info.setCloudType(cursor.getString(cursor.getColumnIndex(_cloud_type)));
                    info.setFileSize(cursor.getString(cursor.getColumnIndex(_size)));
                    info.setDownloadedSize(cursor.getString(cursor.getColumnIndex(_progress)));
                    info.setStatus(cursor.getString(cursor.getColumnIndex(_status)));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reset so that an object only partly filled before a failure is not returned.
            info = null;
        }
        return info;
    }

    /**
     * Deletes a task row immediately instead of queuing it. Only the task table is touched, so the
     * task's file rows stay until they are removed separately. SQL errors are logged and not
     * passed on.
     */
    public void removeTaskInfo(String _task_id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + DB_TASK_INFO + " WHERE "+this._task_id+" ='" + escape(_task_id) + "';");
        } catch (SQLException sqe) {
            sqe.printStackTrace();
        }
    }

    /**
     * Deletes one file row immediately. The arguments are task id first, then path, the reverse of
     * deleteTaskDetailInfo.
     */
    public void removeTaskDetailInfo(String _task_id, String _path) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + DB_TASK_DETAIL_INFO + " WHERE "+this._path+" ='" + escape(_path) + "' AND " + this._task_id + " ='" + escape(_task_id) + "';");
        } catch (SQLException sqe) {
            sqe.printStackTrace();
        }
    }

    /**
     * Queued counterpart of removeTaskInfo; the delete runs only when startTransaction is called.
     */
    public void deleteTaskInfo(String _task_id) {
        String statement = "DELETE FROM " + DB_TASK_INFO + " WHERE "+this._task_id+" ='" + escape(_task_id) + "';";
        mStatement.add(statement);
    }

    /**
     * Queued counterpart of removeTaskDetailInfo, taking path first and task id second.
     */
    public void deleteTaskDetailInfo(String _path, String _task_id) {
        String statement = "DELETE FROM " + DB_TASK_DETAIL_INFO + " WHERE "+this._path+" ='" + escape(_path) + "' AND " + this._task_id + " ='" + escape(_task_id) + "';";
        mStatement.add(statement);
    }

}
