/*
 * Starts the app through its launcher intent under Robolectric, lets the splash delay pass, and
 * waits for the update check. It then prints the version text, the splash state, the last loaded
 * URL, any open dialog and the latest toast. It asserts nothing; the system properties home.url
 * and update.url, when given, replace the URLs before launch.
 */
package brivitra.com.brivitra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import brivitra.com.brivitra.model.ShareInfo;

/**
 * 启动器：做系统的那一份，打开应用，闪屏过后打印屏幕上的内容。
 * 不在默认的测试里：mvn test -Dtest=AppLauncher，-Dhome.url和-Dupdate.url可指向本机。
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Set before launching so that the page load and the update check use the overridden URLs.
        ShareInfo.homeUrl = System.getProperty("home.url", ShareInfo.homeUrl);
        ShareInfo.CheckUpdateUrl = System.getProperty("update.url", ShareInfo.CheckUpdateUrl);
        Activity activity = AppTestBase.launch();
        // Advancing the main looper's clock by 3 seconds runs the splash timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        //等升级检查回来，最多5秒
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            // Polls every 100 ms, at most 50 times, and stops once a toast or dialog exists;
            // idle() runs the messages the network thread posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("版本: " + ((TextView) activity.findViewById(R.id.version)).getText());
        System.out.println("闪屏已消失: " + (activity.findViewById(R.id.splash_parent).getVisibility() == View.GONE));
        System.out.println("网页: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        System.out.println("对话框: " + (dialog != null && dialog.isShowing() ? dialog.getClass().getSimpleName() : "无"));
        System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
    }
}
