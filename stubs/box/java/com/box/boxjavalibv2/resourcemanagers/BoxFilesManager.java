// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.LocalBoxAccount;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileUploadRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Each file call passes account()'s sign-in check, then goes to LocalBoxAccount, with false
 * marking a file where the account call takes a folder flag.
 */
public class BoxFilesManager extends BoxResourceManager {
    public BoxFilesManager(BoxAndroidClient client, LocalBoxAccount account) {
        super(client, account);
    }

    /**
     * This stub ignores requestObject, unlike the Box SDK, which sends its fields with the
     * request.
     */
    public BoxFile getFile(String fileId, BoxDefaultRequestObject requestObject)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return (BoxFile) account().getItem(fileId, false);
    }

    /** Writes the file's bytes to destination (replacing it); a partial file is removed on failure. */
    public void downloadFile(String fileId, File destination, IFileTransferListener listener,
            BoxDefaultRequestObject requestObject) throws BoxRestException, BoxServerException,
            AuthFatalFailureException, IOException, InterruptedException {
        LocalBoxAccount account = account();
        boolean done = false;
        OutputStream out = new FileOutputStream(destination);
        try {
            account.download(fileId, out, listener);
            done = true;
        } finally {
            out.close();
            if (!done)
                destination.delete();
        }
    }

    public BoxFile uploadFile(BoxFileUploadRequestObject requestObject)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return account().upload(requestObject.getParentId(), requestObject.getFileName(),
                requestObject.getInputStream(), requestObject.getListener());
    }

    public BoxFile copyFile(String fileId, String parentId)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return (BoxFile) account().copy(fileId, false, parentId);
    }

    public BoxFile moveFile(String fileId, String parentId)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return (BoxFile) account().move(fileId, false, parentId);
    }

    public BoxFile renameFile(String fileId, String name)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return (BoxFile) account().rename(fileId, false, name);
    }

    public void deleteFile(String fileId)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        account().delete(fileId, false, false);
    }

    public BoxFile createSharedLink(String fileId)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return (BoxFile) account().share(fileId, false);
    }
}
