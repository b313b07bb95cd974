/*
 * Keeps one line's video settings as indexes into fixed tables: size picks the frame width, height
 * and H.264 level, and rate picks the bitrate. Setters drop out-of-range indexes. setPayloads
 * builds the H.264 payload from the current size, so a size change rebuilds the payload list.
 */
package com.bratanex.tele.call;

import android.hardware.Camera;
import android.os.Build;

import com.bratanex.sip.Media;
import com.bratanex.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoConfig {

	private List<Media.Payload> payloads;
	private int mode;
	private int size;
	private int rate;
	private static final int[] VIDEO_WIDTHS = { 320, 352, 528, 640, 704, 1280 };
	private static final int[] VIDEO_HEIGHTS = { 240, 288, 384, 480, 576, 720 };
	private static final int[] H264_LEVELS = { 13, 20, 22, 22, 30, 31 };
	private static final int[] BITRATES = { 393216, 524288, 786432, 1048576, 1572864,
		2097152, 2621440, 3145728, 3670016, 4194304 };

	/**
	 * Reports no camera below Lollipop, and setMode then forces mode 0.
	 */
	private static boolean isCameraSupported() {
		return (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)? (Camera.getNumberOfCameras()>0) : false;
	}

	int getMode() {
		return mode;
	}

	void setMode(int mode) {
		if(!isCameraSupported()) {
			mode = 0;
		}
		if(mode!=this.mode && mode>=0 && mode<=2) {
			this.mode = mode;
		}
	}

	void setSize(String sipline, int size) {
		// Only a changed, in-range size is taken, and it resets the codec list to h264 alone at
		// the new size's level.
		if(size!=this.size && size>=0 && size<VIDEO_WIDTHS.length) {
			this.size = size;
			setPayloads(sipline, "h264");
		}
	}

	/**
	 * Each "h264" entry becomes payload 106, with a profile-level-id ending in StringUtil.toHex of
	 * the size's level; size 3 uses level 22. Other names are ignored.
	 */
	void setPayloads(String sipline, String payloads) {
		if(payloads==null) {
			return;
		}
		if(this.size<0 || this.size>6) {
			this.size = 3;
		}
		this.payloads.clear();
		String[] codecs = payloads.split(";");
		for(int i=0; i<codecs.length; ++i) {
			if("h264".equalsIgnoreCase(codecs[i])) {
				String fmtp = "profile-level-id=4280"
					+ StringUtil.toHex((byte)(VideoConfig.H264_LEVELS[this.size]))
					+ ";level-asymmetry-allowed=1";
				this.payloads.add(new Media.Payload(106, "H264/90000", fmtp));
			}
		}
	}

	List<Media.Payload> getPayloadList() {
		return payloads;
	}

	void setRate(int rate) {
		if(rate!=this.rate && rate>=0 && rate<BITRATES.length) {
			this.rate = rate;
		}
	}

	String getPayloads() {
		StringBuffer buff = new StringBuffer();
		for(int i=0; i<payloads.size(); ++i) {
			if(i>0) {
				buff.append(';');
			}
			String name = payloads.get(i).rtpmap;
			int p1 = name.indexOf('/');
			if(p1>0) {
				name = name.substring(0, p1);
			}
			buff.append(name);
		}
		return buff.toString();
	}

	int getSize() {
		return size;
	}

	int getRate() {
		return rate;
	}

	VideoConfig() {
		payloads = new ArrayList<Media.Payload>();
		this.mode = 2;
		this.size = 3;
		this.rate = 1;
	}

	/**
	 * The default size 3 gives 640 by 480.
	 */
	public int getWidth() {
		if(size<0 || size>6) {
			size = 3;
		}
		return VIDEO_WIDTHS[size];
	}

	public int getHeight() {
		if(size<0 || size>6) {
			size = 3;
		}
		return VIDEO_HEIGHTS[size];
	}

	public int getFrameRate() {
		return 15;
	}

	/**
	 * The default rate 1 gives 524288.
	 */
	public int getBitrate() {
		if(rate<0 || rate>9) {
			rate = 1;
		}
		return BITRATES[rate];
	}

}
