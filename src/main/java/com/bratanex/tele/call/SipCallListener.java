/*
 * Turns SIP stack callbacks for one account into per-peer call state and text commands sent
 * through a SipSessionManager. Most callbacks first turn the raw peer string into a map key with
 * decodePeer, then find or create a CallSession, update its status and media, and report through
 * updateCallState, sendCommand, onPeerEvent or the media-update calls. The state shared across
 * callbacks is the sessions map, the conference peer list, the account-wide registration status
 * and the pending message texts. Both registration callbacks wipe the three collections. Sessions
 * are made by addSession or handleIncomingCall before later progress callbacks arrive, and
 * rekeySession moves one to a longer peer key when a callback names the peer more fully.
 */
package com.bratanex.tele.call;

import com.bratanex.sip.Media;
import com.bratanex.sip.Media.Audio;
import com.bratanex.sip.Media.Config;
import com.bratanex.sip.Media.Payload;
import com.bratanex.sip.Media.Video;
import com.bratanex.sip.Sip;
import com.bratanex.sip.SipListener;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class SipCallListener extends SipListener {
    
    /**
     * Account number passed back to updateCallState and startCallFromUri; tag is "SIP" plus this
     * number, used in logs, commands and account lookups.
     */
    private int accountId;
    private String tag;
   
    private SipSessionManager callback;
    
    /**
     * Keyed by the string decodePeer produces, so every lookup must use a decoded peer, except the
     * TRANSFER entry added by onReferTo under the raw URI.
     */
    private HashMap<String, CallSession> sessions;
    
    /**
     * Ordered conference members; when addSession starts it, the first entry is whatever
     * callback.getSipStatus() returned, and joinConfPeers sends the list as a comma-separated
     * string.
     */
    private List<String> confPeers;
    /**
     * Starts at -1 and is set to -1 by registration failure and 0 by success; CallSession reads it
     * so that sessions made while it is negative start with status -1.
     */
    private int regStatus;
    /**
     * Message text keyed by the id given to rememberMessage, taken out again when the send result
     * arrives.
     */
    private HashMap<String, String> pendingMessages;
  
    SipCallListener(int id, SipSessionManager callback) {
        this.accountId = id;
        this.tag = "SIP" + id;
        this.callback = callback;
        this.sessions = new HashMap<String, CallSession>();
        this.regStatus = -1;
        this.pendingMessages = new HashMap<String, String>();
        this.confPeers = new ArrayList<String>();
    }

    /**
     * Builds a comparison key from type, rtpmap and fmtp, e.g. type 0, rtpmap "PCMU/8000" and fmtp
     * null give "0,PCMU/8000,null".
     */
    private String payloadKey(Payload p) {
        return (p == null ? null : p.type + "," + p.rtpmap + "," + p.fmtp);
    }
    
    /**
     * A zero (idle) status is stored only once no session is left, so ending one of two calls
     * keeps the status of the other; any non-zero value is stored at once.
     */
    private void updateRegStatus(int s) {
        if (s == 0) {   
            if(this.sessions.isEmpty()) {
                this.regStatus = 0;
            }
        }
        else {
            this.regStatus = s;
        }
    }
    
    /**
     * Removes the session before updateRegStatus(0) so that the empty-map check and the session
     * count in statusText already leave it out. A session still at status 1 (ringing) reports RING
     * with DECLINE or HANGUP; every other case, including a missing session, reports ATH/OK. The
     * conference list is joined before the peer is removed, so the extra string sent last still
     * names the departing peer.
     */
    private void endCall(String peer, boolean decline) {
       LogUtil.logDebug("ZiSIP.Listener", "onCallEnded> " + tag + ": " + peer);
       peer = decodePeer(peer);     
       CallSession cs = this.sessions.remove(peer);
       
       if (cs == null) {
           LogUtil.logError("ZiSIP.Listener", "onCallEnded: Session is null! " + peer);
           logSessions();
       }
       
       String done = "ATH";
       String status = "OK";
       if (cs != null && cs.status == 1) {
           done = "RING";
           status = (decline ? "DECLINE" : "HANGUP");
       }
       
       callback.requestRegister();        
       callback.onPeerEvent(confPeers.contains(peer), peer, peer, statusText(done, status));
       updateRegStatus(0);
       
       callback.updateCallState(accountId, peer, 0, status);
       String join = joinConfPeers();
       removeConfPeer(peer);
       callback.sendCommandWithExtra(done, status, tag, peer, join);
    }

    /**
     * Two null audios are unchanged, exactly one null counts as a change, and two present audios
     * differ only if their payload keys or config modes differ.
     */
    private boolean audioChanged(Audio a1, Audio a2)
    {
        boolean changed = false;
        if (a1 != null || a2 != null) {
            changed = true;
            if (a1 != null && a2 != null) {
                changed = payloadChanged(a1.payload, a2.payload) ||
                             configChanged(a1.config, a2.config);
            }
        }
        return changed;
    }
    
    /**
     * Only the mode is compared; two configs with different addresses or ports but the same mode
     * count as equal.
     */
    private boolean configChanged(Config c1, Config c2) {
        return !(c1 == null && c2 == null ||
                (c1 != null && c2 != null && c1.mode == c2.mode));
    }

    /**
     * Uses payloadKey, so two payloads equal in type, rtpmap and fmtp count as unchanged even if
     * other fields differ.
     */
    private boolean payloadChanged(Payload p1, Payload p2) {
        return !(p1 == null && p2 == null ||
                (p1 != null && p2 != null && payloadKey(p1).equals(payloadKey(p2))));
        
    }

    /**
     * Same rules as audioChanged, applied to the video part.
     */
    private boolean videoChanged(Video v1, Video v2)
    {
        boolean changed = false;
        if (v1 != null || v2 != null) {
            changed = true;
            if (v1 != null && v2 != null) {
                changed = payloadChanged(v1.payload, v2.payload) ||
                         configChanged(v1.config, v2.config);
            }
        }
        return changed;
    }

    private String joinConfPeers() {
        StringBuffer sb = new StringBuffer();
        for (String s : this.confPeers) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }
    
    /**
     * Result looks like "ATH/OK, sipStatus: SIP1, 0, sessions=0"; callers compute it after
     * changing the sessions map and regStatus, so it shows the state after the event.
     */
    private String statusText(String action, String status) {
        return action + "/" + status + ", sipStatus: " + tag + ", " + this.regStatus + ", sessions=" + this.sessions.size();
    }

    /**
     * Caller text is the part between the first ':' and '>' plus '#' and the unquoted display
     * name. For "\"Front\" <sip:100@host>", sep is 6, phPos is 10, and caller becomes
     * "100@host#Front"; with no display name only "100@host" is kept, and with no '>' caller stays
     * null.
     */
    private void handleIncomingCall(String peer, Media media, boolean autoAnswer) {
        
        String caller = null;
        if (peer != null) {
            int sep = peer.indexOf('<');
            int phPos = peer.indexOf(':');
            int phEnd = peer.indexOf('>');
            
            if (phPos > sep && phEnd > phPos + 1)
            {
                String ph = peer.substring(phPos + 1, phEnd);
                 
                if (sep > 0) {
                    caller = ph + "#" + peer.substring(0, sep).trim().replace("\"", "");
                }
                else {
                    caller = ph;
                }
            }
        }

        // The display name is parsed from the raw string above because decodePeer strips
        // everything before '<'.
        peer = decodePeer(peer);
        CallSession c = this.sessions.get(peer);
        // An incoming call has no local media yet, so the remote offer fills the remoteMedia slot
        // (third constructor argument) and localMedia stays null.
        if (c == null) {
           
            c = new CallSession("RING", null, media);
            this.sessions.put(peer, c);
        }
        
        c.status = 1;
        updateRegStatus(c.status);
        callback.updateCallState(accountId, peer, c.status, caller);

        // VINCOMING goes out ahead of INCOMING only when the remote offers video with mode 3 and
        // the account's video mode is 1.
        if (media.video != null && media.video.config.mode == 3) { 
            if (SipAccount.findAccount(tag).getVideoMode() == 1)
                callback.sendCommand("RING", "VINCOMING", tag, peer);
        }

        callback.sendCommand("RING", "INCOMING", tag, peer);
       
        // The call-mode notification is skipped for auto-answered calls, which are answered only
        // after the NUMBER command has been sent.
        if (!autoAnswer)
            callback.notifyCallMode(20, true, caller);

        if (caller != null)
            callback.sendCommand("NUMBER", caller, tag, peer);
       
        if (autoAnswer) {
            callback.answerRingingCall();   
        }
    }

    /**
     * The prefix "sessions: " is ten characters, so the length exceeds 12 only after a key of at
     * least three characters has been appended, which puts the separator between keys.
     */
    private void logSessions() {
        StringBuffer sb = new StringBuffer();
        sb.append("sessions: ");
        for (String peer : this.sessions.keySet()) {
            if (sb.length() > 12)
                sb.append(", "); 
            sb.append(peer);
        }
        LogUtil.logError("ZiSIP.Listener", sb.toString());
    }

    /**
     * When only one member is left after removal and it starts with "grp:", it is dropped as well,
     * emptying the list; any other single leftover is logged and kept.
     */
    private void removeConfPeer(String peer) {
        this.confPeers.remove(peer);
        if (this.confPeers.size() == 1) {
            String peer0 = this.confPeers.get(0);
            if (peer0 != null && peer0.startsWith("grp:"))
                this.confPeers.remove(0);
            else
                LogUtil.logError("ZiSIP.Listener", "confPeers: " + this.confPeers.size() + ", peer0=" + peer0);
        }
    }
    
    /**
     * Finds a stored key that is a strict prefix of the new peer, e.g. "<sip:100@h>" for
     * "<sip:100@h>;tag=x", and moves its session under the new key. HashMap order decides which
     * match wins if several keys fit. The method returns right after the put, so the key set is
     * not iterated again after the change.
     */
    private CallSession rekeySession(String peer) {

        for (String p : this.sessions.keySet()) {
            if (peer.startsWith(p) && peer.length() > p.length()) {
                CallSession cs  = this.sessions.remove(p);
                this.sessions.put(peer, cs);
                LogUtil.logDebug("ZiSIP.Listener", "Update peer: " + p + " -> " + peer);
                return cs;
            }
        }
        return null;
    }     

    /**
     * Cuts any display name by starting at '<', or adds angle brackets when there are none,
     * keeping parameters outside them: "sip:100@h;tag=x" becomes "<sip:100@h>;tag=x". URL decoding
     * then also turns '+' into a space; if decoding throws, only "%23" is turned back into '#'.
     */
    private String decodePeer(String peer) {
         if (peer != null) {
             int pos = peer.indexOf('<');
             if (pos < 0) {
                 int sep = peer.indexOf(';');
                 if (sep < 0)
                     peer = "<" + peer + ">";
                 else
                     peer = "<" + peer.substring(0, sep) + ">" + peer.substring(sep);
             }
             else {
                 peer = peer.substring(pos);
             }
             try {
                peer = URLDecoder.decode(peer, "utf-8");
             }
             catch(Exception e) {
                 peer = peer.replace("%23", "#");
             } 
         }
         return peer;
    }

    public int getRegStatus() {
        return regStatus;
    }

    /**
     * Returns -1 for an unknown peer, otherwise the stored session status.
     */
    int getSessionStatus(String peer) {
        CallSession s = this.sessions.get(peer);
        return (s == null ? -1 : s.status) ;
    }
    
    /**
     * Appends without checking for duplicates and returns the new list size.
     */
    int addConfPeers(String[] peers) {
        this.confPeers.addAll(Arrays.asList(peers));
        return this.confPeers.size();
    }

    /**
     * Gives "<type,rtpmap,mode>", or "<-1,null,mode>" when there is no payload, and "<null>" when
     * there is no media or no audio.
     */
    String describeAudio(Media media) {
        
        if (media != null && media.audio != null) {
            
            return (media.audio.payload == null ? 
                            "<-1,null," + media.audio.config.mode + ">" :
                            "<" + media.audio.payload.type + "," + media.audio.payload.rtpmap + "," + media.audio.config.mode  + ">");
        }
        return "<null>";
    }

    void declineCall(Sip s, String peer) {
        endCall(peer, true);
    }

    /**
     * Looks up by the exact key, so the peer must already be in decoded form; with an unknown peer
     * it only logs.
     */
    void setLocalMedia(String peer, Media media, boolean holding) {
        CallSession s = this.sessions.get(peer);
        if (s != null) {
            s.localMedia = media;
            s.holding = holding;
        }
        else {
            LogUtil.logError("ZiSIP.Listener", "updateLocalMedia: session is null! peer=" + peer);
        }
    }

    void rememberMessage(String id, String text) {
        this.pendingMessages.put(id, text);
    }
    
    /**
     * An existing session keeps its status and remote media but gets a new action and local media.
     * With updateConf, a peer not yet listed is added to the conference, and an empty list first
     * gets the callback's SIP status string as its head entry.
     */
    void addSession(String action, String peer, Media media, boolean updateConf) {

        if (peer == null) {
            LogUtil.logError("ZiSIP.Listener", "setAction: peer is null!");
            return;
        }
        
        CallSession s = this.sessions.get(peer);
        if (s == null) {
            // The constructor's second argument becomes localMedia, so an outgoing session starts
            // with local media and no remote media.
            s = new CallSession(action, media, null);
        }
        
        s.action = action;
        s.localMedia = media;
        this.sessions.put(peer, s);
        LogUtil.logDebug("ZiSIP.Listener", "addSession: peer=" + peer + ", Media=" + describeAudio(media) + ", " + describeVideo(media));

        if (updateConf && confPeers.contains(peer) == false) {
            if (this.confPeers.isEmpty()) {  
                this.confPeers.add(callback.getSipStatus()); 
            }
            this.confPeers.add(peer);
        }
    }
    
    Media getLocalMedia(String peer) {
        CallSession s = this.sessions.get(peer);
        return (s == null ? null : s.localMedia);
    }

    String describeVideo(Media media) {

        if (media != null && media.video != null) {
            return (media.video.payload == null ?
                            "<-1,null," + media.video.config.mode + ">" :
                            "<" + media.video.payload.type + "," + media.video.payload.rtpmap + "," + media.video.config.mode  + ">");
        }
        return "<null>";
    }
    
    void markPendingUpdate(String peer) {
        CallSession s = this.sessions.get(peer);
        if (s != null) {
            s.updatePending = true;
        }
    }

    Media getRemoteMedia(String peer) {
        CallSession s = this.sessions.get(peer);
        return (s == null ? null : s.remoteMedia);
    }
    
    /**
     * Returns null unless the list has at least two entries and contains the peer; otherwise the
     * whole list, comma-joined.
     */
    String getConfPeers(String peer) {
        String list = null;
        if (this.confPeers.size() >= 2 && this.confPeers.contains(peer)) {
            list = joinConfPeers();
        }
        return list;
    }

    /**
     * True only when the remote audio has a telephone-event payload whose type is above 96 and at
     * most 127; false for an unknown peer or missing remote media.
     */
    boolean supportsDtmf(String peer) {
        CallSession session = this.sessions.get(peer);
        boolean result = false;
        if (session != null) {
            Media remote = session.remoteMedia;
            result = (remote != null && remote.audio != null &&  
                      remote.audio.telephoneEvent != null &&
                      remote.audio.telephoneEvent.type > 96 && 
                      remote.audio.telephoneEvent.type <= 127);
        }
        return result;
    }
    
    /**
     * Handles a changed remote offer by matching local and remote audio modes. A match of 0 puts
     * the call on hold with status 18 when the local mode was 3, 17 when the remote mode was 3,
     * and 16 otherwise. A match of 3 resumes the call with status 3. Any other value is a one-way
     * state with status 18 or 16. HOLD commands go out only if the local side asked for the change
     * (holding), and media updates only when something changed.
     */
    @Override
    public void onCallChanged(Sip s, String rawPeer, Media media) {

        String peer = decodePeer(rawPeer);
        CallSession ss = this.sessions.get(peer);
        if (ss == null) {
            LogUtil.logError("ZiSIP.Listener", "onCallChanged: Session is null! " + peer);
            // A callback naming the peer more fully than the stored key is mapped back through
            // rekeySession; with no prefix match the event is dropped.
            ss = rekeySession(peer);
            if (ss == null)
                return;
        }
        
        Media localMedia = ss.localMedia;
        Media lastMedia = ss.remoteMedia;
        // The previous remote media is kept in lastMedia before being replaced, because the change
        // checks below compare against it.
        ss.remoteMedia = media;
        
        LogUtil.logDebug("ZiSIP.Listener", "onCallChanged> peer=" + rawPeer + ", Media=" + describeAudio(media) + "," + describeVideo(media) +  
                                    ", last=" + describeAudio(lastMedia) + ", Local=" + describeAudio(localMedia) + ", holding=" + ss.holding);
       
        
        int lastlm = localMedia.audio.config.mode;
        int lastrm = 0;

        int modematched = 0;
        int videoModematched = 0;

        // A null offer leaves the remote mode at 0 and both match results at 0, which takes the
        // hold branch.
        if (media != null)
        {
            lastrm = media.audio.config.mode;
            modematched = media.modeMatched(lastlm, lastrm);            
            if (localMedia.video != null && media.video != null) {
                videoModematched = media.modeMatched(localMedia.video.config.mode, media.video.config.mode);
            }
        }

        // The stored audioMode and videoMode still hold the previous call's match results here;
        // they are overwritten only at the end, so comparing them detects a change in direction
        // even when payloads are equal.
        boolean avChanged = (ss.updatePending ||
                             audioChanged(lastMedia.audio, media == null ? null : media.audio) ||
                             ss.audioMode != modematched || 
                             videoChanged(lastMedia.video, media == null ? null : media.video) ||
                             ss.videoMode != videoModematched);
      
        // A pending-update mark set by markPendingUpdate forces exactly one media update and is
        // cleared whether or not it was used.
        ss.updatePending = false;
      
        LogUtil.logDebug("ZiSIP.Listener", "onCallChanged: audio>" + modematched + ", video>" + videoModematched + ", avChanged=" + avChanged + ", status=" + ss.status );
        
        if (modematched == 0) { 

            callback.onPeerEvent(confPeers.contains(peer), peer, peer, statusText("HOLD", "OK"));

            String hs;
            int lastStatus = ss.status;
            if (lastlm == 3) {
                hs = "REMOTE";
                ss.status = 18;
            }
            else if(lastrm == 3) {
                hs = "LOCAL";
                ss.status = 17;
            }
            else  {
                hs = "BOTH";
                ss.status = 16;
            }

            callback.updateCallState(accountId, peer, ss.status, null);

            if (ss.holding) {
                LogUtil.logInfo("ZiSIP.Listener", "onCallChanged: HOLD/"+ hs +", audio=" + modematched + ", status=" + lastStatus + ">>" +  ss.status);
                callback.sendCommand("HOLD", hs , tag, peer);
            }
        }
        else if (modematched == 3) {
           
            ss.status = 3;
            callback.updateCallState(accountId, peer, ss.status, null);

            if (ss.holding) {
                callback.sendCommand("HOLD", "RESUME", tag, peer);
            }
            if (avChanged) {
                callback.onMediaUpdate(confPeers.contains(peer), peer, localMedia, media, peer, statusText(ss.action, "OK"));
            }

        }
        else {
            String hs;
            if (lastlm == 3) {
                hs = "REMOTE";
                ss.status = 18;
            }
            else {
                hs = "LOCAL";
                ss.status = 16;
            }
            
            LogUtil.logError("ZiSIP.Listener", "Audio >> RECVONLY, status=" + ss.status);
            callback.updateCallState(accountId, peer, ss.status, null);
            
            if (ss.holding) {
                callback.sendCommand("HOLD", hs , tag, peer);
            }

            if (avChanged) {
                callback.onMediaUpdate(confPeers.contains(peer), peer, localMedia, media, peer, statusText(ss.action, "OK"));
            }
        }
        // Passing the new status keeps the account status non-idle for as long as any of the
        // status values set above is in force.
        updateRegStatus(ss.status);

        // A zero audio or video match reports the peer as changed; only a full video match of 3
        // re-checks the video mode.
        if (modematched == 0 || videoModematched == 0)
            callback.onPeerChanged(confPeers.contains(peer), peer);
        else if (videoModematched == 3) {
            callback.checkVideoMode(confPeers.contains(peer), peer, localMedia, media, peer);
        }

        // store mode for later checking
        ss.audioMode = modematched;
        ss.videoMode = videoModematched;
        // holding is cleared after every change, so the HOLD and RESUME commands above go out at
        // most once per locally requested change.
        ss.holding = false;
        callback.onCallResumed(tag, peer);   
    }

    @Override
    public void onCallEnded(Sip s, String peer) {
        endCall(peer, false);
    }

    
    /**
     * Codes 480 and 404 report NOTFOUND, 603 is treated as a plain hang-up (ATH/OK), and any other
     * code is sent as code and phrase, e.g. "486 Busy Here". The teardown follows the same order
     * as endCall, without the ringing check.
     */
    @Override
    public void onCallError(Sip s, String peer, int code, String phrase) {
     
        LogUtil.logError("ZiSIP.Listener", "onCallError> " + tag + ": " + peer + ": code=" + code + ", msg=" + phrase);
        peer = decodePeer(peer);
        String done = "ERROR"; 
        String status;
        switch(code) {
        case 480: 
        case 404: status = "NOTFOUND"; break;
        case 603: status = "OK"; done = "ATH"; break;
        default: status = code + " " + phrase; break;
        }
        
        this.sessions.remove(peer);
        callback.requestRegister();
        callback.onPeerEvent(confPeers.contains(peer), peer, peer, statusText(done, status));
        updateRegStatus(0);
        callback.updateCallState(accountId, peer, 0, status);
        String join = joinConfPeers();
        removeConfPeer(peer);
        callback.sendCommandWithExtra(done, status, tag, peer, join);
    }


    /**
     * Stores the remote media, marks the call active with status 3, sends the action's OK and
     * STREAM commands, and settles the video mode.
     */
    @Override
    public void onCallEstablished(Sip s, String peer, Media media) {
      
        LogUtil.logDebug("ZiSIP.Listener", "onCallEstablished> " + tag + ": " + peer  + ", " + describeAudio(media) + ", " + describeVideo(media));
        CallSession ss = null;
        
        peer = decodePeer(peer);
        ss = this.sessions.get(peer);
        if (ss == null) {
            ss = rekeySession(peer);
        }
        
        if (ss == null) {
            LogUtil.logError("ZiSIP.Listener", "onCallEstablished: Session is null! " + peer);
            logSessions();
        }
        else {
            ss.remoteMedia = media;
        }
        Media localMedia = (ss == null? null : ss.localMedia); 
       
        // A conference entry that is a strict prefix of the fuller peer is replaced by it; the
        // break right after the change keeps the loop from going on over the modified list.
        for (String c : this.confPeers) {
            if (c == null) {
                LogUtil.logError("ZiSIP.Listener", "confPeers: key is null! peer=" + peer);
            }
            else if (peer.startsWith(c) && peer.length() > c.length()) {
                this.confPeers.remove(c); 
                this.confPeers.add(peer); 
                break;
            }
        }
        // Registration is requested even when no session was found, before the early return.
        callback.requestRegister();
        if (ss == null)
            return;
        
        ss.status = 3;
        updateRegStatus(ss.status);
        callback.onMediaUpdate(confPeers.contains(peer), peer, localMedia, media, peer, statusText(ss.action, "OK"));
        
        callback.updateCallState(accountId, peer, ss.status, null);
        
        // audioMode is taken from the remote audio mode itself rather than from a match result, so
        // the next onCallChanged compares its match against this value.
        ss.audioMode = media.audio.config.mode;
        callback.sendCommand(ss.action, "OK", tag, peer);
        callback.sendCommand("STREAM", "OK", tag, peer);

        // Video counts only when the remote offers mode 3 and checkVideoMode accepts it; then
        // videoMode becomes 3, otherwise 0.
        if (media.video != null && media.video.config.mode == 3) {  
            ss.videoMode = 
                (callback.checkVideoMode(confPeers.contains(peer), peer, localMedia, media, peer) ? 
                        media.video.config.mode : 0); 
        }
        else {
            ss.videoMode = 0;
        }

        // When video ended up off, the local video is removed and flags set to 1 so that later
        // offers made from this local media leave video out.
        if (ss.videoMode == 0 && ss.localMedia.video != null) {
            ss.localMedia.video = null;
            ss.localMedia.flags = 1;
        }
    }

    /**
     * Status 2 is reported to the account and call state even when no session exists for the peer.
     */
    @Override
    public void onCalling(Sip s, String peer) {
       
        LogUtil.logDebug("ZiSIP.Listener", "onCalling> " + tag + ": " + peer);
        peer = decodePeer(peer);
        CallSession ss = this.sessions.get(peer);
        if (ss == null) {
            LogUtil.logError("ZiSIP.Listener", "onCalling: session is null! " + peer);
            logSessions();
        }
        else {
            ss.status = 2;
        }
        updateRegStatus(2);
        callback.updateCallState(accountId, peer, 2, null);
        callback.sendCommand("ATD", "ATHENABLE", tag, peer);
    }

    /**
     * A failed change ends any local hold request and reports the peer as dropped and the call as
     * resumed.
     */
    @Override
    public void onChangeCallError(Sip s, String peer, int code, String phrase) {
       
        LogUtil.logError("ZiSIP.Listener", "onChangeCallError> peer=" + peer + ", code=" + code + ", message=" + phrase);
        peer = decodePeer(peer);
        CallSession ss = this.sessions.get(peer);
        if (ss != null) {
            ss.holding = false;
        }
        callback.onPeerDropped(confPeers.contains(peer), peer);
        callback.onCallResumed(tag, peer);
    }

    /**
     * Answers a remote change request. Without a session the request is rejected. For a video
     * offer with mode 3, a hold status of 16 or 17 skips the video setup, an existing local video
     * whose match is 3 is answered unchanged, and otherwise the account video mode decides: 1
     * enables local video, 2 hands the decision to onMediaReady without answering here, and any
     * other value rejects.
     */
    @Override
    public void onChangeCallRequesting(Sip s, String peer, Media media) {
       
        peer = decodePeer(peer);
        CallSession ss = this.sessions.get(peer);
        if (ss == null) {
            LogUtil.logError("ZiSIP.Listener", "onChangeCallRequesting: Session is null! " + peer);
            logSessions();
            s.rejectChangingCall(peer, 0, null);
            return;
        }
        Media localMedia = ss.localMedia;
        
        LogUtil.logDebug("ZiSIP.Listener", "onChangeCallRequesting> status=" + ss.status + ", Media="+ describeAudio(media) + "," + describeVideo(media) + ", local=" + describeAudio(localMedia) + "," + describeVideo(localMedia)); 

        // video enable & auto answer
        if (media.video != null && media.video.config.mode == 3) {
        
            // in hold stage, remote send invite so accept.
            if (ss.status == 16 || ss.status == 17) {
                // accept it;
            }
            else {
                // This early answer sends localMedia as stored, without the temporary mode
                // matching done below.
                if (localMedia != null && localMedia.video != null) {
                    int lvideos = media.modeMatched(localMedia.video.config.mode, media.video.config.mode);
                    if (lvideos == 3) { 
                
                        LogUtil.logInfo("ZiSIP.Listener", "Current videoMode=" + lvideos + ", Auto .");
                        s.answerChangingCall(peer, localMedia);
                        return;
                    }
                }
            
                int videoMode = SipAccount.findAccount(tag).getVideoMode();
                if (videoMode == 1) {
                    if (localMedia.video == null) {  
                        // New local video uses the local IP address and the next video port from
                        // the callback, with mode 3; flags is set to 3 along with it.
                        Config videoConfig = new Config(NetUtil.getLocalIpAddress(), callback.nextVideoPort(), 3);
                        localMedia.flags = 3;
                        localMedia.video = new Video(videoConfig, null);
                    }
                    localMedia.video.config.mode = 3;
                }
                else if (videoMode == 2) {
                    callback.onMediaReady(confPeers.contains(peer), peer, localMedia, media, peer);
                    return;
                }
                else {
                    s.rejectChangingCall(peer, 0, null);
                    return;
                }
            }
        }
        
        // The local modes are replaced by the matched values only for the answer and restored
        // right after, so the stored local media keeps its own directions. vmode is read after the
        // video set-up above, so video enabled there stays at mode 3.
        int mode = localMedia.audio.config.mode;
        localMedia.audio.config.mode = localMedia.modeMatched(localMedia.audio.config.mode, media.audio.config.mode);

        int vmode = 0;
        if (localMedia.video != null) {
            vmode = localMedia.video.config.mode;
            // With local video but no remote video, the answer carries video mode 0.
            if (media.video == null) {
                localMedia.video.config.mode = 0;
            }
            else {
                localMedia.video.config.mode = localMedia.modeMatched(localMedia.video.config.mode, media.video.config.mode);
            }
        }
        
        s.answerChangingCall(peer, localMedia);

        localMedia.audio.config.mode = mode;
        if (localMedia.video != null) {
            localMedia.video.config.mode = vmode;    
        }
    }

    @Override
    public void onDTMFReceived(Sip s, String peer, char dtmf, int duration) {
       
        LogUtil.logDebug("ZiSIP.Listener", "onDTMFReceived> " + tag + ": " + peer  + ", DTMF: " + dtmf + ", Duration: " + duration);
        peer = decodePeer(peer);
        // The one DTMF character becomes the RVTS command argument; duration is only logged.
        StringBuffer b = new StringBuffer();
        b.append(dtmf);
        callback.sendCommand("RVTS", b.toString(), tag, peer);
    }

    @Override
    public void onDTMFSendFailure(Sip s, String peer, int code, String phrase) {
       
        LogUtil.logError("ZiSIP.Listener", "onDTMFSendFailure> " + tag + ": " + peer);
    }

    @Override
    public void onDTMFSendSuccess(Sip s, String peer) {
      
        LogUtil.logDebug("ZiSIP.Listener", "onDTMFSendSuccess> " + tag + ": " + peer);
    }

    @Override
    public void onInstantMessageReceived(Sip s, String peer, String text) {
        
        LogUtil.logDebug("ZiSIP.Listener", "onInstantMessageReceived> " + tag + ": " + peer + ", text=[" + text + "]");
        peer = decodePeer(peer);
        callback.sendCommand("SMS", "R:" + text, tag, peer);
    }

    @Override
    public void onInstantMessageSendFailure(Sip s, String peer, int code, String phrase) {
      
        // The lookup uses the raw peer string, so saved text is found only if rememberMessage was
        // given that same string as id; the text is appended directly to the peer argument.
        LogUtil.logError("ZiSIP.Listener", "onInstantMessageSendFailure> " + tag + ": " + peer + ", error=" + code + ", message=" + phrase);
        String text = this.pendingMessages.get(peer);
        this.pendingMessages.remove(peer);
        callback.sendCommand("SMS", "S:-", tag, peer + (text == null ? "" : text));
    }

    @Override
    public void onInstantMessageSendSuccess(Sip s, String peer) {
        // Same lookup and removal as the failure case, with result "S:1" instead of "S:-".
        LogUtil.logDebug("ZiSIP.Listener", "onInstantMessageSendSuccess> " + tag + ": " + peer);
        String text = this.pendingMessages.get(peer);
        this.pendingMessages.remove(peer);
        callback.sendCommand("SMS", "S:1", tag, peer + (text == null ? "" : text));
    }

    @Override
    public void onReferAccepted(Sip s, String peer) {
        LogUtil.logDebug("ZiSIP.Listener", "onReferAccepted> " + tag + ": " + peer);
    }

    @Override
    public void onReferError(Sip s, String peer, int code, String phrase) {
        LogUtil.logError("ZiSIP.Listener", "onReferError> " + tag + ": " + peer + ", " + code + ", " + phrase);
    }

    /**
     * Handles a transfer request: the current call's local media is set to modes 0 and marked
     * holding, then a new call to the decoded URI is started. A fresh media is registered under
     * the raw URI with action TRANSFER, left out of the conference, and returned to the SIP stack.
     */
    @Override
    public Media onReferTo(Sip s, String szPeer, String uri) { 
       
        LogUtil.logDebug("ZiSIP.Listener", "onReferTo> " + tag + ": " + szPeer + ", " + uri);
        
        szPeer = decodePeer(szPeer); 
        CallSession ss = this.sessions.get(szPeer);
        if (ss == null) {
            LogUtil.logError("ZiSIP.Listener", "onChangeCallRequesting: Session is null! " + szPeer);
            logSessions();
        }
        
        Media localMedia = getLocalMedia(szPeer);
        if (localMedia == null) {
            LogUtil.logError("ZiSIP.Listener", "onReferTo: localMedia is null!!");
        }
        else {
            localMedia.audio.config.mode = 0;    
            if (localMedia.video != null) {
                localMedia.video.config.mode = 0;
            }
            setLocalMedia(szPeer, localMedia, true);
            
            callback.onReferTo(s, szPeer, localMedia);
        }
        
        // The new call is started even when the current session or its local media was not found.
        callback.startCallFromUri(accountId, szPeer, decodePeer(uri));

        Media media = callback.createMedia(false);
        addSession("TRANSFER", uri, media, false);

        return media;
    }

    /**
     * Failure resets regStatus to -1 and discards all sessions, conference members and pending
     * texts before reporting; the error text is sent as code and phrase.
     */
    @Override
    public void onRegistrationFailure(Sip s, int code, String phrase) {
       
        LogUtil.logError("ZiSIP.Listener", "onRegistrationFailure> " + tag + ": " + code +": " + phrase );
        this.regStatus = -1;
        this.sessions.clear();
        this.confPeers.clear();
        this.pendingMessages.clear();
        callback.updateCallState(accountId, null, this.regStatus, null);
        callback.sendCommand("IN", "REGERR", tag, code + " " + phrase);
    }

    /**
     * Success sets regStatus to 0, so sessions created from now on start with status 0, and clears
     * the same three collections as failure.
     */
    @Override
    public void onRegistrationSuccess(Sip s) {
        
        LogUtil.logDebug("ZiSIP.Listener", "onRegistrationSuccess> " + tag);
        this.regStatus = 0;
        this.sessions.clear();
        this.confPeers.clear();
        this.pendingMessages.clear();
        callback.updateCallState(accountId, null, this.regStatus, null);
        callback.sendCommand("IN", "ONLINE", tag, null);
    }

    /**
     * The replaced call is ended first, which removes its session, and the new peer is then
     * handled as an incoming call that is answered automatically.
     */
    @Override
    public void onReplacing(Sip s, String peer, String peer2, Media media) {
        
        LogUtil.logDebug("ZiSIP.Listener", "onReplacing> " + tag + ": " + peer + ", " + peer2);
        this.endCall(peer2, false);
        handleIncomingCall(peer, media, true);
    }
    
    @Override
    public void onRinging(Sip s, String peer, Media media) {
      
        LogUtil.logDebug("ZiSIP.Listener", "onRinging> " + tag + ": " + peer + ", media=" + describeAudio(media) + ", " + describeVideo(media));
        // Whether the call is answered automatically comes from the account found by this
        // listener's tag.
        handleIncomingCall(peer, media, SipAccount.findAccount(tag).isAutoAnswer());
    }

    @Override
    public void onRingingBack(Sip s, String peer) {
       
        // Sets ringing status 6 and reports RINGBACK under the session's action, or under "ATD"
        // when no session exists.
        LogUtil.logDebug("ZiSIP.Listener", "onRingingBack> " + tag + ": " + peer);
        peer = decodePeer(peer);
        callback.resetSip();
        String done;
        CallSession ss = this.sessions.get(peer);
        if (ss != null) {
            ss.status = 6; // ringing
            done = ss.action;
            updateRegStatus(ss.status);
        }
        else {
            LogUtil.logError("ZiSIP.Listener", "onRingingBack: session is null! " + peer);
            done = "ATD";
        }
        callback.sendCommand(done, "RINGBACK", tag, peer);
    }

    @Override
    public void onSubscriptionState(Sip s, String peer, String event, String body) {
        
        LogUtil.logDebug("ZiSIP.Listener", "onSubscriptionState> " + tag + ": " + peer + ", event: " + event + ", body:" + body); 
        peer = decodePeer(peer);
        // A refer subscription whose body begins with "SIP/2.0 2", a 2xx status line, means the
        // transfer target answered, so the original call is ended.
        if (event != null && event.startsWith("refer") && body.startsWith("SIP/2.0 2")) {
            LogUtil.logInfo("ZiSIP.Listener", "onSubscriptionState: endCall.. peer=" + peer);
            callback.endCall(accountId, peer);
        }
    }


    /**
     * Per-peer call record: status holds the values set by the callbacks (for example 1 ringing, 2
     * calling, 3 active, 16 to 18 held or one-way), action is the command name used in replies,
     * audioMode and videoMode are the last mode matches, and updatePending and holding are
     * one-shot flags consumed by onCallChanged.
     */
    private class CallSession {
        int status;
        String action;
        int audioMode;
        int videoMode;
        Media localMedia;
        Media remoteMedia;
        boolean updatePending;
        boolean holding;
        
        CallSession(String action, Media media, Media remote) {
            // Reads the listener's regStatus at creation time, so a session made before
            // registration starts at -1 instead of 0.
            this.status = (regStatus < 0 ? -1 : 0);
            this.action = action;
            this.audioMode = 0;
            this.videoMode = 0;
            this.localMedia = media;
            this.remoteMedia = remote;
            this.updatePending = false;
            this.holding = false;
        }
    }
}
