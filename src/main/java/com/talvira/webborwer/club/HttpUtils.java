/*
 * Wraps one shared OkHttpClient in a lazily created singleton and offers two asynchronous
 * operations. The GET call hands the raw response to a listener, and the download call streams a
 * response body into a file and reports progress. Both use OkHttp's enqueue, so listener methods
 * run on OkHttp's background threads rather than the caller's thread. With the GET call, the
 * listener receives the response for every status code.
 */
package com.talvira.webborwer.club;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class HttpUtils {

    private static HttpUtils downloadUtil;
    private final OkHttpClient okHttpClient;

    /**
     * The first call creates the instance, and later calls return that same object, so all
     * requests share one client.
     */
    public static HttpUtils get() {
        if (downloadUtil == null) {
            downloadUtil = new HttpUtils();
        }
        return downloadUtil;
    }

    private HttpUtils() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * A null listener makes this return before any request is built, so nothing is sent at all.
     */
    public void get(String url, final OnRequestListener listener) {
        if (listener == null) {
            return;
        }
        final Request request = new Request.Builder()
                .url(url)
                .build();
        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                listener.onSuccess(response);
            }
        });
    }

    public void download(final String url, final String saveDir, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    String path = isExistDir(saveDir);
                    // The file name is the last URL path segment, and an existing file with that
                    // name is overwritten.
                    File file = new File(path, getNameFromUrl(url));
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Example: after 512 of 2048 bytes, 512/2048*100 gives 25. If the server
                        // reports no length (-1), the value is negative.
                        int progress = (int) (sum * 1.0f / total * 100);
                        listener.onDownloading(progress);
                    }
                    fos.flush();
                    // Success is reported only after the whole stream is written and flushed. An
                    // exception at any step goes to onDownloadFailed instead, possibly after some
                    // progress calls.
                    listener.onDownloadSuccess(file.getAbsolutePath());
                } catch (Exception e) {
                    listener.onDownloadFailed(e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * mkdirs returns false when the directory already exists. createNewFile then finds the path
     * taken and does nothing, so the absolute path is returned in that case.
     */
    private String isExistDir(String saveDir) throws IOException {
        File parent = new File(saveDir);
        if (!parent.mkdirs()) {
            parent.createNewFile();
        }
        return parent.getAbsolutePath();
    }

    /**
     * Example: ".../files/pack.zip" gives "pack.zip". With no slash, lastIndexOf is -1, so the
     * whole string is returned. Any query string stays in the name.
     */
    public static String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }


    public interface OnDownloadListener {
        void onDownloadSuccess(String absolutePath);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    public interface OnRequestListener {
        void onSuccess(Response response);

        void onFailed(Exception e);
    }

}
