package com.bratanex.extra;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

// Sets the alpha of an activity's window, used to dim it behind a pop-up (1.0 restores it).
public class WindowDimmer {

    public static void setBackgroundAlpha(Activity activity, float alpha) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.alpha = alpha;
        window.setAttributes(attributes);
    }

    public static void setDimAmount(Activity activity, float alpha) {
        setBackgroundAlpha(activity, alpha);
    }

    public static void dim(Activity activity, float alpha) {
        setBackgroundAlpha(activity, alpha);
    }
}
