/*
 * Builds an action-sheet dialog of ten spam categories for one phone number; a tap records the
 * choice in DialerDatabase caches, reports digit categories through PhoneSpamLookup and broadcasts
 * the result. The constructor loads the labels and their ASCII-escaped forms into static arrays,
 * and build() inflates and wires the views, so setTitle and show need build() first. setNumber
 * must come before a tap, since the click handler reads number.
 */
package com.bratanex.dialer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.PhoneSpamLookup;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

class SpamMarkDialog {

    private Context context;
    private Dialog dialog;
    private Display display;
    private TextView titleView, cancelView;
    private ImageView closeIcon;
    private TextView[] spamViews;

    private String number, markNumberLabel;

    /**
     * Static, so each new dialog reloads them for every instance; normalizedSpamLabels[i] is
     * toAsciiText of spamLabels[i].
     */
    private static String[] spamLabels, normalizedSpamLabels;

    SpamMarkDialog(Context ctx) {
        context = ctx;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        markNumberLabel = context.getResources().getString(R.string.str_mark_number);
        spamLabels = context.getResources().getStringArray(R.array.strs_spams);

        normalizedSpamLabels = new String[spamLabels.length];
        for (int i = 0; i < normalizedSpamLabels.length; i++) {
            normalizedSpamLabels[i] = toAsciiText(spamLabels[i]);
        }
    }

    // Keeps ASCII, folds full-width forms to ASCII and escapes everything else as \\uXXXX
    private static String toAsciiText(String ucs) {
        char[] ch = ucs.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ucs.length(); i++) {
            Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch[i]);
            if (ub == Character.UnicodeBlock.BASIC_LATIN) {
                builder.append(ch[i]);
            }
            else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                // Example: full-width A, U+FF21, minus 65248 gives U+0041.
                builder.append((char) (ch[i] - 65248));
            }
            else {
                String code = "\\u" + Integer.toHexString(ch[i]);
                builder.append(code.toLowerCase());
            }
        }
        return builder.toString();
    }

    public SpamMarkDialog build() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_mark_spam, null);

        view.setMinimumWidth(display.getWidth());

        int actionWidth = context.getResources().getDimensionPixelSize(R.dimen.call_action_width);
        int actionHeight = context.getResources().getDimensionPixelSize(R.dimen.call_action_height);

        titleView = (TextView) view.findViewById(R.id.tvTitle);
        cancelView = (TextView) view.findViewById(R.id.tvCancel);

        spamViews = new TextView[10];
        // Index i in ids and iconIds pairs that view and icon with label i, so both must follow
        // the label array's order, which needs at least ten entries.
        int[] ids = new int[]{R.id.tvSpam2, R.id.tvSpam3, R.id.tvSpam9, R.id.tvSpam5, R.id.tvSpam4, R.id.tvSpam7, R.id.tvSpam6, R.id.tvSpam8, R.id.tvSpamB, R.id.tvSpamC};
        int[] iconIds = new int[]{R.drawable.ic_zpdh, R.drawable.ic_srdh, R.drawable.ic_fpdk, R.drawable.ic_fczj, R.drawable.ic_ggtx, R.drawable.ic_bxlc, R.drawable.ic_kdwm, R.drawable.ic_qykf, R.drawable.ic_hmdb, R.drawable.ic_bmdb};
        for (int i = 0; i < 10; i++) {
            spamViews[i] = (TextView) view.findViewById(ids[i]);
            // The label's first character selects the branch in the click handler and is hidden;
            // the tag carries the label index.
            spamViews[i].setText(spamLabels[i].substring(1));
            spamViews[i].setTag(i);
            spamViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    String spam = normalizedSpamLabels[(Integer)v.getTag()];
                    LogUtil.logError(LOG_TAG, "markSpam: " + spam);

                    char sp = spam.charAt(0);

                    DialerDatabase dd = new DialerDatabase(context);
                    dd.open();

                    // An existing type-4 entry gives up the text after its first "//": "x//abc"
                    // gives indexOf 1, n 3, bk "abc". With no "//" n is 1, and with "//" at index
                    // 0 n is 2, so bk stays null and the message ends in "//null". That entry is
                    // then deleted.
                    Cursor cr = dd.queryCacheById(4, number);
                    String bk = null;
                    if (cr != null) {
                        String info = cr.getString(4);
                        cr.close();
                        int n = info.indexOf("//") + 2;
                        if (n > 2) bk = info.substring(n);
                        dd.deleteCache(4, number);
                    }
                    // Example: normalized label "2abc" with bk null gives
                    // "[SPAMCALL:2/1]abc//null".
                    String str = "[SPAMCALL:" + sp + "/1]" + spam.substring(1) + "//" + bk;

                    LogUtil.logDebug(LOG_TAG, "MarkSpam: sp=" + sp + ", spam=" + spam);

                    // 'B' and 'C' both clear the type-9 and type-5 entries, then store the message
                    // under 5 or 9; any other code replaces the type-2 entry and is reported.
                    if (sp == 'B') {
                        dd.deleteCache(9, number);
                        dd.deleteCache(5, number);
                        dd.addCache(5, number, str, null);
                    }
                    else if (sp == 'C') {
                        dd.deleteCache(9, number);
                        dd.deleteCache(5, number);
                        dd.addCache(9, number, str, null);
                    }
                    else {
                        dd.deleteCache(2, number);
                        dd.addCache(2, number, str, null);

                        // parseInt of the first character means every label not starting with B or
                        // C must start with a digit, or this throws NumberFormatException.
                        int t = Integer.parseInt(spam.substring(0, 1));
                        PhoneSpamLookup.reportSpam(number, t, spam.substring(1), "");
                    }
                    dd.close();

                    // The broadcast carries act SPAM, the number and the same message stored in
                    // the cache.
                    Bundle ext = new Bundle();
                    Intent sendSpam = new Intent("bratanex.dialer.ACTION");
                    ext.putString("act", "SPAM");
                    ext.putString("tel", number);
                    ext.putString("msg", str);
                    sendSpam.putExtras(ext);

                    SysUtil.sendDialerBroadcast(context, sendSpam);
                }
            });

            Drawable drawable = context.getResources().getDrawable(iconIds[i]);
            drawable.setBounds(0, 0, actionWidth, actionHeight);
            spamViews[i].setCompoundDrawables(null, drawable, null, null);
        }
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        closeIcon = (ImageView) view.findViewById(R.id.iv_cancel);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);

        LinearLayout llLayout = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        // The panel is 96 percent of the display width: 1080 pixels gives 1036.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (display.getWidth() * 0.96), FrameLayout.LayoutParams.WRAP_CONTENT);
        llLayout.setLayoutParams(params);

        return this;
    }

    private static final String LOG_TAG = "Acme.SpamDialog";

    /**
     * titleView exists only after build(); the title is the mark-number string, a space, then the
     * given text.
     */
    public SpamMarkDialog setTitle(String title) {
        titleView.setText(markNumberLabel + " " + title);
        return this;
    }

    public SpamMarkDialog setNumber(String tel) {
        number = tel;
        return this;
    }

    public void show() {
        dialog.show();
    }

}
