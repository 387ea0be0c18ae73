package com.velveza.aidata.phone.utility.helper;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;

/**
 * Sends the Dropbox SDK's requests to another server. The SDK builds every URL as
 * https://{api,content,notify host}/2/...; this requestor keeps the path and query and puts the
 * configured base URL (the "Dropbox server" setting, e.g. http://127.0.0.1:8090) in front of it.
 * The SDK only accepts a bare host name in DbxHost (no port, no scheme), so a server on a port of
 * this machine is reached this way.
 */
public class DropboxServerRequestor extends HttpRequestor {
    private final HttpRequestor mRequestor = StandardHttpRequestor.INSTANCE;
    private final String mBaseUrl;

    public DropboxServerRequestor(String baseUrl) {
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    String rewrite(String url) {
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return mBaseUrl + (pathStart < 0 ? "/" : url.substring(pathStart));
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return mRequestor.doGet(rewrite(url), headers);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
        return mRequestor.startPost(rewrite(url), headers);
    }

    @Override
    public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
        return mRequestor.startPostInStreamingMode(rewrite(url), headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        return mRequestor.startPut(rewrite(url), headers);
    }
}
