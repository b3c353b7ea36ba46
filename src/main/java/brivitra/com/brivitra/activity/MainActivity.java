/*
 * Hosts a WebView behind a splash image, checks a JSON endpoint for a newer APK, and downloads
 * both page-linked files and update packages through DownloadUtil. With a network, onCreate
 * schedules the splash removal and starts the update check; without one, a dialog leads to finish.
 * The update result travels from an OkHttp callback to the main-thread handler, which opens the
 * update dialog; confirming downloads the APK, checks its signature against the installed app and
 * launches the installer. Both downloads ask for storage permission first and resume in
 * onRequestPermissionsResult from fields saved beforehand, with request code 1 for the APK and 2
 * for web files.
 */
package brivitra.com.brivitra.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import brivitra.com.brivitra.R;
import brivitra.com.brivitra.inter.HttpCallback;
import brivitra.com.brivitra.model.ShareInfo;
import brivitra.com.brivitra.util.DialogUtil;
import brivitra.com.brivitra.util.DownloadUtil;
import brivitra.com.brivitra.util.NetworkUtil;
import brivitra.com.brivitra.util.VersionUtil;
import brivitra.com.brivitra.util.WebViewUtil;
import brivitra.com.brivitra.view.LoadingUpdateDialog;

public class MainActivity extends Activity implements View.OnClickListener, DialogUtil.Callback, WebViewUtil.DownLoadFileListener, HttpCallback {

