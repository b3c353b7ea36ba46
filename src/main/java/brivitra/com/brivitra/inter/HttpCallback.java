package brivitra.com.brivitra.inter;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 用于处理OKhttp异步调用网络方法的回调。
 *
 */
public interface HttpCallback {

    /**
     * 当Request请求成功时，该方法会被回调到。
     */
    void onResponse(Call call, Response response, String downloadFile);

    /**
     * 当Request请求失败时，该方法会被回调到。
     * @param call
     * @param e
     */
    void onFailure(Call call, IOException e);

    /**
     * 当Response返回进度时，该方法会被回调到。
     */
    void onResponseProgress(long bytesRead, long contentLength, boolean done);

}
