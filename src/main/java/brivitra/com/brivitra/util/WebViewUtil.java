/*
 * Sets up the app's WebView: JavaScript and DOM storage on, the app's user agent, the YspUtil
 * bridge, and a loading dialog tied to page start and finish. It also sends file uploads to the
 * system picker and hands downloads to a listener, then loads the home URL. File upload spans two
 * calls. onShowFileChooser stores the page's callback and starts the picker. The hosting activity
 * must forward its activity result to onResult, which delivers the chosen Uri or null and clears
 * the stored callback.
 */
package brivitra.com.brivitra.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import brivitra.com.brivitra.model.ShareInfo;
import brivitra.com.brivitra.model.YspUtil;

/**
 * WebView设置：加载框、网页接口、下载和文件上传
 *
 */
public class WebViewUtil {

    /**
     * Request code that lets onResult ignore results from any other activity the host started.
     */
    private static final int FILE_CHOOSER_REQUEST = 100;
    //网页等待所选文件的回调
    private ValueCallback<Uri[]> filePathCallback;

    public interface DownLoadFileListener {
        void onDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
    }

    /**
     * Ends by loading ShareInfo.homeUrl, so that URL must hold its final value before this is
     * called.
     */
    public void initWebSetings(WebView webView, final Activity activity, final DownLoadFileListener listener) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(ShareInfo.USER_AGENT);
        //网页调用的showLoading/hideLoading
        webView.addJavascriptInterface(new YspUtil(activity), "YspUtil");
        //链接在本WebView中打开，加载时显示加载框
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                DialogUtil.showWebLoading(activity);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                DialogUtil.closeWebLoading();
            }
        });
        //网页选择文件上传
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only one pending callback is kept; a second chooser opened before a result
                // replaces the first.
                filePathCallback = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                // Returning true tells WebView the app will answer through the callback.
                return true;
            }
        });
        //网页下载文件
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The WebView downloads nothing itself; every argument goes unchanged to the
                // listener.
                listener.onDownload(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
        webView.loadUrl(ShareInfo.homeUrl);
    }

    /**
     * 把选择的文件交给网页，取消时交null
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) {
            return;
        }
        Uri[] result = null;
        // A cancelled pick, or an intent without data, leaves result null, which the page takes as
        // no file chosen.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        filePathCallback.onReceiveValue(result);
        // Cleared so that a later result with the same request code is not delivered a second
        // time.
        filePathCallback = null;
    }
}
