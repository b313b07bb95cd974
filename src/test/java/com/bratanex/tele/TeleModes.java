package com.bratanex.tele;

import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.tele.pstn.PstnConfig;

import org.robolectric.util.ReflectionHelpers;

/** The app finds its mode (device or phone) once per process; tests that switch it make it look again. */
public final class TeleModes {
    private TeleModes() {
    }

    public static void forget() {
        ReflectionHelpers.setStaticField(TeleConfig.class, "teleState", -1);
        ReflectionHelpers.setStaticField(PstnConfig.class, "deviceType", -1);
    }
}
