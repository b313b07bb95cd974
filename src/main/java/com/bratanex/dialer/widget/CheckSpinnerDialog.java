/*
 * Shows a picker dialog that lists string options with check icons. One option is marked as
 * current, others are greyed out as already taken, and an optional extra entry can be appended
 * last. The constructor copies the inputs and resolves colors. build() inflates one row per entry,
 * wires row clicks to the listener from setOnItemClickListener and creates the dialog; show() then
 * displays it. Row handlers read itemListener only when clicked, so the listener can be set before
 * or after build(). Any enabled row click and both cancel controls close the dialog.
 */
package com.bratanex.dialer.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CheckSpinnerDialog {
    private String title;
    private Dialog dialog;
    private Display display;
    private Context context;
    /**
     * Index 0 is the current choice, which gets a checked icon; entries from index 1 on are shown
     * checked but disabled.
     */
    private String[] selectedItems;
    private List<String> items;
    private ImageView cancelIcon;
    private View.OnClickListener itemListener;
    private String extraItem;
    private int dividerColor;
    private int accentColor = 0;

    /**
     * A non-null neededLastItem is appended after itemArray and handled as a special last row. The
     * accent color is loaded only in that case, so accentColor stays 0 otherwise.
     */
    public CheckSpinnerDialog(Context context, String title, String[] selectedItems, String[]
            itemArray, String neededLastItem) {
        this.context = context;
        this.title = title;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        // Copies element by element, so later writes to the caller's array don't change which rows
        // are checked or disabled.
        this.selectedItems = new String[selectedItems.length];
        for (int i = 0; i < selectedItems.length; i++) {
            this.selectedItems[i] = selectedItems[i];
        }
        items = new ArrayList<>();
        for (String item : itemArray) {
            items.add(item);
        }
        extraItem = neededLastItem;
        if (extraItem != null) {
            items.add(neededLastItem);
        }
        dividerColor = context.getResources().getColor(R.color.colorHintDivider);
        if (extraItem != null) {
            accentColor = context.getResources().getColor(R.color.colorPrimary);
        }
    }

    public CheckSpinnerDialog build() {
        final View rootView = LayoutInflater.from(context).inflate(R.layout
                .dialog_check_spinner, null);
        rootView.setMinimumWidth(display.getWidth());

        TextView txtTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        View tvSpliter = rootView.findViewById(R.id.tvSpr1);
        // A null or empty title hides both the title and the divider under it.
        if (title == null || title.length() < 1) {
            tvSpliter.setVisibility(View.GONE);
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
        }
        final LinearLayout llRoot = (LinearLayout) rootView.findViewById(R.id.llRoot);
        // Rows start at index 1, so items.get(0) never gets a row. For example, itemArray
        // {"A","B","C"} plus an extra item yields rows B, C and the extra item.
        for (int i = 1; i < items.size(); i++) {
            boolean disabledItem = false;
            // An item matching any selectedItems entry from index 1 on is disabled: grey text, a
            // disabled check icon and no click handler.
            for (int k = 1; k < selectedItems.length; k++) {
                if (items.get(i).equals(selectedItems[k])) {
                    disabledItem = true;
                    break;
                }
            }
            View view = LayoutInflater.from(context).inflate(R.layout.item_group_list, null);
            llRoot.addView(view);
            TextView itemTitle = (TextView) view.findViewById(R.id.tvTitle);
            itemTitle.setText(items.get(i));
            ImageView icon = (ImageView) view.findViewById(R.id.ivChkb);
            if (disabledItem) {
                icon.setImageResource(R.drawable.check_on_disabled);
                itemTitle.setTextColor(dividerColor);
            } else {
                // selectedItems needs at least one entry, or this index throws.
                if (items.get(i).equals(selectedItems[0])) {
                    icon.setImageResource(R.drawable.check_on);
                } else {
                    icon.setImageResource(R.drawable.check_off);
                }
                // The tag holds the item text, so a listener can read which option was chosen from
                // the view it receives.
                view.setTag(items.get(i));
                final int position = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the last row is the extra item, it reports a null view instead of
                        // the row, which lets the listener tell that action apart from an ordinary
                        // choice.
                        if (position == items.size() - 1 && extraItem != null) {
                            if (itemListener != null) {
                                itemListener.onClick(null);
                            }
                        } else {
                            if (itemListener != null) {
                                itemListener.onClick(view);
                            }
                        }
                        dialog.dismiss();
                    }
                });
            }
            // The last row hides its divider. If it is the extra item, its check icon is also
            // hidden, and its text takes the accent color when one was loaded.
            if (i == items.size() - 1) {
                if (extraItem != null) {
                    icon.setVisibility(View.GONE);
                }
                view.findViewById(R.id.ivSpr).setVisibility(View.GONE);
                if (accentColor != 0) {
                    itemTitle.setTextColor(accentColor);
                }
            }

        }

        View tvCancel = rootView.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cancelIcon = (ImageView) rootView.findViewById(R.id.iv_cancel);
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // With five or more rows, the list's parent gets a fixed height from LogUtil.dipToPx for
        // 396, so more rows scroll instead of growing the dialog.
        if (llRoot.getChildCount() >= 5) {
            View listScroll = (View) llRoot.getParent();
            ViewGroup.LayoutParams listParams = listScroll.getLayoutParams();
            listParams.height = LogUtil.dipToPx(context, 396f);
            listScroll.setLayoutParams(listParams);
        }
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(rootView);
        LinearLayout lLayout_bg = (LinearLayout) rootView.findViewById(R.id.lLayout_bg);
        // The background is 96% of the display width; 1080 px gives 1036.8, truncated to 1036.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams((int) (display.getWidth() * 0.96),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lLayout_bg.setLayoutParams(frameParams);
        return this;
    }

    public CheckSpinnerDialog setOnItemClickListener(View.OnClickListener listener) {
        itemListener = listener;
        return this;
    }

    /**
     * Needs build() to have run first, or dialog is still null.
     */
    public void show() {
        dialog.show();
    }
}
