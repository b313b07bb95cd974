/*
 * Java side of a native SIP stack. The static init loads the "sip-api" library once, and the
 * native methods depend on it, so init runs before any instance is built. Each constructor asks
 * native create for a stack bound to a protocol, port and address, and throws if that fails.
 * Native code then drives the calls: requests go out through the public native methods, and events
 * come back through the private on* methods. Those methods forward each event to the SipListener,
 * passing this instance so that one listener can tell stacks apart. release frees the native side
 * through destroy.
 */
package com.bratanex.sip;

import android.content.Context;

import com.library.loader.LibraryLoader;

import java.util.List;

public class Sip {
    public static final String UDP = "UDP";
    public static final String TLS = "TLS";
    public static final String TCP = "TCP";

    public static final int DEFAULT_BINDPORT = 0;
    public static final String DEFAULT_PROTOCOL = UDP;
    /**
     * Set before loading, so later init calls return without loading the library again; nothing
     * resets it.
     */
    private static boolean sInit = false;

    public static void init(Context context) {
        if (!sInit) {
            sInit = true;
            LibraryLoader.loadLibrary(context, "sip-api");
        }
    }

    public native static int versionMajor();

    public native static int versionMinor();

    public native static int versionPatch();

    public native static int comparePeer(String peer1, String peer2);

    /**
     * Receives every event forwarded by the private on* methods; assigned only after native create
     * succeeds.
     */
    private SipListener mListener;

    public Sip(SipListener listener) throws Exception {
        // Each shorter constructor delegates to the six-argument one, filling in UDP, port 0, and
        // null address, certificate and key.
        this(listener, DEFAULT_PROTOCOL, DEFAULT_BINDPORT, null, null, null);
    }

    public Sip(SipListener listener, int bindPort) throws Exception {
        this(listener, DEFAULT_PROTOCOL, bindPort, null, null, null);
    }

    public Sip(SipListener listener, String protocol) throws Exception {
        this(listener, protocol, DEFAULT_BINDPORT, null, null, null);
    }

    public Sip(SipListener listener, String protocol, int bindPort) throws Exception {
        this(listener, protocol, bindPort, null, null, null);
    }

    public Sip(SipListener listener, String protocol, int bindPort, String bindAddr)
            throws Exception {
        this(listener, protocol, bindPort, bindAddr, null, null);
    }

    /**
     * Construct a Sip instance
     *
     * @param listener listener object, must not be null
     * @param protocol Protocol to be used for local to remote SIP messages
     * @param bindPort Port to be linked to
     * @param bindAddr Local address to be linked to
     * @param certFile Certificate file name
     * @param keyFile  Key file name
     * @throws Exception if the native sip instance can't be created
     */

    public Sip(SipListener listener, String protocol, int bindPort, String bindAddr,
               String certFile, String keyFile) throws Exception {
        // Checked before create, so a null listener never gets a native instance behind it.
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        // create returns 0 on success. Any other value throws, leaving mListener unset and no
        // usable instance.
        if (0 != create(protocol, bindPort, bindAddr, certFile, keyFile)) {
            throw new Exception("can't create the sip instance!");
        }
        mListener = listener;
    }

    public void release() {
        // Only calls destroy; the listener reference is kept.
        destroy();
    }

    private native int create(String protocol, int bindPort, String bindAddr,
                              String certFile, String keyFile);

    private native void destroy();

    // called from native code
    // DON'T DELETE ANY OF THESE METHODS!

    private void onRegistrationSuccess() {
        // Native code finds these methods by name and signature, so renaming one or changing its
        // parameters breaks the link even though no Java code calls it.
        mListener.onRegistrationSuccess(this);
    }

    private void onRegistrationFailure(int statusCode, String statusText) {
        mListener.onRegistrationFailure(this, statusCode, statusText);
    }

    private void onCalling(String callId) {
        mListener.onCalling(this, callId);
    }

    private void onRinging(String callId, Media media) {
        // The media native code reports here reaches the listener as remoteMedia.
        mListener.onRinging(this, callId, media);
    }

    private void onRingingBack(String callId) {
        mListener.onRingingBack(this, callId);
    }

