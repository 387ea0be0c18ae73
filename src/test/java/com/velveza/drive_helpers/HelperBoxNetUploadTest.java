/*
 * Runs HelperBoxNet's folder creation and upload through a BoxAndroidClient whose LocalBoxAccount
 * keeps content under a temporary folder, then reads the uploaded file from disk. The client is
 * authenticated and handed to HelperBoxNet through the static setClient before createFolder or
 * upload is called.
 */
package com.velveza.drive_helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.LocalBoxAccount;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileUploadRequestObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/** J28 for Box: the folder chain and the upload as UploadHelper.createFolder/uploadToBoxnet make them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HelperBoxNetUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void j28_uploadIntoANewSubfolderWithProgress() throws Exception {
        File root = tmp.newFolder("box");
        // The property points LocalBoxAccount at the temp folder; it is set before the activity,
        // client and tokens are made.
        System.setProperty(LocalBoxAccount.ROOT_PROPERTY, root.getPath());
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        BoxAndroidClient client = new BoxAndroidClient("id", "secret", act);
        // The tokens issued by the local account authenticate the client before it is shared.
        client.authenticate(LocalBoxAccount.get(act).issueTokens());
        HelperBoxNet.setClient(client);

        // up is created under parent id "0"; the final check finds it directly under root.
        String folderId = HelperBoxNet.createFolder("0", "up");
        assertNotNull(folderId);
        // A folder already there is reused, so a second upload into the same path finds it.
        assertEquals(folderId, HelperBoxNet.createFolder("0", "up"));
        final AtomicLong done = new AtomicLong();
        byte[] data = "uploaded bytes".getBytes();
        HelperBoxNet.upload(BoxFileUploadRequestObject
                .uploadFileRequestObject(folderId, "u.txt", new ByteArrayInputStream(data))
                .setListener(new IFileTransferListener() {
                    // Keeps the last progress value; after upload it must equal the full length,
                    // 14 bytes.
                    public void onProgress(long bytes) { done.set(bytes); }
                    public void onIOException(IOException e) { }
                    public void onComplete(String response) { }
                    public void onCanceled() { }
                }));
        // upload is expected to have finished, and reported its progress, before it returns.
        assertEquals(data.length, done.get());
        assertArrayEquals(data, Files.readAllBytes(new File(root, "up/u.txt").toPath()));
    }
}
