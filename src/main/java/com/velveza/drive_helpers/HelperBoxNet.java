package com.velveza.drive_helpers;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileUploadRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import android.util.Log;

/**
 * Box calls of the transfers. The client is the one the app signed in
 * (utility.helper.HelperBoxNet.mClient), handed over by UtilDownload/UtilUpload.setCloudType.
 */
public class HelperBoxNet {
    private static final String TAG = "HelperBoxNet";
    private static BoxAndroidClient mClient;

    public static void setClient(BoxAndroidClient client) {
        mClient = client;
    }

    /** Uploads the request's stream into its folder; every failure is reported as BoxRestException. */
    public static void upload(BoxFileUploadRequestObject request) throws BoxRestException {
        if (mClient == null) {
            throw new BoxRestException("Box is not signed in");
        }
        try {
            mClient.getFilesManager().uploadFile(request);
        } catch (BoxServerException | AuthFatalFailureException e) {
            throw new BoxRestException(e.toString(), e);
        }
    }

    /**
     * The id of folder name in parentId, made when it is not there yet; null when neither works.
     */
    public static String createFolder(String parentId, String name) {
        try {
            return mClient.getFoldersManager().createFolder(
                    BoxFolderRequestObject.createFolderRequestObject(name, parentId)).getId();
        } catch (BoxServerException e) {
            if (e.getStatusCode() != 409) {
                Log.e(TAG, e.toString());
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
        // The name is in use: take the folder of that name.
        try {
            BoxAndroidCollection items = mClient.getFoldersManager().getFolderItems(parentId,
                    BoxFolderRequestObject.createFolderRequestObject(name, parentId));
            for (BoxItem item : items.getEntries()) {
                if (item instanceof BoxFolder && item.getName().equals(name))
                    return item.getId();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
}