    private void onCallChanged(String callId, Media remoteMedia) {
        mListener.onCallChanged(this, callId, remoteMedia);
    }

    private void onCallEstablished(String callId, Media remoteMedia) {
        mListener.onCallEstablished(this, callId, remoteMedia);
    }

    private void onCallEnded(String callId) {
        mListener.onCallEnded(this, callId);
    }

    private void onReplacing(String newCallId, String oldCallId, Media remoteMedia) {
        mListener.onReplacing(this, newCallId, oldCallId, remoteMedia);
    }

    private void onChangeCallRequesting(String callId, Media remoteMedia) {
        mListener.onChangeCallRequesting(this, callId, remoteMedia);
    }

    private void onCallError(String callId, int statusCode, String statusText) {
        mListener.onCallError(this, callId, statusCode, statusText);
    }

    private void onChangeCallError(String callId, int statusCode, String statusText) {
        mListener.onChangeCallError(this, callId, statusCode, statusText);
    }

    private void onDTMFReceived(String callId, char tone, int duration) {
        mListener.onDTMFReceived(this, callId, tone, duration);
    }

    private void onDTMFSendSuccess(String callId) {
        mListener.onDTMFSendSuccess(this, callId);
    }

    private void onDTMFSendFailure(String callId, int statusCode, String statusText) {
        mListener.onDTMFSendFailure(this, callId, statusCode, statusText);
    }

    private void onInstantMessageReceived(String from, String text) {
        mListener.onInstantMessageReceived(this, from, text);
    }

    private void onInstantMessageSendSuccess(String to) {
        mListener.onInstantMessageSendSuccess(this, to);
    }

    private void onInstantMessageSendFailure(String to, int statusCode, String statusText) {
        mListener.onInstantMessageSendFailure(this, to, statusCode, statusText);
    }

    private void onSubscriptionState(String from, String state, String body) {
        mListener.onSubscriptionState(this, from, state, body);
    }

    private void onReferAccepted(String callId) {
        mListener.onReferAccepted(this, callId);
    }

    private void onReferError(String callId, int statusCode, String statusText) {
        mListener.onReferError(this, callId, statusCode, statusText);
    }

    private Media onReferTo(String callId, String destUri) {
        // The only callback that returns a value: the listener's Media goes back to the native
        // caller.
        return mListener.onReferTo(this, callId, destUri);
    }

    private native int setProfile(String username, String password, String domain,
                                  String aorAlias, String authname,
                                  String outboundProxy, int expires);

    public int setProfile(SipProfile profile) {
        // Fields are passed positionally: userId fills the aorAlias slot, displayName the authname
        // slot and proxy the outboundProxy slot, in the same order SipProfile's long constructor
        // stores them. A null profile throws NullPointerException.
        return setProfile(profile.userName, profile.passWord, profile.domain,
                profile.userId, profile.displayName,
                profile.proxy, profile.expires);
    }

    public native void resetProfile();

    public native int makeCall(String destUri, Media localMedia);

    public native int answerCall(String callId, Media localMedia);

    public native int refer(String callId, String destUri);

    public native int endCall(String callId, int statusCode, String statusText);

    public native int changeCall(String callId, Media localMedia);

    public native int answerChangingCall(String callId, Media localMedia);

    public native int rejectChangingCall(String callId, int statusCode, String statusText);

    public native int sendInstantMessage(String destUri, String textMsg);

    public native int sendDTMF(String callId, char tone, int duration);

    public native void set1xxReliably(boolean isReliably);

    public native boolean get1xxReliably();

    public native void setSupport100rel(boolean isSupported);

    public native boolean getSupport100rel();

    public native List<Media.Payload> getAudioPayloads();

    /**
     * The telephone-event payload is passed apart from the codec list, as in Media.Audio;
     * getAudioTelephoneEvent reads it back.
     */
    public native int setAudio(List<Media.Payload> payloads, Media.Payload telephoneEv);

    public native Media.Payload getAudioTelephoneEvent();

    public native List<Media.Payload> getVideoPayloads();

    public native int setVideo(List<Media.Payload> payloads);
}
