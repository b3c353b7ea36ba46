/*
 * Tests web-page downloads handled by MainActivity. offer calls the WebView's download listener
 * the way a page would. The activity should then fetch the URL, save it in the download directory
 * and show a toast made of SAVED followed by the file path. The tests cover byte-exact content
 * with forwarded cookies, names built from Content-Disposition or from the URL, the server-error
 * toast, and waiting for storage permission before any request is made.
 */
package brivitra.com.brivitra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import brivitra.com.brivitra.AppTestBase;
import brivitra.com.brivitra.R;
import brivitra.com.brivitra.activity.MainActivity;
import brivitra.com.brivitra.model.ShareInfo;

public class DownloadUtilTest extends AppTestBase {

    /**
     * Toast prefix; the rest of the toast text is the saved file's path, which savedFile reads
     * back.
     */
    private static final String SAVED = "文档保存在";

    //网页交给WebView的下载
    private void offer(MainActivity activity, String path, String contentDisposition) {
        WebView webView = activity.findViewById(R.id.webview);
        // Content length 0 and a PDF MIME type are always passed; only the URL and
        // Content-Disposition vary between tests.
        shadowOf(webView).getDownloadListener().onDownloadStart(server.url(path).toString(),
                ShareInfo.USER_AGENT, contentDisposition, "application/pdf", 0);
    }

    /**
     * Polled by waitUntil; false while no toast has appeared.
     */
    private static boolean saved() {
        String toast = ShadowToast.getTextOfLatestToast();
        return toast != null && toast.startsWith(SAVED);
    }

    //提示里写的保存位置
    private static File savedFile() {
        // Valid only after saved() returned true; otherwise the toast may be null or lack the
        // prefix.
        return new File(ShadowToast.getTextOfLatestToast().substring(SAVED.length()));
    }

    @Test
    public void offeredFileIsSavedWholeWithCookies() throws Exception {
        byte[] report = new byte[10000];
        // The byte cast wraps, so values repeat every 256 and a dropped or reordered 2 KB chunk
        // changes the content.
        for (int i = 0; i < report.length; i++) {
            report[i] = (byte) i;
        }
        responses.put("/report", new MockResponse().setBody(new Buffer().write(report)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        // A cookie set for the server's origin must reach the download request as its Cookie
        // header.
        CookieManager.getInstance().setCookie(server.url("/").toString(), "sid=42");
        // A loading dialog that is open when the download is offered must already be closed when
        // offer returns, before any waiting.
        DialogUtil.showWebLoading(activity);
        offer(activity, "/report", "attachment; filename=report.pdf");
        assertFalse(DialogUtil.isShow());
        waitUntil(DownloadUtilTest::saved);
        File file = savedFile();
        assertEquals(new File(ShareInfo.APP_DOWNLOAD_Path), file.getParentFile());
        assertTrue(file.getName().endsWith(".pdf"));
        assertArrayEquals(report, Files.readAllBytes(file.toPath()));
        // Every request made to /report must carry the cookie.
        for (RecordedRequest request : requests) {
            if (request.getPath().equals("/report")) {
                assertEquals("sid=42", request.getHeader("Cookie"));
            }
        }
    }

    @Test
    public void savedNameTakesOnlyTheExtension() throws Exception {
        responses.put("/files/1", new MockResponse().setBody("报表"));
        responses.put("/data.v2/export?id=3", new MockResponse().setBody("数据"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        //带引号的文件名
        offer(activity, "/files/1", "attachment; filename=\"report.pdf\"");
        waitUntil(DownloadUtilTest::saved);
        // The saved name is digits plus the extension taken from the quoted filename, for example
        // 123.pdf, and not report.pdf.
        assertTrue(savedFile().getName().matches("\\d+\\.pdf"));
        //没有文件头：网址的路径里有点，后面带查询
        offer(activity, "/data.v2/export?id=3", null);
        waitUntil(DownloadUtilTest::saved);
        assertEquals(new File(ShareInfo.APP_DOWNLOAD_Path), savedFile().getParentFile());
    }

    @Test
    public void serverErrorSaysDownloadFailed() throws Exception {
        responses.put("/broken.pdf", new MockResponse().setResponseCode(500));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        offer(start(), "/broken.pdf", null);
        // A 500 response must end in the download-error toast.
        waitUntil(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadWaitsForStoragePermission() throws Exception {
        responses.put("/report.pdf", new MockResponse().setBody("报表"));
        MainActivity activity = start();
        offer(activity, "/report.pdf", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 2 is the one the activity uses when asking for storage permission for a
        // download.
        assertEquals(2, request.requestCode);
        // Denial shows a toast, and the download is not carried out.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
        //再次下载时允许
        offer(activity, "/report.pdf", null);
        // Granting resumes the pending download; exactly one request to the file shows the denied
        // attempt made none.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(DownloadUtilTest::saved);
        assertEquals(1, requestsTo("/report.pdf"));
    }
}
