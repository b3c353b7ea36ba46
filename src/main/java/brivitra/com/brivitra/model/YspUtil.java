package brivitra.com.brivitra.model;

import android.content.Context;
import android.webkit.JavascriptInterface;

import brivitra.com.brivitra.util.DialogUtil;

/**
 * Webview相关类
 */
public class YspUtil {
    private Context context;

    public YspUtil(Context context) {
        this.context =context;
    }

    //显示加载框
    @JavascriptInterface
    public void showLoading(){
        // Dialog state lives in DialogUtil's static fields, so these calls share it with any other
        // caller.
        DialogUtil.showWebLoading(context);
    }


    //隐藏加载框
    @JavascriptInterface
    public void hideLoading(){
        DialogUtil.closeWebLoading();
    }

}
