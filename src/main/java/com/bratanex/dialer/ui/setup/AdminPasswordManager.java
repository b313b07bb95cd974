/*
 * Gates admin-only screens behind a password stored as an MD5 hash in the dialer database cache
 * row with id 0 and key "admin". checkPassword reads that row and does one of three things: it
 * answers the ResultCallback at once, opens a popup to set a first password, or opens one to
 * verify the stored hash. The change and remove flows rewrite the same row. Each popup is held in
 * one shared field, so dismissPopup closes only the most recent one. The last accepted hash is
 * kept in memory so that later checks can skip the prompt until clearCachedPasswd runs.
 */
package com.bratanex.dialer.ui.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.extra.WindowDimmer;
import com.bratanex.util.LogUtil;
import com.bratanex.util.ResultCallback;

public class AdminPasswordManager {

    /**
     * Parent passed to showAtLocation for every popup, which centers the popup in that view's
     * window.
     */
    private View anchorView;
    // -1 while a dialog is open, 0 when cancelled, 1 when accepted
    private int verifyResult;
    /**
     * MD5 hash of the last password set or verified, or the value given to the constructor;
     * checkPassword lets the caller in without a prompt when the stored hash equals it.
     */
    private String adminPasswd;
    private PopupWindow popupWindow;
    private View popupView;

    public AdminPasswordManager (View view, String passwd) {
        anchorView = view;
        adminPasswd = passwd;
    }

    /**
     * When TeleConfig.isTeleAvailable() is true the gate is skipped. Otherwise column 4 of the
     * admin row is read as the stored value. Example: after an earlier successful verify, the
     * stored hash equals adminPasswd, so onResult("ok") fires with no dialog. Results come either
     * synchronously or later from a popup's buttons or dismiss listener.
     */
    public void checkPassword(final Activity activity, final ResultCallback callback) {
        if (!TeleConfig.isTeleAvailable()) {
            callback.onResult("ok");
            return;
        }
        String passwd = null;
        DialerDatabase db = new DialerDatabase(activity.getApplicationContext());
        db.open();
        Cursor cursor = db.queryCacheById(0, "admin");
        if (cursor != null) {
            passwd = cursor.getString(4);
            cursor.close();
        }
        db.close();

        // "<NOT_USE_ADMIN_PASSWD>" marks an admin password that was removed on purpose
        if (passwd == null) {
            // No stored value: the user creates a password, or leaves both fields empty to store
            // the marker instead.
            showSetPasswdDialog(activity, callback);
        } else if ("<NOT_USE_ADMIN_PASSWD>".equals(passwd) || (adminPasswd != null && adminPasswd.equals(passwd))) {
            callback.onResult("ok");
        } else {
            // A stored hash that differs from the cached one, or with nothing cached, must be
            // typed in.
            showVerifyPasswdDialog(activity, passwd, callback);
        }
    }

