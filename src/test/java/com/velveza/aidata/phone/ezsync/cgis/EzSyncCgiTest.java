/*
 * Calls CgiService, built by RetrofitFactory, against the ezsync.cgi of a NasServer that sits on a
 * temporary folder. Setup gets a sid from login.cgi and exchanges it through deviceLogin for the
 * client_id that every later act sends along with the user "admin". The tests cover the error
 * codes returned for an unknown client or another user, a restore from the recycle bin that meets
 * a name conflict, and the progress reports of the download client.
 */
package com.velveza.aidata.phone.ezsync.cgis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;

import stubs.nas.NasServer;

/** CgiService through RetrofitFactory against the NAS replacement's ezsync.cgi (J35's wire rules). */
@RunWith(RobolectricTestRunner.class)
public class EzSyncCgiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NasServer nas;
    private String base;
    private CgiService cgi;
    private String client;

    @Before
    public void start() throws Exception {
        nas = new NasServer(folder.getRoot(), "admin", "secret");
        base = "http://127.0.0.1:" + nas.start(0);
        cgi = RetrofitFactory.createRetrofit(base, CgiService.class);
        String sid;
        // The \A delimiter makes Scanner read the whole response as one token.
        try (InputStream in = new URL(base + "/portal/apis/login.cgi?act=login&account=admin&password=secret").openStream()) {
            sid = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("sid");
        }
        // The client_id from the device login is what each later act is checked against.
        client = json(cgi.deviceLogin(CgiService.ACT_DEVICE_LOGIN, sid, "phone", "android")).getString("client_id");
    }

    @After
    public void stop() {
        nas.stop();
    }

    private static JSONObject json(Call<ResponseBody> call) throws Exception {
        // execute runs the call synchronously, and the body text is parsed as JSON.
        return new JSONObject(call.execute().body().string());
    }

    private JSONArray list(String act, String uid) throws Exception {
        // Lists from offset 0 with at most 100 entries, sorted by name in ascending order, and
        // returns the data array.
        return json(cgi.getFolderList(act, client, "admin", uid, false, 0, 100, "name", "ASC")).getJSONArray("data");
    }

    @Test
    public void everyActNeedsTheClientIdAndUserOfADeviceLogin() throws Exception {
        // An unknown client_id and a user other than the one that made the device login each get
        // their own error code. A fresh root lists no entries.
        assertEquals(5000, json(cgi.getFolderList(CgiService.ACT_LIST_FOLDER, "unknown", "admin", "0", false, 0, 100, "name", "ASC")).getInt("error_code"));
        assertEquals(5001, json(cgi.createEzSyncFolder(CgiService.ACT_CREATE_FOLDER, client, "guest", "0", "Docs")).getInt("error_code"));
        assertEquals(0, list(CgiService.ACT_LIST_FOLDER, "0").length());
    }

    @Test
    public void aRestoreBesideANewItemOfTheSameNameAsksThenKeepsBoth() throws Exception {
        String uid = json(cgi.createEzSyncFolder(CgiService.ACT_CREATE_FOLDER, client, "admin", "0", "Docs")).getString("uid");
        // Deleting with "1" sends Docs to the recycle bin under the same uid.
        assertTrue(json(cgi.actionRemoveFile(CgiService.ACT_DELETE, client, "admin", uid, "1", false)).getBoolean("success"));
        assertEquals(uid, list(CgiService.LIST_RECYCLE_BIN_FOLDER, "0").getJSONObject(0).getString("uid"));
        // A second Docs at the root sets up the restore conflict.
        json(cgi.createEzSyncFolder(CgiService.ACT_CREATE_FOLDER, client, "admin", "0", "Docs"));

        // A restore without a mode is refused with an error code. With "rename" both folders are
        // kept.
        assertEquals(5008, json(cgi.actRestoreFileFromRecycleBin(CgiService.ACT_RESTORE_FILE_FROM_RECYCLE_BIN, client, "admin", uid, null)).getInt("error_code"));
        json(cgi.actRestoreFileFromRecycleBin(CgiService.ACT_RESTORE_FILE_FROM_RECYCLE_BIN, client, "admin", uid, "rename"));
        JSONArray root = list(CgiService.ACT_LIST_FOLDER, "0");
        // In name order "Docs" comes before "Docs (1)", so the restored folder sits at index 1 and
        // keeps its uid.
        assertEquals("Docs (1)", root.getJSONObject(1).getString("name"));
        assertEquals(uid, root.getJSONObject(1).getString("uid"));
        assertEquals(0, list(CgiService.LIST_RECYCLE_BIN_FOLDER, "0").length());
    }

    @Test
    public void theProgressClientReportsEachBlockAndTheEnd() throws Exception {
        // The 300000-byte file ends with a 7, so a download that loses its tail fails the array
        // comparison.
        byte[] bytes = new byte[300000];
        bytes[299999] = 7;
        File area = new File(folder.getRoot(), "EzSync");
        area.mkdirs();
        Files.write(new File(area, "a.bin").toPath(), bytes);
        // A file written straight into EzSync shows up as the root's first entry, with the uid and
        // version the download needs.
        JSONObject file = list(CgiService.ACT_LIST_FOLDER, "0").getJSONObject(0);

        // Holds the last read count, the last total, and how many callbacks reported done.
        final long[] last = {0, 0, 0};
        CgiService progress = RetrofitFactory.createRetrofit(base, CgiService.class,
                RetrofitFactory.defineProgressDownloadClient(new ProgressResponseBodyDownload.OnProgressListener() {
                    public void onProgress(long read, long total, boolean done) {
                        last[0] = read;
                        last[1] = total;
                        last[2] += done ? 1 : 0;
                    }
                }));
        byte[] got = progress.downloadFile(CgiService.ACT_DOWNLOAD, client, "admin", file.getString("uid"),
                file.getInt("version"), false, false).execute().body().bytes();
        assertArrayEquals(bytes, got);
        // The final report must show all 300000 of 300000 bytes read, and done must be reported
        // exactly once.
        assertEquals(300000, last[0]);
        assertEquals(300000, last[1]);
        assertEquals(1, last[2]);
    }
}
