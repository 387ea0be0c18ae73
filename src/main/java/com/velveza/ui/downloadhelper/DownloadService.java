package com.velveza.ui.downloadhelper;

import android.content.Context;

import com.velveza.aidata.phone.utility.helper.HelperBoxNet;
import com.velveza.aidata.phone.utility.helper.HelperFTP;
import com.velveza.aidata.phone.utility.helper.HelperGoogleDrive;
import com.velveza.drive_helpers.EnumMember;
import com.velveza.drive_helpers.HelperDropbox;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskInfo;
import com.velveza.task.initiator.VelvezaX509TrustManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transfers the one file of a download detail into destDir, under the detail's file name, on the
 * caller's thread. It is a plain object, not an Android Service: DownloadHelper makes one for each
 * file it starts.
 *
 * Progress goes to the listener in real bytes, for the first block and then a few times a second;
 * the last call has downloaded equal to fileSize. A failure is thrown. A pause (isPause) ends the transfer quietly and keeps the
 * part already written; the next service for the same detail goes on from there when the detail
 * had recorded progress and the source can start at an offset.
 */
public class DownloadService {

    /** Set from any thread; the transfer stops at its next block. */
    public volatile boolean isPause = false;

    private static final int TIMEOUT = 30000;
    private static final long REPORT_INTERVAL_NS = 250000000L;
    /** One transfer writes at a time, so a paused transfer still finishing its last block cannot
     * interleave with the one resuming the same file. */
    private static final Object TRANSFER_LOCK = new Object();

    private final Context context;
    private final File destDir;
    private final TaskInfo item;
    private volatile boolean isDeleted = false;
    private volatile Closeable mSource;
    private volatile HttpURLConnection mConnection;

    /**
     * Files are transferred in one piece, so threadCount is not used.
     */
    public DownloadService(Context context, int threadCount, File destDir, TaskInfo item) {
        this.context = context;
        this.destDir = destDir;
        this.item = item;
    }

    /** A step a source takes after the transfer. */
    private interface Step {
        void run() throws IOException;
    }

    /**
     * What a source yields: the bytes from start on and the whole file's size (-1 unknown), or
     * else the size the listing gave (for progress only). finish runs once all bytes are read,
     * release always.
     */
    private static final class Source {
        InputStream in;
        long start = 0;
        long total = -1;
        long listed = -1;
        Step finish;
        Step release;
    }

    public void download(DownloadListener listener) throws Exception {
        synchronized (TRANSFER_LOCK) {
            TaskInfo row = getStoredRow();
            // A row deleted or finished while this transfer waited for the one before is left alone.
            if (isPause || row == null || row.getIsComplete().equalsIgnoreCase("true")) {
                return;
            }
            File target = new File(destDir, item.getFileName());
            long offset = target.isFile() && row.getProgress() > 0 ? target.length() : 0;
            Source source = open(offset);
            mSource = source.in;
            long done = source.start;
            try {
                try (InputStream in = source.in;
                     OutputStream out = new FileOutputStream(target, source.start > 0)) {
                    byte[] buffer = new byte[64 * 1024];
                    // The first block is reported at once, later ones at most every REPORT_INTERVAL_NS.
                    long lastReport = System.nanoTime() - REPORT_INTERVAL_NS;
                    int read;
                    while (!isPause && (read = in.read(buffer)) != -1) {
                        if (isPause) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        long size = source.total > 0 ? source.total : source.listed;
                        if (size > 0 && done < size && System.nanoTime() - lastReport >= REPORT_INTERVAL_NS) {
                            lastReport = System.nanoTime();
                            listener.onProgressUpdate(done, size, item);
                        }
                    }
                } catch (IOException e) {
                    // A pause or delete closes the connection under the read; that is no failure.
                    if (!isPause) {
                        throw e;
                    }
                }
                if (isPause) {
                    if (isDeleted) {
                        target.delete();
                    }
                    return;
                }
                if (source.total >= 0 && done != source.total) {
                    throw new IOException("received " + done + " of " + source.total + " bytes of " + item.getFileName());
                }
                if (source.finish != null) {
                    source.finish.run();
                }
            } finally {
                mSource = null;
                mConnection = null;
                if (source.release != null) {
                    source.release.run();
                }
            }
            listener.onProgressUpdate(done, done, item);
        }
    }

