// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.interfaces;

import java.io.IOException;

/** Progress of one upload or download: bytes moved so far, then completion, cancel or an I/O error. */
public interface IFileTransferListener {
    void onProgress(long bytes);

    void onIOException(IOException e);

    void onComplete(String status);

    void onCanceled();
}
