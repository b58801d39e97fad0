/*
 * Shows a custom progress layout in a DialogFragment, with a message, a progress bar and a percent
 * label. Callers drive it through setMessage, setProgress and close, which post messages to a
 * Handler so that the view changes run on that handler's thread. The handler writes to the views
 * found in onCreateView, so those calls need the view to exist. onResume sizes the window to most
 * of the screen width, and cancel events reach an optional listener that takes no arguments.
 */
package com.bridenor.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bridenor.android.R;

public class RealProgressFragment extends DialogFragment {
    public static final String TAG = "wait_progress";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final int MSG_SET_MESSAGE = 1;
    private static final int MSG_SET_PROGRESS = 2;
    private static final int MSG_DISMISS = 3;
    private ProgressBar progressBar;
    private TextView progressValue;
    private TextView textMessage;
    private OnCancelListner cancelListner;

    public RealProgressFragment() {

    }

    public static RealProgressFragment newInstance(String message) {
        return newInstance(null, message);
    }

    public static RealProgressFragment newInstance(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_MESSAGE, message);

        RealProgressFragment fragment = new RealProgressFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.progress_fragment, container);
        textMessage = view.findViewById(R.id.text_body);
        progressBar = view.findViewById(R.id.progress);
        progressValue = view.findViewById(R.id.progress_value);
        // getDialog is non-null only when the fragment is shown as a dialog, and this method
        // relies on that.
        Dialog dialog = getDialog();
        // The dialog can be cancelled, which reaches onCancel, but not by a touch outside its
        // window.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        Bundle arguments = getArguments();
        // Without arguments the title and message stay as the layout defines them.
        if (arguments == null)
            return view;
        dialog.setTitle(arguments.getString(ARG_TITLE));
        textMessage.setText(arguments.getString(ARG_MESSAGE));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog == null)
            return;
        Window window = dialog.getWindow();
        if (window == null)
            return;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // The window takes 90% of the screen width: on a 1080 px wide display the margin is 108 px
        // and the width is 972 px, while the height wraps the content.
        int dialogWindowWidth = (int) (displayMetrics.widthPixels * 0.10f);
        window.setLayout(displayMetrics.widthPixels - dialogWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

    }

    public void setMessage(String messge) {
        // Like setProgress and close, this only queues the change; the text is set when the
        // handler processes the message.
        Message msg = new Message();
        msg.what = MSG_SET_MESSAGE;
        msg.obj = messge;
        handler.sendMessage(msg);
    }

    public void setProgress(int progress) {
        Message msg = new Message();
        msg.what = MSG_SET_PROGRESS;
        msg.arg1 = progress;
        handler.sendMessage(msg);
    }

    public void close() {
        handler.sendEmptyMessage(MSG_DISMISS);
    }

    /**
     * Built without a Looper argument, so it uses the Looper of the thread that constructs the
     * fragment, and every queued view change runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SET_MESSAGE:
                    textMessage.setText((String) msg.obj);
                    break;
                case MSG_SET_PROGRESS:
                    // The first progress update switches the bar from indeterminate to determinate
                    // and reveals the percent label; later updates skip this because the label is
                    // then visible.
                    if (progressValue.getVisibility() == View.GONE) {
                        progressValue.setVisibility(View.VISIBLE);
                        progressBar.setIndeterminate(false);
                    }
                    progressBar.setProgress(msg.arg1);
                    // For example, setProgress(42) sets the bar to 42 and the label to "42%".
                    progressValue.setText(msg.arg1 + "%");
                    break;
                case MSG_DISMISS:
                    try {
                        // Dismisses only while the fragment is attached to an activity and the
                        // dialog is showing, so a repeated close does nothing; exceptions are
                        // printed rather than thrown.
                        if (getActivity() != null && getDialog().isShowing()) {
                            dismiss();
                        }
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            }
        }
    };

    public void setOnCancelListner(OnCancelListner cancelListner) {
        this.cancelListner = cancelListner;
    }

    /**
     * Forwards the cancel without the DialogInterface, because OnCancelListner takes no arguments.
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListner != null)
            cancelListner.onCancel();
    }

    public interface OnCancelListner {
        void onCancel();
    }

}
