/*
 * Builds recycle-bin listing requests for the member's NAS with the sign-in held by UtilEzLogin,
 * read again on each call so a later login or logout applies to the next request. Replies go
 * through UtilGetFolderList.listCallback, so pages, totals and parent lists of the bin are parsed
 * and counted like ordinary folder lists.
 */
package com.velveza.aidata.phone.ezsync.Utilities;

import com.velveza.aidata.phone.ezsync.cgis.CgiService;
import com.velveza.aidata.phone.ezsync.model.DeviceInfo;
import com.velveza.aidata.phone.ezsync.model.EzSyncFile;
import com.velveza.aidata.phone.module.Member;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Lists EzSync's recycle bin: its top (uid null or "0") or a deleted folder in it, and the folders
 * above an item of the bin. Results come on the main thread, as UtilGetFolderList's do.
 */
public class UtilEzRecyclebin {
    private static UtilEzRecyclebin sInstance;

    public interface OnGetListCompleteListener extends UtilGetFolderList.OnGetListCompleteListener {
    }

    public static synchronized UtilEzRecyclebin getInstance() {
        if (sInstance == null) {
            sInstance = new UtilEzRecyclebin();
        }
        return sInstance;
    }

    public void getFolderList(Member member, String uid, int start, int limit, boolean recursive, String sortBy,
                              String orderBy, String keyword, String location, OnGetListCompleteListener listener) {
        CgiService service = UtilEzLogin.getService(member);
        DeviceInfo device = UtilEzLogin.getInstance().mDeviceInfo;
        String act = CgiService.LIST_RECYCLE_BIN_FOLDER;
        Call<ResponseBody> call;
        // A null uid picks the request without a uid, and location is then dropped even when
        // given. With a uid, location wins over keyword and is sent together with keyword, which
        // may be null. The last branch sends neither.
        if (uid == null) {
            call = service.getEzRecycleBinFolder(act, device.getClientID(), device.getUser(), recursive, start, limit,
                    sortBy, orderBy, keyword);
        } else if (location != null) {
            call = service.getEzRecycleBinFolder(act, device.getClientID(), device.getUser(), uid, recursive, start,
                    limit, sortBy, orderBy, keyword, location);
        } else if (keyword != null) {
            call = service.getEzRecycleBinFolder(act, device.getClientID(), device.getUser(), uid, recursive, start,
                    limit, sortBy, orderBy, keyword);
        } else {
            call = service.getEzRecycleBinFolder(act, device.getClientID(), device.getUser(), uid, recursive, start,
                    limit, sortBy, orderBy);
        }
        // start is passed on so isMore is measured from this page's offset.
        call.enqueue(UtilGetFolderList.listCallback(start, listener));
    }

    public void getParentList(Member member, EzSyncFile file, OnGetListCompleteListener listener) {
        DeviceInfo device = UtilEzLogin.getInstance().mDeviceInfo;
        // Offset 0 is used because the parent list comes back as one whole list. If the reply has
        // no total, isMore is false.
        UtilEzLogin.getService(member).getEzRecycleBinParentList(CgiService.LIST_RECYCLE_BIN_PARENT,
                device.getClientID(), device.getUser(), file.getUid()).enqueue(UtilGetFolderList.listCallback(0, listener));
    }
}
