/*
 * Builds Retrofit service proxies on OkHttp clients that all start from builder(), which sets
 * 30-second connect and read timeouts and a custom TLS socket factory and host-name verifier.
 * createRetrofit makes sure the base URL ends in a slash, then attaches the client, Gson JSON
 * conversion and an executor that posts every callback to the main looper.
 * defineProgressDownloadClient adds an interceptor that wraps each response body in
 * ProgressResponseBodyDownload. Reading a body through a service built on that client therefore
 * reports byte counts to the listener.
 */
package com.velveza.aidata.phone.ezsync.cgis;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the NAS CGIs. The NAS uses a self-signed certificate, so https
 * trusts any certificate and host name, as the app's other NAS requests do. Callbacks run on the
 * main thread.
 */
public class RetrofitFactory {

    private static final int TIMEOUT_SECONDS = 30;

    /**
     * Retrofit hands each Callback to this executor, and posting through a Handler on the main
     * looper lets callbacks update views directly.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    };

    /** baseUrl is "http(s)://host:port"; the service's paths start at the host root. */
    public static <T> T createRetrofit(String baseUrl, Class<T> service) {
        // Each call builds a new OkHttpClient, so services made this way do not share a client or
        // its connection pool.
        return createRetrofit(baseUrl, service, builder().build());
    }

    public static <T> T createRetrofit(String baseUrl, Class<T> service, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client)
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }

    /** A client whose response bodies report their download progress to listener. */
    public static OkHttpClient defineProgressDownloadClient(final ProgressResponseBodyDownload.OnProgressListener listener) {
        // Runs for each network response, so one listener hears the progress of every body read
        // through this client, and the counts do not say which request they belong to.
        return builder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder()
                        .body(new ProgressResponseBodyDownload(response.body(), listener))
                        .build();
            }
        }).build();
    }

    /**
     * If setting up the TLS parts throws, the stack trace is printed and the builder is still
     * returned, with only the timeouts set.
     */
    private static OkHttpClient.Builder builder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        try {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            builder.sslSocketFactory(ssl.getSocketFactory(), trustAll);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder;
    }
}
