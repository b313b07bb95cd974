/*
 * Implements the ICallControl Binder stub on top of a TeleSession. Many methods return fixed
 * values or do nothing. The others forward to the session or to CommandHandler, which parses
 * command strings with an optional line prefix and keyword expressions.
 */
package com.bratanex.tele;

import android.content.Context;
import android.os.Bundle;

import com.bratanex.dialer.tele.TeleConfig;

public class CallControlBinder extends ICallControl.Stub {
    private TeleSession controller;
    private Context context;

    public CallControlBinder(Context context, TeleSession controller) {
        this.context = context;
        this.controller = controller;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public int getNetworkType() {
        return 0;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public void dial(String file) {
        // CommandHandler strips an optional four-character line prefix, sends a remaining "VTS..."
        // string as a line message and dials anything else.
        CommandHandler.runCommand(this.controller, file);
    }

    @Override
    public boolean acceptNumber(String str) {
        return false;
    }

    @Override
    public int getVolume() {
        // Returns the session status code, the same value isRinging compares with 3.
        return this.controller.getStatus();
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String lookupCarrier(String str) {
        // Passes the string to the session's executeCommand and returns its reply.
        return this.controller.executeCommand(str);
    }

    @Override
    public int getPriority(String number) {
        return 0;
    }

    @Override
    public boolean isRoaming() {
        return false;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        return this.controller.isSupported();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void endCall(String number) {
        // The optional line prefix is split off as in dial, but the rest always goes to
        // dialWithLine.
        CommandHandler.sendCommand(this.controller, number);
    }

    @Override
    public boolean isConnected() {
        return this.controller.hasActiveCall();
    }

    @Override
    public boolean isWaiting() {
        return this.controller.isOnline();
    }

    @Override
    public int getSignalStrength() {
        return 0;
    }

    @Override
    public boolean setMuted(boolean flag) {
        // Passes the flag to the session's isMicEnabled and returns its result.
        return this.controller.isMicEnabled(flag);
    }

    @Override
    public boolean isEmergency() {
        return false;
    }

    @Override
    public boolean isBusy() {
        return this.controller.isRinging();
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public boolean isRegistered() {
        return false;
    }

    @Override
    public void startService() {
        this.controller.startRingtoneTimer(90);
    }

    @Override
    public Bundle getExtras() {
        return null;
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public void startRecording() {
    }

    @Override
    public void clearLog() {
    }

    @Override
    public boolean blockNumber(String flag) {
        // True only when the expression evaluates above zero; null, empty or unknown expressions
        // and the two contact actions give false.
        return CommandHandler.isConditionMet(this.context, this.controller, flag);
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public boolean setSpeakerOn(boolean flag) {
        return true;
    }

    @Override
    public String lookupName(String name) {
        // The literal "code" returns a TeleConfig verification code; every other name, null
        // included, goes to handleQuery.
        if (name != null && "code".equals(name)) {
            return TeleConfig.generateVerifyCode();
        }
        return this.controller.handleQuery(name);
    }

    @Override
    public int getRank(String code) {
        // Returns the session's line status for the given code.
        return this.controller.getLineStatus(code);
    }

    @Override
    public void stopRecording() {
    }

    @Override
    public boolean isRinging() {
        return this.controller.getStatus() == 3;
    }

    /**
     * Hangs up the active call (DialHelper.hangup).
     */
    @Override
    public void reset() {
        this.controller.endCall();
    }

    @Override
    public void release() {
    }

    @Override
    public int getCallState() {
        return 0;
    }

    @Override
    public boolean sendSms(String flag, String name) {
        return false;
    }

    @Override
    public int getDuration(String number) {
        return 0;
    }

    @Override
    public void stopService() {
        // Clears the session's pending hangup.
        this.controller.clearHangupPending();
    }
}
