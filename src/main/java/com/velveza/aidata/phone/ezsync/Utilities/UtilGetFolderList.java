/*
 * Builds EzSync folder and parent-list requests for the member's NAS with the client_id and user
 * held by UtilEzLogin. Each request is queued with a CgiCallback from listCallback, which turns
 * the reply's "data" into EzSyncFiles and works out the total and whether more items follow.
 * UtilEzRecyclebin uses the same callback, so both lists report results and errors the same way.
 */
package com.velveza.aidata.phone.ezsync.Utilities;

import com.velveza.aidata.phone.ezsync.cgis.CgiCallback;
import com.velveza.aidata.phone.ezsync.cgis.CgiService;
import com.velveza.aidata.phone.ezsync.model.DeviceInfo;
import com.velveza.aidata.phone.ezsync.model.EzSyncFile;
import com.velveza.aidata.phone.module.Member;

import org.json.JSONObject;

import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Lists an EzSync folder (one page: start, limit) and the folders above an item, as EzSyncFiles.
 * Results come on the main thread.
 */
public class UtilGetFolderList {
    private static UtilGetFolderList sInstance;

    public interface OnGetListCompleteListener {
        /** isMore: the folder holds more items after this page. */
        void onComplete(ArrayList<EzSyncFile> files, int totalCount, boolean isMore);

        void onError(int errorCode);
    }

    public static synchronized UtilGetFolderList getInstance() {
        if (sInstance == null) {
            sInstance = new UtilGetFolderList();
        }
        return sInstance;
    }

    /** keyword (search_key) and location are left out of the request when null. */
    public void getFolderList(Member member, String uid, int start, int limit, boolean recursive, String sortBy,
                              String orderBy, String keyword, String location, OnGetListCompleteListener listener) {
        CgiService service = UtilEzLogin.getService(member);
        DeviceInfo device = UtilEzLogin.getInstance().mDeviceInfo;
        Call<ResponseBody> call;
        // location is checked before keyword and goes out with keyword, even a null one. A keyword
        // alone picks the request without location.
        if (location != null) {
            call = service.getFolderList(CgiService.ACT_LIST_FOLDER, device.getClientID(), device.getUser(), uid,
                    recursive, start, limit, sortBy, orderBy, keyword, location);
        } else if (keyword != null) {
            call = service.getFolderList(CgiService.ACT_LIST_FOLDER, device.getClientID(), device.getUser(), uid,
                    recursive, start, limit, sortBy, orderBy, keyword);
        } else {
            call = service.getFolderList(CgiService.ACT_LIST_FOLDER, device.getClientID(), device.getUser(), uid,
                    recursive, start, limit, sortBy, orderBy);
        }
        // start travels with the callback because isMore compares start plus this page's size
        // against the total.
        call.enqueue(listCallback(start, listener));
    }

    /** The folders above file, nearest first, up to the EzSync folder itself. */
    public void getParentList(Member member, EzSyncFile file, OnGetListCompleteListener listener) {
        DeviceInfo device = UtilEzLogin.getInstance().mDeviceInfo;
        UtilEzLogin.getService(member).getParentList(CgiService.ACT_LIST_PARENT, device.getClientID(), device.getUser(),
                file.getUid()).enqueue(listCallback(0, listener));
    }

    /**
     * Package-private so UtilEzRecyclebin can share this parsing instead of its own.
     */
    static CgiCallback listCallback(final int start, final OnGetListCompleteListener listener) {
        return new CgiCallback() {
            @Override
            public void onSuccess(JSONObject reply) {
                ArrayList<EzSyncFile> files = EzSyncFile.fromJson(reply.optJSONArray("data"));
                // Without "total" the count falls back to start plus page size, which makes isMore
                // false. For example, start 50 with 20 files gives 70.
                int total = reply.optInt("total", start + files.size());
                // With start 50, 20 files and total 100, 70 < 100 gives isMore true. A total of 70
                // gives false.
                listener.onComplete(files, total, start + files.size() < total);
            }

            @Override
            public void onError(int errorCode) {
                // The code is passed through unchanged: the reply's error_code, -1 or -2 as
                // CgiCallback reports it.
                listener.onError(errorCode);
            }
        };
    }
}
