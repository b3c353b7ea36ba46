/*
 * Tests the WebView setup through MainActivity: the home URL, the user agent and JavaScript being
 * enabled, and the loading dialog driven both by page start and finish and by the YspUtil bridge.
 * It also checks that file-upload results reach the page. Bridge methods are called from a
 * separate thread, as the WebView would call them, and the main looper is then drained so that any
 * posted work has run.
 */
package brivitra.com.brivitra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import brivitra.com.brivitra.AppTestBase;
import brivitra.com.brivitra.R;
import brivitra.com.brivitra.activity.MainActivity;
import brivitra.com.brivitra.model.ShareInfo;
import brivitra.com.brivitra.model.YspUtil;

public class WebViewUtilTest extends AppTestBase {

    @Test
    public void homePageLoadsWithAppUserAgent() throws Exception {
        WebView webView = start().findViewById(R.id.webview);
        assertEquals(ShareInfo.homeUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals(ShareInfo.USER_AGENT, webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pageLoadsAndBridgeOpenAndCloseLoadingDialog() throws Exception {
        WebView webView = start().findViewById(R.id.webview);
        // The client is called directly, because Robolectric loads no real pages.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, ShareInfo.homeUrl, null);
        assertTrue(DialogUtil.isShow());
        //按返回键关掉加载框，下一页仍显示
        ShadowDialog.getLatestDialog().onBackPressed();
        client.onPageStarted(webView, ShareInfo.homeUrl + "page", null);
        assertTrue(DialogUtil.isShow());
        client.onPageFinished(webView, ShareInfo.homeUrl);
        assertFalse(DialogUtil.isShow());
        //网页接口在后台线程被调用
        YspUtil bridge = (YspUtil) shadowOf(webView).getJavascriptInterface("YspUtil");
        callFromPage(bridge::showLoading);
        assertTrue(DialogUtil.isShow());
        callFromPage(bridge::hideLoading);
        assertFalse(DialogUtil.isShow());
    }

    /**
     * Runs the call on a new thread, joins it, then idles the main looper so anything the bridge
     * posted there has run before the assertions.
     */
    private static void callFromPage(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedFileAndCancelReachThePage() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        Uri picked = Uri.parse("content://files/report.pdf");
        // received::add collects what the page would get; null params are accepted because
        // onShowFileChooser never reads them.
        assertTrue(chrome.onShowFileChooser(webView, received::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Delivered as an activity result; the assertion shows it reaches the page's callback as a
        // one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));
        chrome.onShowFileChooser(webView, received::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel with no data must still answer the page, with null as the second value.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }
}
