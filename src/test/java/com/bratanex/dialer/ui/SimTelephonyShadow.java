package com.bratanex.dialer.ui;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The SIM telephony of the phones the app was written for, where TelephonyManager's hidden
 * answerRingingCall and endCall act on the ringing call (on Android 15 both do nothing).
 */
@Implements(TelephonyManager.class)
public class SimTelephonyShadow extends ShadowTelephonyManager {
    @Implementation
    protected void answerRingingCall() {
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    }

    @Implementation
    protected boolean endCall() {
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        return true;
    }
}
