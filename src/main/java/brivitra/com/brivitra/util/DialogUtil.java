/*
 * Keeps three independent dialogs in static fields: a plain progress dialog, an animated web
 * loading dialog, and a network notice with an OK button. Each show method builds its dialog only
 * when no usable one is held. Each close method dismisses its dialog, and clearing the field lets
 * the next show build afresh with a new context. Callers must be on the main thread, as YspUtil
 * ensures by posting.
 */
package brivitra.com.brivitra.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import brivitra.com.brivitra.R;

/**
 * 对话框管理
 *
 */

public class DialogUtil {

    private static Dialog loadingDialog;


    /**
     * Stays non-null after the user cancels it, so showLoadingDialog does nothing until
     * closeLoadingDialog clears it.
     */
    private static ProgressDialog processDia;   //普通加载框

    public static void showLoadingDialog(Context context, String txt, boolean cancel) {
        if (processDia == null) {
            processDia = new ProgressDialog(context, R.style.loading_dialog);
            processDia.setCanceledOnTouchOutside(true);
            // Set after setCanceledOnTouchOutside(true), which also turns cancelable on, so the
            // cancel argument decides whether back or outside touches dismiss it.
            processDia.setCancelable(cancel);
            processDia.setIndeterminate(true);
            processDia.setMessage(txt);

            //调整位置
            Window window = processDia.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            // Raw pixels, not dp, so the on-screen size varies with density.
            layoutParams.height = 400;
            processDia.onWindowAttributesChanged(layoutParams);
            window.setAttributes(layoutParams);

            processDia.show();
        }
    }


    public static void closeLoadingDialog() {
        if (processDia != null) {
            if (processDia.isShowing())
                processDia.cancel();
            // Cleared even when already hidden, so the next show builds a new dialog with that
            // call's context and text.
            processDia = null;
        }
    }


    //webView加载框
    public static void showWebLoading(Context context) {
        // Stays null unless the dialog is built in this call. One that is no longer showing, such
        // as one closed with the back key, is built again with this context.
        ImageView image=null;
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new Dialog(context, R.style.loading_dialog);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(context).inflate(R.layout.web_loading_layout,null);
            image = (ImageView) view.findViewById(R.id.image);
            loadingDialog.setContentView(view);
            loadingDialog.setCanceledOnTouchOutside(false);
            Window window = loadingDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            lp.dimAmount = 0.5f;
            // Half the display width, and the height copies it: on a 1080-pixel-wide display the
            // dialog is 540 by 540.
            lp.width = (int) (window.getWindowManager().getDefaultDisplay().getWidth()*0.5);
            lp.height = lp.width;
            loadingDialog.onWindowAttributesChanged(lp);
            window.setAttributes(lp);

        }
        // image is set only when this call built the dialog, so a call while one is showing does
        // nothing. The layout must give the image an AnimationDrawable background, or the cast
        // throws ClassCastException.
        if (!loadingDialog.isShowing()&&image!=null) {
            AnimationDrawable animationDrawable = (AnimationDrawable) image.getBackground();
            animationDrawable.start();
            loadingDialog.show();

        }
    }


    //关闭loading
    public static void closeWebLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // The reference is kept when the dialog is not showing; a later showWebLoading builds a
            // new one.
            loadingDialog.dismiss();
            // Cleared so isShow reports false and the next showWebLoading builds anew.
            loadingDialog = null;
        }
    }


    //加载状态
    public static boolean isShow() {
        // Reports only the web loading dialog; the plain progress dialog is not checked.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return true;
        }
        return false;
    }


    private static Dialog NetStateDialog;

    /**
     * Told of the clicked OK view after the network dialog has been dismissed.
     */
    public interface Callback{
        void click(View view);
    }

    public static void showNetworkDialog(Context context, final Callback callback) {
        // One that is no longer showing belongs to an earlier screen, so it is built again with
        // this context and callback.
        if (NetStateDialog == null || !NetStateDialog.isShowing()) {
            NetStateDialog = new Dialog(context, R.style.network_style);
            NetStateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(context).inflate(R.layout.net_layout,null);
            TextView ok = (TextView) view.findViewById(R.id.ok);
            NetStateDialog.setContentView(view);
            NetStateDialog.setCanceledOnTouchOutside(false);
            Window window = NetStateDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            lp.dimAmount = 0.5f;
            // 70% of the display width, e.g. 756 pixels on a 1080-pixel display; the height comes
            // from the layout and style.
            lp.width = (int) (window.getWindowManager().getDefaultDisplay().getWidth()*0.7);
            lp.alpha = 0.98f;
            NetStateDialog.onWindowAttributesChanged(lp);
            window.setAttributes(lp);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed and cleared before the callback runs, so a callback that calls
                    // showNetworkDialog again gets a new dialog.
                    if (NetStateDialog.isShowing()){
                        NetStateDialog.dismiss();
                        NetStateDialog = null ;
                    }
                    if (callback != null){
                        callback.click(v);
                    }
                }
            });
        }
        // When one is already showing, this call's context and callback are ignored.
        if (!NetStateDialog.isShowing()){
            NetStateDialog.show();
        }
    }
    public static void closeNetworkDialog(){
        // This keeps the instance; the next show builds a new one with its own context and callback.
        if (NetStateDialog != null && NetStateDialog.isShowing()){
            NetStateDialog.dismiss();
        }
    }

}
