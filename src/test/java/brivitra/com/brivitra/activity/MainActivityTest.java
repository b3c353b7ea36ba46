/*
 * Tests MainActivity end to end against the mock server: the version label and the three-second
 * splash, the no-network notice, back-key handling for web history and for exit, and the update
 * flow. startWithUpdate serves a 1.11 version file that points at a 5000-byte APK and grants
 * storage permission. It gives the installed app one signature and the downloaded archive the
 * signature under test, then waits for the update dialog. The install tests click the dialog's
 * commit button and check either the install intent or the verification-failure toast.
 */
package brivitra.com.brivitra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import brivitra.com.brivitra.AppTestBase;
import brivitra.com.brivitra.R;
import brivitra.com.brivitra.model.ShareInfo;
import brivitra.com.brivitra.view.LoadingUpdateDialog;

public class MainActivityTest extends AppTestBase {

    /**
     * Expected name of the saved update file, used both when registering the archive info and when
     * checking the install intent.
     */
    private static final String APK = "BriviTra1.11.apk";

    @Test
    public void startShowsVersionAndSplashGoesAfterThreeSeconds() throws Exception {
        MainActivity activity = start();
        View splash = activity.findViewById(R.id.splash_parent);
        assertEquals("v 1.10", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // After 2900 ms the splash is still visible and the next 100 ms hides it, which pins the
        // delay at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void noNetworkShowsNoticeAndOkCloses() throws Exception {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, NetworkUtil reports the device as not connected.
        shadowOf(manager).setActiveNetworkInfo(null);
        //按返回键关掉的提示属于已结束的界面，下一个界面有自己的提示
        MainActivity first = start();
        ShadowDialog.getLatestDialog().onBackPressed();
        first.finish();
        MainActivity activity = start();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Pressing OK both hides the notice and finishes the activity.
        notice.findViewById(R.id.ok).performClick();
        assertFalse(notice.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesThroughHistoryThenNeedsTwoPressesOnHome() throws Exception {
        MainActivity activity = start();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        // Two history entries give the WebView a page to go back to, so the first back press calls
        // goBack and shows no toast.
        webView.pushEntryToHistory(ShareInfo.homeUrl);
        webView.pushEntryToHistory(ShareInfo.homeUrl + "page");
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());
        //首页上仍有历史：清掉历史，再按一次才退出
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertTrue(webView.wasClearHistoryCalled());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press within the toast's window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    //升级文件指向更新的版本，安装包的签名由参数给出
    private MainActivity startWithUpdate(Signature apkSignature) throws Exception {
        responses.put("/version.json", new MockResponse()
                .setBody("{\"android\":\"1.11\",\"downloadUrl\":\"" + server.url("/app.apk") + "\"}"));
        // 5000 zero bytes; the install test checks that the saved file has exactly this length.
        responses.put("/app.apk", new MockResponse().setBody(new Buffer().write(new byte[5000])));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The installed app's signature is fixed at 0a0b, so the archive passes only when
        // apkSignature equals it.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{apkSignature};
        // Archive info is keyed by the absolute path under the download directory where the update
        // is expected to be saved, named APK.
        packageManager.setPackageArchiveInfo(new File(ShareInfo.APP_DOWNLOAD_Path, APK).getAbsolutePath(), archive);
        MainActivity activity = start();
        // The update check runs on a background thread, so the dialog appears only once waitUntil
        // has pumped the main looper.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LoadingUpdateDialog);
        return activity;
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        MainActivity activity = startWithUpdate(new Signature("0a0b"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.commit_button).performClick();
        // The download finishes off the main thread; waiting for a started activity avoids racing
        // it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(dialog.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install uses ACTION_VIEW with the package-archive MIME type on the saved file.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(APK, apk.getName());
        assertEquals(5000, apk.length());
    }

    @Test
    public void otherSignatureIsNotInstalled() throws Exception {
        MainActivity activity = startWithUpdate(new Signature("0c0d"));
        // A 0c0d archive against the 0a0b app must produce the failure toast and start no
        // activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.commit_button).performClick();
        waitUntil(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backTwiceOnUpdateDialogCloses() throws Exception {
        MainActivity activity = startWithUpdate(new Signature("0a0b"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press keeps both the dialog and the activity; only the second finishes
        // the activity.
        dialog.dispatchKeyEvent(back);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void brokenVersionFileReportsFailure() throws Exception {
        // A body that is not JSON makes the update check report failure with a toast.
        responses.put("/version.json", new MockResponse().setBody("<html>"));
        start();
        waitUntil(() -> "检查升级失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
