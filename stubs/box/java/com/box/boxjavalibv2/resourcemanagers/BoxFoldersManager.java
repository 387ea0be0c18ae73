// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.LocalBoxAccount;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

/**
 * Each folder call passes account()'s sign-in check, then goes to LocalBoxAccount, with true
 * marking a folder where the call takes that flag.
 */
public class BoxFoldersManager extends BoxResourceManager {
    public BoxFoldersManager(BoxAndroidClient client, LocalBoxAccount account) {
        super(client, account);
    }

    /** All items of the folder, folders first. */
    public BoxAndroidCollection getFolderItems(String folderId, BoxFolderRequestObject requestObject)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        // This stub ignores requestObject, unlike the Box SDK, which sends its fields with the
        // request.
        return account().getFolderItems(folderId);
    }

    /** A folder named requestObject.getName() in folder requestObject.getParentId(). */
    public BoxFolder createFolder(BoxFolderRequestObject requestObject)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return account().createFolder(requestObject.getParentId(), requestObject.getName());
    }

    public BoxFolder copyFolder(String folderId, String parentId)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return (BoxFolder) account().copy(folderId, true, parentId);
    }

    public BoxFolder moveFolder(String folderId, String parentId)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return (BoxFolder) account().move(folderId, true, parentId);
    }

    public BoxFolder renameFolder(String folderId, String name)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return (BoxFolder) account().rename(folderId, true, name);
    }

    public void deleteFolder(String folderId, boolean recursive)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        account().delete(folderId, true, recursive);
    }

    public BoxFolder createSharedLink(String folderId)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        return (BoxFolder) account().share(folderId, true);
    }
}