    private WebView webView;
    private WebViewUtil webViewUtil;
    private TextView errorPage;
    private ImageView splashView;
    /**
     * Static, so the two-press window is shared by every instance; quit sets it on the first back
     * press and a timer clears it 2000 ms later.
     */
    private static boolean isExit = false;
    /**
     * Kept apart from isExit so back presses caught by the update dialog count separately from
     * presses on the page.
     */
    private static boolean dialogIsExit = false;
    private RelativeLayout splashParent;
    private final String mPageName = "WebViewPage";
    //3秒之后隐藏闪屏页
    private Runnable runable;
    /**
     * Carried in msg.arg1 from checkForUpdate to the handler, which switches on them.
     */
    public static final int CheckUpdateFaile=1;
    public static final int CheckUpdateSuccess=2;
    /**
     * Process-wide cookie store: onDownload reads the cookies for a file URL from it, and
     * onDestroy clears all of them.
     */
    private CookieManager cookieManager;
    private LoadingUpdateDialog dialog;
    /**
     * Saved together with url by downloadApk so the request-code-1 branch of
     * onRequestPermissionsResult can start the APK download once permission is granted.
     */
    private String remoteVersion;
    private TextView version;
    private String url;
    /**
     * Stored by onDownload before any permission prompt, so the request-code-2 branch can repeat
     * the same download with the same URL, name and cookies.
     */
    private String webFileurl,webFileName,webcookies;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        webViewUtil = new WebViewUtil();
        webViewUtil.initWebSetings(webView, this, this);
        dialog=new LoadingUpdateDialog(this,R.style.dialog);
        dialog.setOnKeyListener(new DialogListener());
        // The splash timeout and update check start only when connected; otherwise the network
        // dialog's click callback finishes the activity and the splash is never hidden.
        boolean networkFlag = NetworkUtil.isNetworkConnected(MainActivity.this);
        if (networkFlag) {
            runable = new MyRunable();
            // MyRunable hides the splash container 3000 ms later on the main thread.
            handler.postDelayed(runable, 3000);
            checkForUpdate();
        } else {
            DialogUtil.showNetworkDialog(this, this);
        }
    }
    private Handler handler;
    {
        // Built in an instance initializer, which runs while the activity is constructed on the
        // main thread, so this Handler is bound to the main Looper and may touch views even though
        // checkForUpdate sends its messages from OkHttp callback threads.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                // 这里重写的是父类的handleMessage(Message msg)方法
                switch (msg.arg1){
                    case CheckUpdateFaile:
                        Toast.makeText(MainActivity.this, "检查升级失败", Toast.LENGTH_SHORT).show();
                        break;
                    case CheckUpdateSuccess:
                        Bundle bundle=msg.getData();
                        // The bundle keys "url" and "version" exist only on the success message;
                        // downloadApk then shows the dialog, and nothing downloads until the user
                        // confirms.
                        String url= bundle.get("url").toString();
                        String version= bundle.get("version").toString();
                        //下载
                        downloadApk(url,version);
                        break;
                }
            }
        };
    }
    private class MyRunable implements Runnable {
        @Override
        public void run() {
            splashParent.setVisibility(View.GONE);//闪屏消失
        }
    }
    private void initView() {
        errorPage = (TextView) findViewById(R.id.error_page);
        splashView = (ImageView) findViewById(R.id.splash_view);
        // onClick is empty, so tapping the splash only consumes the click.
        splashView.setOnClickListener(this);
        splashParent = (RelativeLayout) findViewById(R.id.splash_parent);
        cookieManager = CookieManager.getInstance();
        webView = (WebView) findViewById(R.id.webview);
        version= (TextView) findViewById(R.id.version);
        // If getVersionName fails, the stack trace is printed and the label keeps its layout text.
        try {
           if (VersionUtil.isApkDebugable(this)){
               version.setText("测试版V "+getVersionName());
           }else{
           version.setText("v "+getVersionName());

           }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //先提示断网 后关闭
    @Override
    public void click(View view) {
        // Reached from the no-network dialog shown in onCreate; closing the activity is the only
        // way out of that state.
        this.finish();
    }

    @Override
    public void onDownload(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Cookies for the file URL go with the request so the download carries the page's session.
        String cookies = cookieManager.getCookie(url);
        webcookies=cookies;
        webFileurl=url;
        if (!TextUtils.isEmpty(contentDisposition)) {
            // The name is the current millis followed by the extension of the file name that
            // the header gives, quoted or not. For example, 12345 with "file.pdf" gives
            // "12345.pdf"; a name without one gets ".bin".
            String name = URLUtil.guessFileName(url, contentDisposition, null);
            String filename = System.currentTimeMillis() + name.substring(name.lastIndexOf("."));
            webFileName=filename;
            // Closes any web loading indicator before prompting or starting the download.
            if(DialogUtil.isShow()){
                DialogUtil.closeWebLoading();
            }
            // Without storage permission the request is made with code 2 and the download waits
            // for onRequestPermissionsResult; with it, the download starts now and this activity
            // receives the progress, failure and response callbacks.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }else{
                Toast.makeText(this,"开始下载",Toast.LENGTH_SHORT).show();
                DownloadUtil.getInstance().download(url, filename, cookies, this);
            }
        } else {
            //扩展名取自网址路径的最后一段，不含查询
            String name = URLUtil.guessFileName(url, null, null);
            // For example, at 12345 ms a URL ending in /doc/report.xlsx gives 12345.xlsx.
            String filename = System.currentTimeMillis() + name.substring(name.lastIndexOf("."));
            webFileName=filename;
            if(DialogUtil.isShow()){
                DialogUtil.closeWebLoading();
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }else{
                Toast.makeText(this,"开始下载",Toast.LENGTH_SHORT).show();
                DownloadUtil.getInstance().download(url, filename, cookies, this);
            }

        }
    }

    /**
     * Left empty, so web-file downloads report only the start toast and the final success or
     * failure toast.
     */
    @Override
    public void onResponseProgress(long runningtotal, long totalLength, boolean done) {
    }

    /**
     * Toasts go through runOnUiThread so they show on the main thread whichever thread
     * DownloadUtil calls back on.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("onResponse", "下载出错");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(MainActivity.this,"下载出错",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * downloadFile is the saved path reported by DownloadUtil, shown to the user in a long toast.
     */
    @Override
    public void onResponse(Call call, Response response, final String downloadFile    ) {
        Log.e("onResponse", "下载中");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(MainActivity.this,"文档保存在"+downloadFile,Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        // When the page can go back but already shows ShareInfo.homeUrl (compared by lowercasing
        // both), history is cleared and the two-press exit starts instead of navigating back.
        if (webView.canGoBack()) {
            if (webViewUtil != null && ShareInfo.homeUrl.toLowerCase().equals(webView.getUrl().toLowerCase())) {
                webView.clearHistory();
                quit();
            } else {
                 webView.goBack();
            }
        } else {
            // With no history left, back always leads to the two-press exit.
            if(!webView.canGoBack()){
                quit();
            }
        }
    }

    /**
     * 退出程序
     * 点击两次返回退出
     */
    private void quit() {
        // A first press shows a toast and arms isExit; a second press within 2000 ms reaches
        // Activity.onBackPressed, which finishes the activity. Each first press starts its own
        // Timer.
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 2秒后重置退出标志
        } else {
            super.onBackPressed();
        }
    }

    private class DialogListener implements DialogInterface.OnKeyListener{
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN counts, so the matching ACTION_UP neither arms nor fires the exit;
            // returning true consumes back so it does not cancel the dialog.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
                if (dialogIsExit) {
                    MainActivity.this.finish();
                } else {
                    dialogIsExit = true;
                    Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    Timer tExit = new Timer();
                    tExit.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dialogIsExit = false; // 取消退出
                        }
                    }, 2000); // 2秒后重置退出标志
                }
                return  true;
            }
            // Other keys fall through to the dialog's own handling.
            return false;
        }
    }
    private void checkForUpdate(){
       // One Message is obtained before the request so either callback can fill in arg1 and send
       // it to the main-thread handler.
       final Message msg= handler.obtainMessage();
        DownloadUtil.getInstance().checkForUpdate(ShareInfo.CheckUpdateUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              msg.arg1=CheckUpdateFaile;
                msg.sendToTarget();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read as a string on the OkHttp callback thread.
                String str=response.body().string();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(str);
                    // optString turns missing keys into empty strings instead of throwing.
                    String remoteVersion = jsonObject.optString("android","");//线上最新版本
                    String version = getVersionName();//当前app版本
                    // Only a positive compareVersion result sends a message; otherwise nothing is
                    // sent and an up-to-date app shows no toast.
                    if (VersionUtil.compareVersion(remoteVersion, version) > 0) {
                        String downloadUrl = jsonObject.optString("downloadUrl","");
                        msg.arg1=CheckUpdateSuccess;
                        Bundle bundle = new Bundle();
                        bundle.putString("url", downloadUrl);
                        bundle.putString("version", remoteVersion);
                        msg.setData(bundle);
                        msg.sendToTarget();
                    }
                }catch (Exception e){
                    // Malformed JSON or a failing getVersionName ends here and shows the failure
                    // toast.
                    msg.arg1=CheckUpdateFaile;
                    msg.sendToTarget();
                }
            }
        });
    }
    /**
     * Reads the versionName of this app's own package; lookup failures are thrown, and both
     * callers in this class catch them.
     */
    private String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        String version = packInfo.versionName;
        return version;
    }
    private void downloadApk(final String url, final String remoteVersion){
        this.url=url;
        this.remoteVersion=remoteVersion;
        // The listener captures this call's url and version; confirming asks for storage
        // permission with code 1, or starts the download right away when it is already granted.
        dialog.setCommitButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }else{
                            getFileFromServer(url,remoteVersion);
                        }
                    }
                });
        dialog.show();
    }
    private File file;
    private Thread downloadThread;
    /**
     * Runs getFileFromServer on a new thread kept in downloadThread, which onDestroy interrupts if
     * it is still alive; file receives the method's return value.
     */
    private void okDownloadApk(final String url, final String remoteVersion){
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                file = getFileFromServer(url,remoteVersion);
            }
        });
        downloadThread.start();
    }
    /**
     * ACTION_VIEW with a file URI and the APK MIME type hands the package to the system installer.
     */
    protected void installApk (File url){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(url), "application/vnd.android.package-archive");
        startActivity(intent);

    }
    /**
     * Always returns null. The saved path arrives later in onResponse, and the APK is named
     * "BriviTra" plus the remote version plus ".apk".
     */
    public File getFileFromServer(String path,String version){
        // No cookies are sent, and this anonymous callback, not the activity, receives the
        // results.
        DownloadUtil.getInstance().download(path, "BriviTra"+version+".apk", null, new HttpCallback() {
            @Override
            public void onResponseProgress(long runningtotal, long totalLength, boolean done) {
                if(dialog.isShowing()) {
                    // The long arithmetic happens before the int cast; for example, 512 of 2048
                    // bytes gives 512*100/2048 = 25. At 100 the dialog is dismissed.
                    int progress = (int) (runningtotal * 100 / totalLength);
                    dialog.setProgress(progress);
                    if(progress==100){
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("下载失败", "下载失败");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response, final String file) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Install proceeds only when hasSameSignature accepts the file; otherwise
                        // a toast reports the failed check and the installer is not started.
                        File apkFile = new File(file);
                        if (!hasSameSignature(apkFile)) {
                            Log.e("下载失败", "安装包校验失败");
                            Toast.makeText(MainActivity.this, "安装包校验失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(MainActivity.this,file,Toast.LENGTH_LONG).show();
                        installApk(apkFile);
                    }
                });
            }
        });
        return null;
    }
    private boolean hasSameSignature(File apk) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // Rejects an archive that cannot be parsed, has no signatures, or declares a package
            // name other than this app's.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo ownInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element in order, so both sets must
            // match in content and order; any exception above yields false.
            return ownInfo.signatures != null && Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
        } catch (Exception e) {
            return false;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on to WebViewUtil after the framework call.
        webViewUtil.onResult(requestCode, resultCode, data);
    }
    @Override
    protected void onDestroy() {
        // A download thread that is still running is interrupted before teardown.
        if(downloadThread!=null&&downloadThread.isAlive()){
            downloadThread.interrupt();
        }
        // Clears every cookie in the process-wide store, so web sessions end with this activity.
        cookieManager.removeAllCookie();
        // A dialog still showing is dismissed before destruction, because a window left open at
        // that point is reported as leaked.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page timing opened here is closed in onPause under the same mPageName, so the two
        // calls stay paired.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 resumes the APK download with the url and remoteVersion saved by downloadApk;
        // code 2 repeats the web download with the fields saved by onDownload. A denial only shows
        // a toast.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getFileFromServer(url,remoteVersion);
            } else {
                Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (requestCode == 2) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DownloadUtil.getInstance().download(webFileurl, webFileName, webcookies, this);
                } else {
                    Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();
                }
            }
            // The super call is reached only for request codes other than 1.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
