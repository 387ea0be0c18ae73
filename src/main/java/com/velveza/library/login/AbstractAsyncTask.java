package com.velveza.library.login;

import android.os.AsyncTask;

/** The library's base of background tasks (AsyncTask with its executors and Status). */
public abstract class AbstractAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
