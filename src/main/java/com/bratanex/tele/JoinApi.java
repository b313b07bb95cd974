/*
 * Static bridge to the native "join-api" library. init may run only once: it stores the
 * JoinSession, loads the library, then calls native init with the bind port and address. Requests
 * and replies go out through the public natives. Native code calls the private static methods by
 * name to deliver incoming requests and responses, relay admin results, account renewals and relay
 * bind changes, and each forwards its arguments unchanged to the stored session.
 */
package com.bratanex.tele;

import android.content.Context;

import com.library.loader.LibraryLoader;
import com.bratanex.tele.pstn.JoinSession;

public class JoinApi {
    private static boolean sInit = false;
    private static JoinSession sSession;

    public static void init(Context context, JoinSession session,
                            int bindPort, String bindAddr) {
        if (sInit) {
            throw new AssertionError("DON'T TRY TO INITIALIZE THIS CLASS AGAIN!!!");
        }
        // Set before the load, so a second call throws even if the first load failed.
        sInit = true;

        // Stored before native init runs, so callbacks fired from then on already have a session.
        sSession = session;

        LibraryLoader.loadLibrary(context, "join-api");

        init(bindPort, bindAddr);
    }

    public static native void accountSetUsername(String aus);

    public static native void accountSetUserinfo(String aui);

    public static native void accountSetPassword(String aps);

    public static native void regSetSrvipUntrust(String rsu);

    public static native int joinMakeRequest(int spec, String uri, String body);

    /**
     * Invoked from native code by name; renaming or changing the signature breaks the link.
     */
    private static void newReqRecved(int spec, String from, String body) {
        sSession.onJoinRequest(spec, from, body);
    }

    private static void newResRecved(int spec, String from, String body) {
        sSession.onJoinResponse(spec, from, body);
    }

    public static native int joinFeedRespond(int spec, String code, String body);

    public static native String strType(int spec);

    public static native String strError(int spec);

    private static native int init(int cstrreg, String binded);

    public static native int relayAdmin(String relayCmd, int handleId,
                                        String body, String xid, Object xobj);

    /**
     * Native callback carrying a relay admin result; forwarded to the session like the other
     * callbacks.
     */
    private static void relayAdminResult(String body, String xid, Object obul) {
        sSession.onRelayAdminResult(body, xid, obul);
    }

    public static native void relaySetServer(String host, int port);

    public static native void relayBind(boolean can);

    // callbacks invoked from native code

    private static void accountRenew(int code, String text) {
        sSession.onAccountRenew(code, text);
    }

    private static void relayOnBind(int code, String text) {
        sSession.onRelayBind(code, text);
    }

    private static void relayOnUnbind(int code) {
        sSession.onRelayUnbind(code);
    }
}
