/*
 * Describes the media of a SIP call. It holds a connection address, a flags bitmask saying whether
 * audio, video or both are present, and, for each present kind, a Config (address, port, direction
 * mode) plus Payload entries (RTP payload type, rtpmap, fmtp). The constructors only fill in
 * configs, leaving payloads null. The mode helpers treat the four mode values as a send bit and a
 * receive bit, which modeMatched combines to find the direction both ends can use.
 */
package com.bratanex.sip;

/**
 * the media information
 */
public class Media {

    public static class Video {
        public Config config;
        public Payload payload;

        public Video(Config config, Payload payload) {
            this.config = config;
            this.payload = payload;
        }
    }

    public Video video;

    public static class Audio {
        public Config config;
        public Payload payload;
        /**
         * Kept apart from payload; both constructors here pass null for it.
         */
        public Payload telephoneEvent;

        public Audio(Config config, Payload payload, Payload te) {
            this.config = config;
            this.payload = payload;
            this.telephoneEvent = te;
        }
    }

    public Audio audio;

    public String addr;
    /**
     * Bitmask of MEDIA_FLAG_AUDIO and MEDIA_FLAG_VIDEO; the AV constructor stores 0x01 | 0x02 = 3.
     */
    public int flags;

    /**
     * Bit 0 means the side sends and bit 1 means it receives, so SENDRECV (3) is SENDONLY (1) |
     * RECVONLY (2). isModeSend and isModeRecv test exactly these two bits.
     */
    public static final int MEDIA_MODE_INACTIVE = 0;    //neither send or receive
    public static final int MEDIA_MODE_SENDONLY = 1;
    public static final int MEDIA_MODE_RECVONLY = 2;
    public static final int MEDIA_MODE_SENDRECV = 3;

    public static final int MEDIA_FLAG_AUDIO = 0x01;
    public static final int MEDIA_FLAG_VIDEO = 0x02;

    public static class Config {
        public String addr;
        public int port;
        public int mode;

        public Config(String addr, int port, int mode) {
            this.addr = addr;
            this.port = port;
            this.mode = mode;
        }
    }

    /**
     * RTP payload
     */
    public static class Payload {
        public int type;
        public String rtpmap;
        public String fmtp;

        public Payload(int type, String rtpmap, String fmtp) {
            this.type = type;
            this.rtpmap = rtpmap;
            this.fmtp = fmtp;
        }
    }

    // the constructor you should use to create an 'audio' or 'video' media object
    public Media(String addr, int flags, Config config) {
        this.addr = addr;
        this.flags = flags;
        this.audio = null;
        this.video = null; // reset usages
        // Flags are compared with ==, not as bits. Passing 3 (or any value other than 1 or 2) here
        // leaves both audio and video null while flags still records the value, so combined media
        // must use the AV constructor.
        if (Media.MEDIA_FLAG_AUDIO == flags) {
            audio = new Audio(config, null, null);
        }
        if (Media.MEDIA_FLAG_VIDEO == flags) {
            video = new Video(config, null);
        }
    }

    // the constructor you should use to create an 'AV' media object
    public Media(String addr, Config configAudio, Config configVideo) {
        this.addr = addr;
        this.flags = Media.MEDIA_FLAG_AUDIO | Media.MEDIA_FLAG_VIDEO;
        this.audio = new Audio(configAudio, null, null);
        this.video = new Video(configVideo, null);
    }

    public boolean isMediaMode(int mode) {
        // True only for 0..3; any other int, such as -1 or 4, is outside the defined modes.
        return mode >= Media.MEDIA_MODE_INACTIVE && mode <= Media.MEDIA_MODE_SENDRECV;
    }

    public boolean isModeRecv(int mode) {
        return Media.MEDIA_MODE_RECVONLY == mode || Media.MEDIA_MODE_SENDRECV == mode;
    }

    public boolean isModeSend(int mode) {
        return Media.MEDIA_MODE_SENDONLY == mode || Media.MEDIA_MODE_SENDRECV == mode;
    }

    /**
     * get the matched media mode
     *
     * @param modeLocal  local mode
     * @param modeRemote remote mode
     * @return matched mode. return MEDIA_MODE_INACTIVE if no matched
     */
    public int modeMatched(int modeLocal, int modeRemote) {
        // lls and lrs test whether the local and the remote mode can send; rls and rrs test
        // whether each can receive.
        boolean lls = isModeSend(modeLocal), lrs = isModeSend(modeRemote),
                rls = isModeRecv(modeLocal), rrs = isModeRecv(modeRemote);
        // Each direction needs a sender on one side and a receiver on the other. For local
        // SENDRECV (3) and remote RECVONLY (2): send = true && true, recv = true && false, so the
        // result is SENDONLY (1). Local SENDONLY with remote SENDONLY gives INACTIVE.
        boolean send = lls && rrs, recv = rls && lrs;

        return (send && recv) ? Media.MEDIA_MODE_SENDRECV
                : (send ? Media.MEDIA_MODE_SENDONLY
                : (recv ? Media.MEDIA_MODE_RECVONLY : Media.MEDIA_MODE_INACTIVE));
    }
}
