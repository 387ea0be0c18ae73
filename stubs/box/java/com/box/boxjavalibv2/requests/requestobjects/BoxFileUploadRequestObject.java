// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.requests.requestobjects;

import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.InputStream;

/** The bytes of one new file, its name and the id of the folder it goes in. */
public class BoxFileUploadRequestObject extends BoxDefaultRequestObject {
    private final String mParentId;
    private final String mFileName;
    private final InputStream mInputStream;
    private IFileTransferListener mListener;

    private BoxFileUploadRequestObject(String parentId, String fileName, InputStream inputStream) {
        mParentId = parentId;
        mFileName = fileName;
        mInputStream = inputStream;
    }

    public static BoxFileUploadRequestObject uploadFileRequestObject(String parentId, String fileName,
            InputStream inputStream) throws BoxRestException {
        if (parentId == null || fileName == null || fileName.isEmpty() || inputStream == null) {
            throw new BoxRestException("upload needs a folder id, a file name and a stream");
        }
        return new BoxFileUploadRequestObject(parentId, fileName, inputStream);
    }

    public BoxFileUploadRequestObject setListener(IFileTransferListener listener) {
        mListener = listener;
        return this;
    }

    public IFileTransferListener getListener() {
        return mListener;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getFileName() {
        return mFileName;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }
}
