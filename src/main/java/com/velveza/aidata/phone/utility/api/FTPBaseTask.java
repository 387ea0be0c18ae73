/*
 * Adds an FTP helper and a folder path to BaseAsyncTask. Each constructor ends in the
 * three-argument init, which this class overrides, even when it goes through BaseAsyncTask's
 * two-argument init. That override normalises the path and looks up mFTP from the member. The
 * HelperFTP constructor then replaces mFTP with the helper it was given.
 */
package com.velveza.aidata.phone.utility.api;

import android.app.Activity;

import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.helper.HelperFTP;

public abstract class FTPBaseTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    protected HelperFTP mFTP;

    protected void setPath(String path) {
        // Both null and "" become "". Any other path is kept as given.
        mFolderPath = path == null || path.equals("") ? "" : path;
    }

    protected String getPath() {
        return mFolderPath;
    }

    public FTPBaseTask(Activity activity, HelperFTP ftp) {
        super.init(activity, ftp.getMember());
        mFTP = ftp;
    }

    public FTPBaseTask(Activity activity, Member member) {
        super.init(activity, member);
    }

    @Override
    protected void init(Activity activity, Member member, String path) {
        super.init(activity, member, path);
        setPath(path);
        mFTP = HelperFTP.getIntence(member);
    }

    public FTPBaseTask(Activity activity, Member member, String path) {
        init(activity, member, path);
    }

    protected boolean isInitEmpty() {
        return mFTP == null && mMember == null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
    }
}
