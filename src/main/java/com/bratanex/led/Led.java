/*
 * Keeps a static flag so the native "led" library is loaded at most once per process; init must
 * run before the native open and update calls, which need that library.
 */
package com.bratanex.led;

import android.content.Context;

import com.library.loader.LibraryLoader;

public class Led {
    private static boolean inited;

    /**
     * 初始化
     */
    public static void init(Context context) {
        if (!inited) {
            // The flag is set before loading, so a load that throws is not tried again by a later
            // init.
            inited = true;
            LibraryLoader.loadLibrary(context, "led");
        }
    }

    /**
     * 打开设备
     */
    public static native int open();

    /**
     * 刷新LED
     */
    public static native int update(int redSwitch, int greenSwitch, int blueSwitch);
}
