/*
 * Wraps a styled Dialog in a fluent builder for alert popups with an optional title, a message, up
 * to two buttons and an optional auto-dismiss timeout. build() must run first: it inflates the
 * layout, hides every part and creates the dialog, so the setters that touch views or the dialog
 * hit null fields if called before it. The setters record which parts were given in the has*
 * flags. show() reads those flags in applyButtonState() to reveal parts and choose button
 * backgrounds, then queues the timeout. Button clicks and the timeout all end in dismiss(), which
 * also cancels a pending timeout.
 */
package com.bratanex.dialer.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.util.LogUtil;

public class AlertDialogBuilder {
    private Context mContext;
    private Dialog dialog;
    private Display display;
    private TextView txtTitle;
    private TextView txtMsg;
    private Button btnPos;
    private Button btnNeg;
    private ImageView imgLine;
    /**
     * Set only by the matching setters and read only in applyButtonState(); they decide which of
     * the views that build() hid become visible.
     */
    private boolean hasTitle = false;
    private boolean hasMsg = false;
    private boolean hasPos = false;
    private boolean hasNeg = false;
    /**
     * Zero or negative means no timeout. show() multiplies it by 1000 for the delay, so 5 becomes
     * 5000 ms.
     */
    private int timeoutSeconds = 0;
    private View.OnClickListener timeoutListener;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * builder. Message 0 is the timeout queued by show(); when it arrives, the listener receives
     * btnNeg as its view, then dismiss() runs.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (timeoutListener != null) {
                    timeoutListener.onClick(btnNeg);
                }
                dismiss();
            }
        }
    };

    public AlertDialogBuilder(Context context) {
        this.mContext = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Runs from show(), after every setter has had its chance. With neither title nor message, a
     * default tips title is shown. With no buttons, a single OK button that only dismisses is
     * added. Two buttons get left and right backgrounds plus the divider line; a lone button of
     * either kind gets the single-button background.
     */
    private void applyButtonState() {
        if (!hasTitle && !hasMsg) {
            txtTitle.setText(R.string.str_tips);
            txtTitle.setVisibility(View.VISIBLE);
        }
        if (hasTitle) {
            txtTitle.setVisibility(View.VISIBLE);
        }
        if (hasMsg) {
            txtMsg.setVisibility(View.VISIBLE);
        }
        if (!hasPos && !hasNeg) {
            btnPos.setText(R.string.str_ok);
            btnPos.setVisibility(View.VISIBLE);
            btnPos.setBackgroundResource(R.drawable.alertdialog_single_selector);
            btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        if (hasPos && hasNeg) {
            btnPos.setVisibility(View.VISIBLE);
            btnPos.setBackgroundResource(R.drawable.alertdialog_right_selector);
            btnNeg.setVisibility(View.VISIBLE);
            btnNeg.setBackgroundResource(R.drawable.alertdialog_left_selector);
            imgLine.setVisibility(View.VISIBLE);
        }
        if (hasPos && !hasNeg) {
            btnPos.setVisibility(View.VISIBLE);
            btnPos.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
        if (!hasPos && hasNeg) {
            btnNeg.setVisibility(View.VISIBLE);
            btnNeg.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
    }

    /**
     * Every part starts GONE, so only parts flagged by setters are shown later. The background
     * layout is 85% of the default display width; for example, 1080 px gives 918 px, and its
     * height wraps content.
     */
    public AlertDialogBuilder build() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_alert, null);
        txtTitle = (TextView) view.findViewById(R.id.txt_title);
        txtTitle.setVisibility(View.GONE);
        txtMsg = (TextView) view.findViewById(R.id.txt_msg);
        txtMsg.setVisibility(View.GONE);
        btnNeg = (Button) view.findViewById(R.id.btn_neg);
        btnNeg.setVisibility(View.GONE);
        btnPos = (Button) view.findViewById(R.id.btn_pos);
        btnPos.setVisibility(View.GONE);
        imgLine = (ImageView) view.findViewById(R.id.img_line);
        imgLine.setVisibility(View.GONE);
        dialog = new Dialog(mContext, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        LinearLayout lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lLayout_bg.setLayoutParams(frameParams);
        return this;
    }

    public AlertDialogBuilder setTitle(int strId) {
        hasTitle = true;
        // A strId of 0 or less falls back to a default caption string instead of passing an
        // invalid resource id to setText.
        if (strId <= 0) {
            txtTitle.setText(R.string.str_caption);
        } else {
            txtTitle.setText(strId);
        }
        return this;
    }

    public AlertDialogBuilder setMessage(String msg) {
        hasMsg = true;
        // Only an empty string gets the default contents text; null is passed straight to setText.
        if ("".equals(msg)) {
            txtMsg.setText(R.string.str_contents);
        } else {
            txtMsg.setText(msg);
        }
        return this;
    }

    public AlertDialogBuilder setMessageResId(int strId) {
        hasMsg = true;
        // Uses the same fallback rule as setTitle, with the caption string as the default text.
        if (strId <= 0) {
            txtMsg.setText(R.string.str_caption);
        } else {
            txtMsg.setText(strId);
        }
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int strId, final View.OnClickListener
            listener) {
        hasPos = true;
        if (strId <= 0) {
            btnPos.setText(R.string.str_ok);
        } else {
            btnPos.setText(strId);
        }
        // The caller's listener runs before dismiss() and must be non-null; otherwise the click
        // throws before the dialog closes.
        btnPos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int strId, final View.OnClickListener
            listener) {
        hasNeg = true;
        if (strId <= 0) {
            btnNeg.setText(R.string.str_cancel);
        } else {
            btnNeg.setText(strId);
        }
        btnNeg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        return this;
    }

    /**
     * Only stores the values; the timer starts in show(). A null listener means the timeout simply
     * dismisses.
     */
    public AlertDialogBuilder setTimeout(int seconds, View.OnClickListener listener) {
        timeoutSeconds = seconds;
        timeoutListener = listener;
        return this;
    }

    /**
     * Calls into dialog, so it needs build() first. One flag controls both back-key cancel and
     * cancel on an outside touch.
     */
    public AlertDialogBuilder setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void show() {
        applyButtonState();
        if (timeoutSeconds > 0) {
            // The timeout is queued before dialog.show(), so it can still fire and call dismiss()
            // even if showing fails.
            timeoutHandler.sendEmptyMessageDelayed(0, timeoutSeconds * 1000);
        }
        // Exceptions from dialog.show() are logged and swallowed rather than passed to the caller.
        try {
            dialog.show();
        } catch (Exception e) {
            LogUtil.logWarnThrowable("BrataNex.AlertDlg", "", e);
        }

    }

    public void dismiss() {
        try {
            // Clearing the listener first means a timeout message that is still handled afterwards
            // won't call it again.
            timeoutListener = null;
            // Message removal is skipped when no timeout was set. A dialog that was never built
            // throws on the null field here, and that exception is logged too.
            if (timeoutSeconds > 0) {
                timeoutHandler.removeMessages(0);
            }
            dialog.dismiss();
        } catch (Exception e) {
            LogUtil.logWarnThrowable("BrataNex.AlertDlg", "", e);
        }
    }
}
