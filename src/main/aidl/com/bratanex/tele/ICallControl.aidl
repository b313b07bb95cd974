// The call-control interface of TeleService: CallControlBinder implements it (ICallControl.Stub);
// clients such as DialHelper bind com.bratanex.tele.TeleService and call it through ICallControl.Stub.asInterface.
// The method names do not tell what each does; CallControlBinder's bodies do.
package com.bratanex.tele;

import android.os.Bundle;

interface ICallControl {
    boolean isRunning();
    boolean isLocked();
    int getPort();
    int getNetworkType();
    boolean isSecure();
    void dial(String file);
    boolean acceptNumber(String str);
    int getVolume();
    String getVersion();
    String lookupCarrier(String str);
    int getPriority(String number);
    boolean isRoaming();
    int getMode();
    boolean isAvailable();
    boolean isEnabled();
    void endCall(String number);
    boolean isConnected();
    boolean isWaiting();
    int getSignalStrength();
    boolean setMuted(boolean flag);
    boolean isEmergency();
    boolean isBusy();
    int getState();
    boolean isRegistered();
    void startService();
    Bundle getExtras();
    int getErrorCode();
    void startRecording();
    void clearLog();
    boolean blockNumber(String flag);
    int getRetryCount();
    boolean setSpeakerOn(boolean flag);
    String lookupName(String name);
    int getRank(String code);
    void stopRecording();
    boolean isRinging();
    void reset();
    void release();
    int getCallState();
    boolean sendSms(String flag, String name);
    int getDuration(String number);
    void stopService();
}
