package com.velveza.task.initiator;

import android.os.AsyncTask;

/**
 * Base of the transfer helpers' background tasks. It is the platform AsyncTask itself, so
 * getStatus() answers with android.os.AsyncTask.Status, the type UploadHelper compares it with.
 */
public abstract class AbstractAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
