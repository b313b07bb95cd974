package com.bratanex.dialer.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of actions shown at the bottom of the screen, with a cancel row under it. Rows are
 * added with addItem / addAction / addSheetItem / addOption (the same thing); a chosen row
 * closes the sheet and calls its listener with the row's number, counted from 1.
 */
public class ActionSheet {

    public enum ActionColor {
        Blue(0xFF037BFF), Red(0xFFFD4A2E);

        private final int argb;

        ActionColor(int argb) {
            this.argb = argb;
        }
    }

    // Each caller overrides the one callback it uses; all receive the row number (from 1).
    public static abstract class ActionListener {
        public void onClick(int which) { }
        public void onItemClick(int which) { }
        public void onAction(int which) { }
        public void onSelect(int which) { }
    }

    private static class Item {
        final String text;
        final ActionColor color;
        final ActionListener listener;

        Item(String text, ActionColor color, ActionListener listener) {
            this.text = text;
            this.color = color;
            this.listener = listener;
        }
    }

    private final Context context;
    private final List<Item> items = new ArrayList<Item>();
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    private boolean titleVisible = false;
    private View.OnClickListener cancelListener;
    private Dialog dialog;

    public ActionSheet(Context context) {
        this.context = context;
    }

    public ActionSheet builder() {
        return this;
    }

    public ActionSheet create() {
        return this;
    }

    public ActionSheet init() {
        return this;
    }

    public ActionSheet setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ActionSheet setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }

    public ActionSheet setTitleVisible(boolean visible) {
        this.titleVisible = visible;
        return this;
    }

    // called when the sheet is closed without a choice
    public ActionSheet setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public ActionSheet addItem(String text, ActionColor color, ActionListener listener) {
        items.add(new Item(text, color, listener));
        return this;
    }

    public ActionSheet addAction(String text, ActionColor color, ActionListener listener) {
        return addItem(text, color, listener);
    }

    public ActionSheet addSheetItem(String text, ActionColor color, ActionListener listener) {
        return addItem(text, color, listener);
    }

    public ActionSheet addOption(String text, ActionColor color, ActionListener listener) {
        return addItem(text, color, listener);
    }

    public void show() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = LogUtil.dipToPx(context, 8);
        int rowHeight = LogUtil.dipToPx(context, 48);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        root.addView(list);

        if (titleVisible) {
            TextView title = newRow(context.getString(R.string.action_sheet_title), Color.GRAY, rowHeight);
            list.addView(title);
        }
        for (int i = 0; i < items.size(); i++) {
            final Item item = items.get(i);
            final int which = i + 1;
            TextView row = newRow(item.text, item.color == null ? ActionColor.Blue.argb : item.color.argb, rowHeight);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (item.listener != null) {
                        item.listener.onClick(which);
                        item.listener.onItemClick(which);
                        item.listener.onAction(which);
                        item.listener.onSelect(which);
                    }
                }
            });
            list.addView(row);
        }

        final TextView cancel = newRow(context.getString(android.R.string.cancel), ActionColor.Blue.argb, rowHeight);
        cancel.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        lp.topMargin = pad;
        root.addView(cancel, lp);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (cancelListener != null)
                    cancelListener.onClick(cancel);
            }
        });

        dialog.setContentView(root);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private TextView newRow(String text, int color, int height) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(17);
        row.setGravity(Gravity.CENTER);
        row.setMinHeight(height);
        return row;
    }
}
