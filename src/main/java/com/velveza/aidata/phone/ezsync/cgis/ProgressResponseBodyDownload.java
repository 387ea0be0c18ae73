package com.velveza.aidata.phone.ezsync.cgis;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * A response body that tells a listener how many bytes have been read as the caller reads it.
 * Progress is reported only while the length is known (Content-Length above 0); the end of the
 * body is always reported, with done = true.
 */
public class ProgressResponseBodyDownload extends ResponseBody {

    public interface OnProgressListener {
        void onProgress(long read, long total, boolean done);
    }

    private final ResponseBody mBody;
    private final OnProgressListener mListener;
    private BufferedSource mSource;

    public ProgressResponseBodyDownload(ResponseBody body, OnProgressListener listener) {
        mBody = body;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() {
        return mBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (mSource == null) {
            mSource = Okio.buffer(counting(mBody.source()));
        }
        return mSource;
    }

    private Source counting(Source source) {
        return new ForwardingSource(source) {
            private long mRead = 0L;
            private boolean mDone = false;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read == -1) {
                    if (!mDone) {
                        mDone = true;
                        mListener.onProgress(mRead, contentLength(), true);
                    }
                } else {
                    mRead += read;
                    if (contentLength() > 0) {
                        mListener.onProgress(mRead, contentLength(), false);
                    }
                }
                return read;
            }
        };
    }
}
