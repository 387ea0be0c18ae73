package biz.mosil.webtools;

import android.content.Context;

import com.velveza.library.login.VelvezaX509TrustManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * One synchronous HTTP(S) request to a NAS CGI, run on the caller's (background) thread:
 * setUrl(host, path) and then one act* call; getResponse() is the body, or null when no
 * connection was made. params is a ready "k=v&k=v" query; an empty post sends a GET with it, a
 * post sends a POST with the query in the URL and post as an url-encoded body. HTTPS accepts the
 * NAS's own (self-signed) certificate and host name.
 */
public class WebTools {
    private final Context mContext;
    private final int mTimeout;
    private String mHost;
    private String mPath;
    private String mResponse;
    private int mStatus = -1;
    private volatile HttpURLConnection mConnection;

    public WebTools(Context context) {
        this(context, WebConf.CONNECT_TIME);
    }

    public WebTools(Context context, int timeout) {
        mContext = context;
        mTimeout = timeout;
    }

    /** host: "host:port" (a leading scheme is dropped; the act* call picks it). */
    public WebTools setUrl(String host, String path) {
        String h = host == null ? "" : host;
        if (h.startsWith("http://")) {
            h = h.substring(7);
        } else if (h.startsWith("https://")) {
            h = h.substring(8);
        }
        while (h.endsWith("/")) {
            h = h.substring(0, h.length() - 1);
        }
        mHost = h;
        mPath = path == null ? "" : path;
        return this;
    }

    public void actGet(String params) {
        request("http", null, params);
    }

    public void actHttp(String post, String params) {
        request("http", post, params);
    }

    public void actHttps(String post, String params) {
        request("https", post, params);
    }

    /** POST whose body is "file=" + post: a "///"-joined list of names or archive entries. */
    public void actHttpExtract(String post, String params) {
        request("http", fileBody(post), params);
    }

    public void actHttpsExtract(String post, String params) {
        request("https", fileBody(post), params);
    }

    private static String fileBody(String post) {
        if (post == null) {
            return null;
        }
        try {
            return "file=" + URLEncoder.encode(post, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return "file=" + post;
        }
    }

    public String getResponse() {
        return mResponse;
    }

    public int getResponseStatus() {
        return mStatus;
    }

    /** Breaks off a running request. */
    public void close() {
        HttpURLConnection conn = mConnection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /** Makes HttpsURLConnection accept any certificate, as NAS units use their own. */
    public void trustAllHosts() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new VelvezaX509TrustManager(null)}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void request(String scheme, String post, String params) {
        mResponse = null;
        mStatus = -1;
        HttpURLConnection conn = null;
        try {
            String query = (params == null || params.isEmpty()) ? "" : "?" + params;
            URL url = new URL(scheme + "://" + mHost + mPath + query);
            conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{new VelvezaX509TrustManager(null)}, new SecureRandom());
                ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier((hostname, session) -> true);
            }
            mConnection = conn;
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept-Charset", WebConf.CHARSET);
            if (post == null || post.isEmpty()) {
                conn.setRequestMethod("GET");
            } else {
                byte[] body = post.getBytes(WebConf.CHARSET);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            mResponse = in == null ? "" : read(in);
            mStatus = status;
        } catch (IOException | GeneralSecurityException e) {
            mResponse = null;
            mStatus = -1;
        } finally {
            mConnection = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(WebConf.CHARSET);
        } finally {
            in.close();
        }
    }
}