    /**
     * Stores the marker in place of a password. update picks updateCache for an existing admin row
     * (change flow) or addCache for a new one (set flow); Cancel leaves the calling popup open.
     */
    public void showRemovePasswdConfirm(final Activity activity, final boolean update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(R.string.str_warn_remove_admin_passwd);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing the calling popup fires its dismiss listener. In the set flow
                // verifyResult is still -1, so the pending checkPassword callback gets
                // onError("esc") even though the marker is then saved; the next checkPassword
                // passes on the marker.
                dismissPopup();
                boolean success = false;
                DialerDatabase db = new DialerDatabase(activity.getApplicationContext());
                db.open();
                if (update) {
                    success = db.updateCache(0, "admin", "<NOT_USE_ADMIN_PASSWD>", null);
                } else if (db.addCache(0, "admin", "<NOT_USE_ADMIN_PASSWD>", null) > 0) {
                    success = true;
                }
                db.close();
                if (success) {
                    Toast.makeText(activity, R.string.str_admin_passwd_removed, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Replaces or removes the password; passwd is the stored hash or the marker, which the
     * old-password field must match. The old-password row is made visible only in this dialog, and
     * no callback is involved.
     */
    public void showChangePasswdDialog(final Activity activity, final String passwd) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.pop_dialog_new_passwd, null);
        // Integer math: a 1080-pixel-wide screen gives 1080 * 96 / 100 = 1036.
        int widthPixels = activity.getResources().getDisplayMetrics().widthPixels * 96 / 100;
        popupWindow = new PopupWindow(layout, widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dismiss listener restores full opacity, so every way of closing the popup undoes the
        // dimming.
        WindowDimmer.setBackgroundAlpha(activity, 0.6f);
        popupView = layout.findViewById(R.id.llPop);
        final EditText edit0 = popupView.findViewById(R.id.etEdit0);
        final EditText edit = popupView.findViewById(R.id.etEdit);
        final EditText edit2 = popupView.findViewById(R.id.etEdit2);
        TextView tvTitle = popupView.findViewById(R.id.tvTitle);
        TextView tvLabel = popupView.findViewById(R.id.tvLabel);
        TextView tvTips = popupView.findViewById(R.id.tvTips);
        tvTitle.setText(R.string.str_change_admin_passwd);
        tvLabel.setText(R.string.str_new_passwd);
        tvTips.setText(R.string.str_tips_passwd);
        popupView.findViewById(R.id.llOlder).setVisibility(View.VISIBLE);

        popupView.findViewById(R.id.btn_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str0 = edit0.getText().toString();
                String str = edit.getText().toString();
                String str2 = edit2.getText().toString();

                LogUtil.setKeyboardVisible(activity, edit0, false);
                LogUtil.setKeyboardVisible(activity, edit, false);
                LogUtil.setKeyboardVisible(activity, edit2, false);

                // Checks run in order, and any failure keeps the popup open. First the old
                // password is checked, skipped when the stored value is the marker. Then both new
                // fields empty means remove, then a minimum length of 4, then the two entries must
                // match. Example: correct old password and new "abc" fails on length 3 with the
                // tip toast.
                if (!LogUtil.md5(str0).equals(passwd) && !"<NOT_USE_ADMIN_PASSWD>".equals(passwd)) {
                    Toast.makeText(activity, R.string.str_err_passwd, Toast.LENGTH_SHORT).show();
                    return;
                } else if (str.length() < 1 && str2.length() < 1) {
                    showRemovePasswdConfirm(activity, true);
                    return;
                } else if (str.length() < 4) {
                    Toast.makeText(activity, R.string.str_tips_passwd, Toast.LENGTH_LONG).show();
                    return;
                } else if (!str.equals(str2)) {
                    Toast.makeText(activity, R.string.str_err_passwd_verify, Toast.LENGTH_LONG).show();
                    return;
                }

                // The popup closes before the write, so a failed updateCache keeps the old hash
                // and shows nothing.
                dismissPopup();
                String newPasswd = LogUtil.md5(str);
                DialerDatabase db = new DialerDatabase(activity.getApplicationContext());
                db.open();
                boolean success = db.updateCache(0, "admin", newPasswd, null);
                db.close();

                if (success) {
                    Toast.makeText(activity, R.string.str_tips_set_passwd_success, Toast.LENGTH_LONG).show();
                    adminPasswd = newPasswd;
                }
            }
        });

        popupView.findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.setKeyboardVisible(activity, edit, false);
                dismissPopup();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.setBackgroundAlpha(activity, 1.0f);
            }
        });

        // Unlike the set and verify popups, an outside tap closes this one.
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    /**
     * First-time setup when no admin row exists; callback may be null. It gets onResult("ok")
     * after a saved password and onError("esc") on Cancel. It also gets onError("esc") from the
     * dismiss listener when the popup closes any other way: back key, confirmed removal, or a
     * failed insert.
     */
    public void showSetPasswdDialog(final Activity activity, final ResultCallback callback) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.pop_dialog_new_passwd, null);
        int widthPixels = activity.getResources().getDisplayMetrics().widthPixels * 96 / 100;
        popupWindow = new PopupWindow(layout, widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
        WindowDimmer.setBackgroundAlpha(activity, 0.6f);
        popupView = layout.findViewById(R.id.llPop);
        final EditText edit = popupView.findViewById(R.id.etEdit);
        final EditText edit2 = popupView.findViewById(R.id.etEdit2);
        TextView tvTitle = popupView.findViewById(R.id.tvTitle);
        TextView tvLabel = popupView.findViewById(R.id.tvLabel);
        TextView tvTips = popupView.findViewById(R.id.tvTips);
        tvTitle.setText(R.string.str_set_admin_passwd);
        tvLabel.setText(R.string.str_new_passwd);
        tvTips.setText(R.string.str_tips_passwd);

        popupView.findViewById(R.id.btn_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPasswd = edit.getText().toString();
                String newPasswd2 = edit2.getText().toString();
                LogUtil.setKeyboardVisible(activity, edit, false);
                LogUtil.setKeyboardVisible(activity, edit2, false);

                // Both fields empty means no password is wanted; the confirm dialog inserts the
                // marker, since no row exists yet.
                if (newPasswd.length() < 1 && newPasswd2.length() < 1) {
                    showRemovePasswdConfirm(activity, false);
                    return;
                } else if (newPasswd.length() < 4) {
                    Toast.makeText(activity, R.string.str_tips_passwd, Toast.LENGTH_LONG).show();
                    return;
                } else if (!newPasswd.equals(newPasswd2)) {
                    Toast.makeText(activity, R.string.str_err_passwd_verify, Toast.LENGTH_LONG).show();
                    return;
                }

                String passwd = LogUtil.md5(newPasswd);
                DialerDatabase db = new DialerDatabase(activity.getApplicationContext());
                db.open();
                long id = db.addCache(0, "admin", passwd, null);
                db.close();

                // An insert id above 0 means the row was written. On failure verifyResult stays
                // -1, so the dismissPopup below makes the listener report onError("esc").
                if (id > 0) {
                    Toast.makeText(activity, R.string.str_tips_set_passwd_success, Toast.LENGTH_LONG).show();
                    adminPasswd = passwd;
                    verifyResult = 1;
                }
                dismissPopup();
                if (id > 0 && callback != null) callback.onResult("ok");
            }
        });

        popupView.findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.setKeyboardVisible(activity, edit, false);
                // Set before dismissPopup so the dismiss listener sees 0 and does not send a
                // second onError.
                verifyResult = 0;
                dismissPopup();
                if (callback != null) callback.onError("esc");
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.setBackgroundAlpha(activity, 1.0f);
                if (verifyResult < 0 && callback != null) {
                    callback.onError("esc");
                }
            }
        });

        // Marked pending just before showing; each button overwrites it before closing, so -1 at
        // dismiss time means the popup was closed some other way.
        verifyResult = -1;
        popupWindow.setTouchable(true);
        // Outside taps are ignored, but the popup is focusable, so the back key can still close it
        // and that is reported through the dismiss listener.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    /**
     * Asks for the existing password; passwd is the stored hash. callback is used without a null
     * check, so it must be non-null. A wrong entry shows a toast and keeps the popup open for
     * another try.
     */
    public void showVerifyPasswdDialog(final Activity activity, final String passwd, final ResultCallback callback) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.pop_dialog_password, null);
        int widthPixels = activity.getResources().getDisplayMetrics().widthPixels * 96 / 100;
        popupWindow = new PopupWindow(layout, widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
        WindowDimmer.setBackgroundAlpha(activity, 0.6f);
        popupView = layout.findViewById(R.id.llPop);
        final EditText edit = popupView.findViewById(R.id.etEdit);
        TextView tvTitle = popupView.findViewById(R.id.tvTitle);
        TextView tvLabel = popupView.findViewById(R.id.tvLabel);
        TextView tvTips = popupView.findViewById(R.id.tvTips);
        tvTitle.setText(R.string.str_get_admin_passwd);
        tvLabel.setText(R.string.str_admin_passwd);
        tvTips.setText(R.string.str_tips_passwd);

        popupView.findViewById(R.id.btn_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwd2 = edit.getText().toString();
                LogUtil.setKeyboardVisible(activity, edit, false);

                // Hashing the entry the same way as at set time makes the hash comparison a
                // password comparison.
                passwd2 = LogUtil.md5(passwd2);
                if (passwd2.equals(passwd)) {
                    adminPasswd = passwd2;
                    verifyResult = 1;
                    dismissPopup();
                    callback.onResult("ok");
                } else {
                    Toast.makeText(activity, R.string.str_err_passwd, Toast.LENGTH_SHORT).show();
                }
            }
        });

        popupView.findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.setKeyboardVisible(activity, edit, false);
                verifyResult = 0;
                dismissPopup();
                callback.onError("esc");
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.setBackgroundAlpha(activity, 1.0f);
                if (verifyResult < 0) {
                    callback.onError("esc");
                }
            }
        });

        verifyResult = -1;
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    /**
     * Returns true only when a popup was showing and is now closed, which also runs its dismiss
     * listener; clearing the field makes a repeat call return false.
     */
    public boolean dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
            return true;
        }
        return false;
    }

    /**
     * After this, the next checkPassword prompts again whenever a hash is stored.
     */
    public void clearCachedPasswd() {
        adminPasswd = null;
    }

    public String getAdminPasswd() {
        return adminPasswd;
    }


}
