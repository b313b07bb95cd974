/*
 * Declares a native WAV-to-MP3 encode call and a progress callback that only logs its value.
 */
package com.bratanex.extra;

import com.bratanex.util.LogUtil;

public class Mp3Encoder {
	private static final String TAG = "ZiMP3.Encoder";

	public void setProgress(int progress) {
		LogUtil.logDebug(TAG, "setProgress " + progress);

	}

	public static native int encode(String wavFullPath, String mp3FullPath, int bitRate);

}
