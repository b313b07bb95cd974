/*
 * Callbacks an application implements to receive SIP events. Sip forwards each native event
 * one-to-one to the method of the same name, always passing itself first so that a single listener
 * can serve several Sip instances. All methods are abstract, so an implementation has to handle
 * every event, even just by ignoring it.
 */
package com.bratanex.sip;

public abstract class SipListener {
    public abstract void onRegistrationSuccess(Sip sip);

    public abstract void onRegistrationFailure(Sip sip, int statusCode, String statusText);

    public abstract void onCalling(Sip sip, String callId);

    public abstract void onRinging(Sip sip, String callId, Media remoteMedia);

    public abstract void onRingingBack(Sip sip, String callId);

    public abstract void onCallChanged(Sip sip, String callId, Media remoteMedia);

    public abstract void onCallEstablished(Sip sip, String callId, Media remoteMedia);

    public abstract void onCallEnded(Sip sip, String callId);

    public abstract void onReplacing(Sip sip, String newCallId, String oldCallId, Media remoteMedia);

    public abstract void onChangeCallRequesting(Sip sip, String callId, Media remoteMedia);

    public abstract void onCallError(Sip sip, String callId, int statusCode, String statusText);

    public abstract void onChangeCallError(Sip sip, String callId, int statusCode, String statusText);

    public abstract void onDTMFReceived(Sip sip, String callId, char tone, int duration);

    public abstract void onDTMFSendSuccess(Sip sip, String callId);

    public abstract void onDTMFSendFailure(Sip sip, String callId, int statusCode, String statusText);

    public abstract void onInstantMessageReceived(Sip sip, String from, String textMsg);

    public abstract void onInstantMessageSendSuccess(Sip sip, String to);

    public abstract void onInstantMessageSendFailure(Sip sip, String to, int statusCode, String statusText);

    /**
     * Sip passes the sender of the notification as the second argument, here named notify.
     */
    public abstract void onSubscriptionState(Sip sip, String notify, String state, String body);

    public abstract void onReferAccepted(Sip sip, String callId);

    public abstract void onReferError(Sip sip, String callId, int statusCode, String statusText);

    /**
     * The returned Media is handed straight back to native code by Sip.onReferTo.
     */
    public abstract Media onReferTo(Sip sip, String callId, String destUri);
}
