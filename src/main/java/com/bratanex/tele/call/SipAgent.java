/*
 * Binds one SIP account to a Sip stack on a port derived from the base port, forwards call actions
 * such as dial, answer, change, refer, reject, hang-up, DTMF and instant messages to it, and
 * records session and media state through a SipCallListener. register sets the audio and video
 * payloads, then applyProfile pushes the SipAccount profile into the stack. checkLogin may
 * re-apply that profile later from a background thread once the network is up. release nulls the
 * stack, listener and provider, so most calls made after it throw NullPointerException.
 */
package com.bratanex.tele.call;

import android.content.Context;

import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.media_stream.MediaStream;
import com.bratanex.sip.Media;
import com.bratanex.sip.Sip;
import com.bratanex.sip.SipProfile;

class SipAgent {
   protected Sip sip;
   private String account;
   private SipCallListener listener;
   private SipAccount profileProvider;
   /**
    * Shared between checkLogin and its worker thread; clearing it ends the worker's retry loop
    * early.
    */
   private volatile boolean loginChecking = false;
   /**
    * Starts at -1 so the first applyProfile call always passes the 100 ms throttle.
    */
   private long lastProfileTime = -1;
   private int basePort;

   SipAgent(int port, String account, String userName, String password, String domain, SipCallListener listener) throws Exception {
      basePort = port;
      this.account = account;
      // The SIP port is offset from the base port, e.g. port 1 gives 5060.
      sip = new Sip(listener, account, basePort + 5059, userName, password, domain);
      this.listener = listener;
   }
   
   int register(SipAccount pp) {
      int retn = -1;
      this.profileProvider = pp;
      if (profileProvider != null) {
         // DTMF events 0-15 use dynamic payload type 101 at 8 kHz.
         sip.setAudio(profileProvider.getAudioPayloadList(), new Media.Payload(101, "telephone-event/8000", "0-15"));
         sip.setVideo(profileProvider.getVideoPayloadList());
         // Returns -1 when pp is null, leaving the stack unconfigured.
         retn = applyProfile(0);
      }
      return retn;
   }
   
   private int applyProfile(int from) {
      int retn = -1;
      long t = System.currentTimeMillis();
      // Calls less than 100 ms apart are ignored and return -1, e.g. a second call at t+50 ms does
      // nothing.
      if (profileProvider != null && t - lastProfileTime >= 100) {
         lastProfileTime = t;
         SipProfile p = profileProvider.getProfile();
         if (p.userName == null || p.domain == null)
            // Incomplete account: drop the password ..
            p.passWord = null;
         retn = sip.setProfile(p);
         LogUtil.logDebug("ZiSIP.MySip", from + ".setProfile: " + p.userName + "@" + p.domain + ", " + p.displayName + ", " + p.proxy + ", " + p.expires + ", retn=" + retn);
         if (p.passWord == null)
            // Report the removed account ..
            listener.onRegistrationFailure(sip, 404, "Account removed");
         else {
            // Support 1xx reliably, if specified ..
            sip.set1xxReliably(profileProvider.isRfc3262());
            sip.setSupport100rel(profileProvider.isRfc3262());
         }
      }
      return retn;
   }
   
   boolean isOtherAccount(String targetAccount) {
      return !account.equalsIgnoreCase(targetAccount);
   }
   
   int sendKey(String phoneNumber, char key, int dtmf) {
      int retn;
      // dtmf 0 always sends in the media stream; 2 does so only if the listener says the peer
      // supports it; any other value sends the key through SIP signalling.
      if (dtmf == 0 
             || (dtmf == 2 && listener.supportsDtmf(phoneNumber)))
         retn = MediaStream.audioSendDTMF(key);
      else
         retn = sip.sendDTMF(phoneNumber, key, 0xc8);
      LogUtil.logDebug("ZiSIP.MySip", "sendKey: " + key + ", dtmf=" + dtmf + ", retn=" + retn);
      return retn;
   }
   
   int answerCall(String phoneNumber, Media m, boolean presence) {
      listener.addSession("ATA", phoneNumber, m, presence);
      return sip.answerCall(phoneNumber, m);
   }
   
   int answerChange(String phoneNumber, Media m) {
      listener.markPendingUpdate(phoneNumber);
      int retn = sip.answerChangingCall(phoneNumber, m);
      LogUtil.logDebug("ZiSIP.MySip", "answerChangingCall .. " + phoneNumber + ", retn=" + retn);
      return retn;
   }
   
   int referCall(String phoneNumber, String referTo) {
      int retn = sip.refer(phoneNumber, referTo);
      LogUtil.logDebug("ZiSIP.MySip", "referTo .. " + phoneNumber + " >> " + referTo + ", retn=" + retn);
      return retn;
   }
   
   int rejectCall(String phoneNumber, int sipCode, String cause) {
      int retn = sip.rejectChangingCall(phoneNumber, sipCode, cause);
      LogUtil.logDebug("ZiSIP.MySip", "rejectChangingCall .. " + phoneNumber + ", " + sipCode + "/" + cause + ", retn=" + retn);
      return retn;
   }

   int switchVideo(String phoneNumber, Media m) {
      listener.setLocalMedia(phoneNumber, m, false);
      int retn = sip.changeCall(phoneNumber, m);
      LogUtil.logDebug("ZiSIP.MySip", "switchVideo .. " + phoneNumber + ", retn=" + retn);
      return retn;
   }
   
