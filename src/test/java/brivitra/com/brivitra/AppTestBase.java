/*
 * Base for the app tests. Before each test it starts a MockWebServer whose dispatcher records
 * every request and answers from the responses map. It also points ShareInfo's home and update
 * URLs at that server, with a default version file. Tests launch the app as the system would, then
 * pump the main looper with waitUntil while OkHttp callbacks arrive from background threads, and
 * count hits with requestsTo. After each test the loading dialog is closed and the server shut
 * down.
 */
package brivitra.com.brivitra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brivitra.com.brivitra.activity.MainActivity;
import brivitra.com.brivitra.model.ShareInfo;
import brivitra.com.brivitra.util.DialogUtil;

/**
 * 本机的服务器代替网站和升级地址，应用按启动器的intent启动
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final MockWebServer server = new MockWebServer();
    //路径 -> 回应，没有的回404
    protected final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, because the dispatcher adds from the server's threads while the test
     * thread iterates.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // The lookup key is the full request path including any query, so
                // "/data.v2/export?id=3" must be stored exactly like that.
                MockResponse response = responses.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The default version file reports 1.10, the same version the app shows in tests ("v
        // 1.10"), so no update dialog appears unless a test replaces this entry.
        responses.put("/version.json", new MockResponse().setBody("{\"android\":\"1.10\"}"));
        ShareInfo.CheckUpdateUrl = server.url("/version.json").toString();
        ShareInfo.homeUrl = server.url("/").toString();
    }

    @After
    public void stopServer() throws IOException {
        // Closes any loading dialog a test left open, so it does not show up in the next test.
        DialogUtil.closeWebLoading();
        server.shutdown();
    }

    //像系统一样按清单的启动入口打开应用
    public static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Takes the entry activity from the manifest's launcher entry instead of naming
        // MainActivity; with no launcher entry the intent is null and the next line throws
        // NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> entry = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start and resume, so the returned activity is already resumed.
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    protected MainActivity start() throws ClassNotFoundException {
        return (MainActivity) launch();
    }

    //主线程处理后台线程送来的消息，直到条件成立
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds in all; the final assert fails the test if
        // the condition never became true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Counts recorded requests whose path equals the argument exactly, query included.
     */
    protected int requestsTo(String path) {
        int count = 0;
        for (RecordedRequest request : requests) {
            if (path.equals(request.getPath())) {
                count++;
            }
        }
        return count;
    }
}
