/*
 * Wraps one OkHttp client for two jobs: streaming a file into the app's download directory with
 * progress, and fetching an update-check URL with the caller's own callback. download builds the
 * request, optionally with a Cookie header, and runs it on OkHttp's background thread. It then
 * copies the body in 2 KB chunks and posts each progress tick to the main thread through the
 * handler. Success and failure callbacks are called directly on OkHttp's thread. Callers that go
 * through getInstance share one client.
 */
package brivitra.com.brivitra.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import brivitra.com.brivitra.inter.HttpCallback;
import brivitra.com.brivitra.inter.ProgressResponseListener;
import brivitra.com.brivitra.model.ShareInfo;

/**
 * 文件下载和升级检查
 *
 */
public class DownloadUtil {

    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    //进度回到主线程
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Lazy singleton, synchronized so two threads arriving first at the same moment cannot create
     * two instances.
     */
    public static synchronized DownloadUtil getInstance() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * 下载到 ShareInfo.APP_DOWNLOAD_Path + fileName，cookies可为null
     */
    public void download(String url, final String fileName, String cookies, final HttpCallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        if (cookies != null) {
            builder.header("Cookie", cookies);
        }
        // The copy loop reports progress on the OkHttp worker thread, so this wrapper reposts each
        // update to the main looper, where callback.onResponseProgress may touch views.
        final ProgressResponseListener progressListener = new ProgressResponseListener() {
            @Override
            public void onResponseProgress(final long bytesRead, final long contentLength, final boolean done) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponseProgress(bytesRead, contentLength, done);
                    }
                });
            }
        };
        okHttpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on OkHttp's thread; unlike progress, failure is not posted to the main
                // thread.
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx response is closed here because its body is never read, then reported
                // as an IOException whose message ends with the status code, for example 500.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure(call, new IOException("下载失败 " + response.code()));
                    return;
                }
                File dir = new File(ShareInfo.APP_DOWNLOAD_Path);
                // The result of mkdirs is ignored; if the directory still does not exist,
                // FileOutputStream throws and the catch below reports the failure.
                dir.mkdirs();
                File file = new File(dir, fileName);
                // Try-with-resources closes both streams, and with them the response body, before
                // onResponse is called.
                try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    // contentLength is -1 when the server sends no length, and then done stays
                    // false; with 5000 bytes and a length of 5000, the chunk that brings sum to
                    // 5000 reports done.
                    long total = response.body().contentLength();
                    long sum = 0;
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        progressListener.onResponseProgress(sum, total, sum == total);
                    }
                } catch (IOException e) {
                    callback.onFailure(call, e);
                    return;
                }
                // The response handed on has already been consumed, so callers should use the
                // saved file's absolute path and not read the body.
                callback.onResponse(call, response, file.getAbsolutePath());
            }
        });
    }

    /**
     * Unlike download, the response handling and the thread it runs on are left entirely to the
     * caller's Callback.
     */
    public void checkForUpdate(String url, Callback callback) {
        okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
