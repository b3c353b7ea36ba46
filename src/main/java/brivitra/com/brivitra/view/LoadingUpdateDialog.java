/*
 * Update dialog built from common_dialog_layout with a title, message, commit button and progress
 * bar. Before a download it shows text and the button; setProgress then switches it to progress
 * mode, hiding the button and message and fixing the title.
 */
package brivitra.com.brivitra.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import brivitra.com.brivitra.R;

/**
 * 自定义loading框
 *
 */
public class LoadingUpdateDialog extends Dialog {

    private LinearLayout buttonField;    //按钮
    private TextView title;  //title
    private TextView message; //描述
    private TextView commitButton;  //按钮
    private ProgressBar progressBar;  //进度条



    public LoadingUpdateDialog(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and binds the views that the setters below use.
     */
    public LoadingUpdateDialog(Context context, int theme) {
        super(context, theme);
        // Must come before setContentView, or Android throws an exception on the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_dialog_layout);
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private void init() {
        setCanceledOnTouchOutside(false);
        title = (TextView) findViewById(R.id.title);
        message = (TextView) findViewById(R.id.message);
        commitButton = (TextView) findViewById(R.id.commit_button);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        buttonField = (LinearLayout) findViewById(R.id.buttons);
    }



    /**
     * Overloads Dialog.setTitle(CharSequence) for String arguments and writes the layout's own
     * title view, since the window title bar is removed.
     */
    public void setTitle(String title){
        this.title.setText(title);
    }
    public void setMessage(String message) {
       this.message.setText(message);
    }
    public void setCommitButtonListener(final DialogInterface.OnClickListener listener) {
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the click with this dialog and a fixed which value of 1.
                listener.onClick(LoadingUpdateDialog.this, 1);
            }
        });
    }

    public void setProgress(int nowProgress){
        progressBar.setVisibility(View.VISIBLE);
        setButtonVisibility(View.GONE);
        message.setVisibility(View.GONE);
        title.setText("程序更新中，请耐心等待");
        // Read against the bar's maximum, 100 unless the layout sets another, so 42 fills 42% by
        // default.
        progressBar.setProgress(nowProgress);
    }
    public void setProgressBarVisibility(int visibility){
        progressBar.setVisibility(visibility);
    }

    public void setButtonVisibility(int visibility){
        buttonField.setVisibility(visibility);
    }

}
