package com.bratanex.dialer;

import android.os.Build;

public class DeviceProfile {
    /**
     * Fixed once at class load: a model starting with C18 gives 6, one starting with C17 or one
     * exact model name gives 4, and all others give 2.
     */
    public static final int deviceType =
            (Build.MODEL.startsWith("C18")) ? 6 : ((Build.MODEL.startsWith("C17")) || (Build.MODEL.equals("IR2CO Z1"))) ? 4 : 2;
}