   int changeCall(String phoneNumber, boolean audioOnly) {
      int retn = -1;
      Media m = listener.getLocalMedia(phoneNumber);
      if (m == null) {
         LogUtil.logError("ZiSIP.MySip", "getMedia return null! " + phoneNumber);
      } else {
         // Audio-only gives mode 0, otherwise mode 3; video is updated only when the call has a
         // video part.
         m.audio.config.mode = (audioOnly ? 0 : 3);
         if (m.video != null) m.video.config.mode = (audioOnly ? 0 : 3);
         // Stores the edited media before renegotiating; switchVideo passes false for the same
         // flag.
         listener.setLocalMedia(phoneNumber, m, true);
         retn = sip.changeCall(phoneNumber, m);
         LogUtil.logDebug("ZiSIP.MySip", "changeCall: " + phoneNumber + ", " 
                 + listener.describeAudio(m) + ", " + listener.describeVideo(m) + ", retn=" + retn);
      }      
      return retn;
   }
   
   int sendSms(String phoneNumber, String text) {
      int retn = sip.sendInstantMessage(phoneNumber, text);
      LogUtil.logDebug("ZiSIP.MySip", "sendSMS .. " + phoneNumber + ", text=[" + text + "], retn=" + retn);
      return retn;
   }
   
   int makeCall(String phoneNumber, Media m, boolean presence) {
      listener.addSession("ATD", phoneNumber, m, presence);
      return sip.makeCall(phoneNumber, m);
   }

   int endCall(String phoneNumber) {
      // Records a hang-up session with no media before ending the call, then notifies the listener
      // of the decline.
      listener.addSession("ATH", phoneNumber, null /*media*/, false /*presence*/);
      int retn = sip.endCall(phoneNumber, 0, null);
      listener.declineCall(sip, phoneNumber);
      return retn;
   }

   void release() {
      loginChecking = false;
      sip.release();
      profileProvider = null;
      sip = null;
      listener = null;
   }

   String getLabel(String label) {
      return listener.getConfPeers(label);
   }

   int applyCodecs(String descs[]) {
      return listener.addConfPeers(descs);
   }

   void checkLogin(final Context context, boolean active, boolean t1) {
      if (!active || profileProvider == null)
         loginChecking = false;
      else if (!loginChecking && isReady() && (t1 || listener.getRegStatus() <= -1)) {
         loginChecking = true;
         new Thread(new Runnable() {
            @Override
            public void run() {
               // Polls at most 29 times, 50 ms apart, about 1.45 s in total, and stops when
               // loginChecking is cleared by checkLogin or release.
               for (int i=1; i<30 && loginChecking; i++) {
                  if (NetUtil.isNetworkConnected(context)) {
                     LogUtil.logDebug("ZiSIP.MySip", "checkLogin: Network available, setProfile..");
                     // Still subject to the 100 ms throttle, so this may do nothing if a profile
                     // was applied just before.
                     applyProfile(1);
                     break;
                  }
                  SysUtil.sleepQuietly(50L);
               }
               // Reset so a later checkLogin can start a new worker.
               loginChecking = false;
            }
         }).start();
      }
   }

   Media getMedia(String phoneNumber) {
      return listener.getLocalMedia(phoneNumber);
   }

   public int getCallState(String phoneNumber) {
      return listener.getSessionStatus(phoneNumber);
   }

   public int getActiveCount() {
      return listener.getRegStatus();
   }
   
   void sendNotice(String phoneNumber, String remarks) {
      listener.rememberMessage(phoneNumber, remarks);
   }
   
   boolean isReady() {
      // A profile counts as ready only when user name, password and domain are all non-null.
      return (profileProvider != null && profileProvider.getProfile() != null
               && profileProvider.getProfile().userName != null 
               && profileProvider.getProfile().passWord != null
               && profileProvider.getProfile().domain != null);
   }
   
   // "user#address" targets a peer by IP; a short address keeps the leading octets of the local IP
   String buildUri(String target) {
      // Returns null for a malformed address or one with more than four parts.
      String uri = null;
      int i = target.indexOf('#');
      if (i >= 0) {
         // '*' stands for '.', so "bob#5*20" gives the address "5.20"; with an empty user part the
         // user name becomes "5_20".
         String userName = target.substring(0, i), address = target.substring(i+1).replace('*','.');
         if (userName.length() == 0)
            userName = address.replace('.', '_');
         String phrases[] = address.split("[.]");
         if (phrases.length <= 4) {
            String myIp[] = NetUtil.getLocalIpAddress().split("[.]");
            for (int j=0; j<phrases.length; j++) {
               // Each part must be one to three digits with a value from 0 to 254, otherwise no
               // URI is built.
               if (phrases[j].length() < 1 || phrases[j].length() > 3 || !StringUtil.isDigits(phrases[j]))
                  return null;
               int d = Integer.parseInt(phrases[j]);
               if (d < 0 || d > 254)
                  return null;
               else 
                  myIp[4 - phrases.length + j] = phrases[j];
            }
            StringBuffer ip = new StringBuffer();
            for (int j=0; j<myIp.length; j++) {
               if (j > 0)
                  ip.append('.');
               ip.append(myIp[j]);
            }
            uri = "<sip:" + userName + "@" + ip.toString() + ":5060>";
         }
      } else
         uri = "<sip:" + target + "@" + profileProvider.getProfile().domain + ">";
      return uri;
   }
   
   int getCallCount() {
      // Returns the provider's video mode, or -1 after release or before register.
      return profileProvider == null ? -1 : profileProvider.getVideoMode();
   }
   
   public boolean hasCall(String phoneNumber) {
      // A call counts as present only while the listener still holds remote media for that number.
      return listener.getRemoteMedia(phoneNumber) != null;
   }
}