    /**
     * Stops the running transfer and deletes what it wrote.
     */
    public void deleteDownloading() {
        isDeleted = true;
        isPause = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
        Closeable source = mSource;
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
        }
        new File(destDir, item.getFileName()).delete();
    }

    /**
     * The detail's row as stored now; progress in it means an earlier service wrote part of this
     * file. Velveza rows are stored without the server URL and session that checkDownloadAvailable
     * adds.
     */
    private TaskInfo getStoredRow() {
        String stored = item.getPath().replace(DownloadHelper.getSessionId(), "").replace(DownloadHelper.getUrl(), "");
        return TaskDBHelper.getInstance(context).getTaskDetailInfoItem(true, item.getTaskId(), stored);
    }

    /**
     * The detail's path is the NAS URL, the Dropbox path, the Box file id, the FTP path or the
     * Drive download link; the account is the one UtilDownload.setCloudType handed to the helpers.
     * Dropbox and FTP go on from an offset; Drive and Box start over.
     */
    private Source open(long offset) throws Exception {
        String type = item.getCloudType();
        String path = item.getPath();
        if (type.equalsIgnoreCase(EnumMember.Type.Velveza.name()) || type.equalsIgnoreCase(EnumMember.Type.EZSYNC.name())) {
            return openUrl(path, offset);
        }
        Source source = new Source();
        if (type.equalsIgnoreCase(EnumMember.Type.Dropbox.name())) {
            final DbxDownloader<FileMetadata> download = HelperDropbox.getInstance(context).download(path, offset);
            if (download == null) {
                throw new IOException("Dropbox refused " + path);
            }
            source.in = download.getInputStream();
            source.start = offset;
            source.total = download.getResult().getSize();
            source.release = download::close;
            return source;
        }
        if (type.equalsIgnoreCase(EnumMember.Type.GoogleDrive.name())) {
            source.in = HelperGoogleDrive.download(HelperGoogleDrive.getInstance(context).getDriveService(), path);
        } else if (type.equalsIgnoreCase(EnumMember.Type.BoxNet.name())) {
            source.in = HelperBoxNet.download(path);
        } else if (type.equalsIgnoreCase(EnumMember.Type.FTP.name())) {
            return openFtp(path, offset);
        } else {
            throw new IOException("no download for cloud type " + type);
        }
        if (source.in == null) {
            throw new IOException(type + " refused " + path);
        }
        try {
            source.listed = Long.parseLong(item.getFileSize());
        } catch (NumberFormatException unknown) {
            // No progress until the end.
        }
        return source;
    }

    /**
     * A connection of its own to the account UtilDownload handed to HelperFTP: the browsing
     * client is busy listing folders while files download. It goes on from an offset with REST.
     */
    private Source openFtp(String path, long offset) throws IOException {
        final FTPClient ftp = HelperFTP.getInstance(context).connectTransfer(TIMEOUT);
        Source source = new Source();
        source.release = ftp::disconnect;
        try {
            path = HelperFTP.transferPath(ftp, path);
            String size = ftp.getSize(path);
            if (size != null) {
                source.total = Long.parseLong(size.trim());
            }
            ftp.setRestartOffset(offset);
            source.start = offset;
            source.in = ftp.retrieveFileStream(path);
            if (source.in == null) {
                throw new IOException("FTP refused " + path + ": " + ftp.getReplyString());
            }
        } catch (IOException | RuntimeException e) {
            ftp.disconnect();
            throw e;
        }
        source.finish = () -> {
            if (!ftp.completePendingCommand()) {
                throw new IOException("FTP transfer not completed: " + ftp.getReplyString());
            }
        };
        return source;
    }

    /**
     * GET on the NAS. An offset is asked for with Range; a server that answers 200 instead sends
     * the whole file, which then starts over. A NAS that refuses (an expired session, a missing
     * file) answers with a JSON {"success":false,...} body, which is thrown rather than saved.
     */
    private Source openUrl(String link, long offset) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        mConnection = conn;
        if (conn instanceof HttpsURLConnection) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new VelvezaX509TrustManager(null)}, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
        }
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (DownloadHelper.getCookie() != null) {
            conn.setRequestProperty("Cookie", "PHPSESSID=" + DownloadHelper.getCookie().getValue());
        }
        if (offset > 0) {
            conn.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + item.getFileName());
        }
        Source source = new Source();
        source.start = code == HttpURLConnection.HTTP_PARTIAL ? offset : 0;
        long length = conn.getContentLengthLong();
        source.total = length < 0 ? -1 : source.start + length;
        source.in = conn.getInputStream();
        String contentType = conn.getContentType();
        if (contentType != null && contentType.contains("json")) {
            source.in = checkNasReply(source.in);
        }
        return source;
    }

    private InputStream checkNasReply(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        in.close();
        try {
            JSONObject reply = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            if (!reply.optBoolean("success", true)) {
                throw new IOException("NAS refused " + item.getFileName() + ": error " + reply.optInt("error_code"));
            }
        } catch (JSONException notAReply) {
            // A file that happens to be JSON: it is the download itself.
        }
        return new ByteArrayInputStream(body.toByteArray());
    }
}
