/*
 * Bridge whose annotated methods a web page can call to show or hide the web loading dialog; each
 * call is posted to the main thread and handed to DialogUtil.
 */
package brivitra.com.brivitra.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import brivitra.com.brivitra.util.DialogUtil;

/**
 * Webview相关类
 */
public class YspUtil {
    /**
     * Held for this object's lifetime and passed to DialogUtil each time loading is shown.
     */
    private Context context;
    //网页在后台线程调用这些方法，加载框回到主线程处理
    private Handler handler = new Handler(Looper.getMainLooper());

    public YspUtil(Context context) {
        this.context =context;
    }

    //显示加载框
    @JavascriptInterface
    public void showLoading(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showWebLoading(context);
            }
        });
    }


    //隐藏加载框
    @JavascriptInterface
    public void hideLoading(){
        // Posted through the same handler as showLoading, so a show followed by a hide from the
        // page runs on the main thread in that order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogUtil.closeWebLoading();
            }
        });
    }

}
