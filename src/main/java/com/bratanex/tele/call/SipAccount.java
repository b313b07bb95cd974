/*
 * Holds the per-line SIP settings of the device and a shared static list of them, one account per
 * line named "sip" plus a line number. loadAccounts rebuilds that list from the app's
 * SharedPreferences, and saveAccounts writes accounts back under keys "<line>_<field>" and
 * broadcasts a change. syncConfig parses a text of brace-delimited line blocks into new accounts
 * and hands them to saveAccounts. The static finders read the shared list, so loadAccounts, or
 * findLabel, which loads on demand, must run before them. Each account keeps a SipProfile for
 * credentials, an ordered audio codec list and a VideoConfig, and toJson and toString render it as
 * text.
 */
package com.bratanex.tele.call;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bratanex.dialer.DeviceProfile;
import com.bratanex.sip.Media;
import com.bratanex.sip.SipProfile;
import com.bratanex.tele.web.WebManager;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;

import java.util.ArrayList;
import java.util.List;

public class SipAccount {

	/**
	 * Indexed by the transport code: 0 is UDP, 1 TCP and 2 TLS, the same codes syncConfig accepts
	 * and preferences store.
	 */
	static final String[] TRANSPORT_NAMES = { "UDP", "TCP", "TLS" };

	private String lineId, label;
	private int lineNumber;

	private SipProfile profile;
	private int transport;
	private boolean rfc3262;
	private int dtmfType;
	private List<Media.Payload> audioPayloads;
	private VideoConfig video;
	private String area;
	private String extPrefix;
	private boolean autoAnswer, bindEnable, stripInMobileZero;

	/**
	 * Shared by every static finder. It is null until loadAccounts first runs, and after that the
	 * same list object is cleared and refilled on each reload.
	 */
	private static List<SipAccount> accounts;

	/**
	 * Loads the list on first use, then matches the line id ignoring case; returns null when no
	 * line matches.
	 */
	public static String findLabel(Context ctx, String sipline) {
		if(accounts==null) {
			loadAccounts(ctx);
		}
		for(int i=0; i<accounts.size(); i++) {
			if(accounts.get(i).lineId.equalsIgnoreCase(sipline)) {
				return accounts.get(i).label;
			}
		}
		return null;
	}

	/**
	 * Empty strings become null, so the profile holds either null or non-empty text, and the
	 * getters turn null back into "". The line name must be "sip" followed by digits: "sip2" gives
	 * lineNumber 2, while a shorter name or a non-numeric tail makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public SipAccount(String lineName, String label, String userName, String userId,
		String domain, String passWord, String displayName, String proxy, int expires,
		boolean bindEnable) {

		if(StringUtil.isEmpty(userName)) {
			userName = null;
		}
		if(StringUtil.isEmpty(passWord)) {
			passWord = null;
		}
		if(StringUtil.isEmpty(domain)) {
			domain = null;
		}
		if(StringUtil.isEmpty(userId)) {
			userId = null;
		}
		if(StringUtil.isEmpty(proxy)) {
			proxy = null;
		}

		this.lineId = lineName;
		// An empty label falls back to the user name, which may itself be null after the steps
		// above.
		this.label = (label==null || label.length()<1)? userName : label;
		this.lineNumber = Integer.parseInt(lineName.substring(3));
		this.profile = new SipProfile(userName, passWord, domain, userId, displayName, proxy, expires);
		this.rfc3262 = true;
		this.audioPayloads = new ArrayList<Media.Payload>();
		this.video = new VideoConfig();
		this.area = null;
		this.extPrefix = null;
		this.autoAnswer = false;
		this.stripInMobileZero = true;
		this.bindEnable = bindEnable;
	}

	/**
	 * Reads the quoted value after key in one flat block. For key "line" in {"line":"sip2"}, the
	 * key is found, then the next ':', and two is added to skip the colon and the opening quote;
	 * the text up to the next '"' gives "sip2". Returns "" for an empty value, and null when the
	 * key, colon or closing quote is missing or the value reads "null" in any case. The key is
	 * found by plain substring search, so the first place its text occurs in the block is used.
	 */
	private static String extractValue(String lineBlk, String key) {
		int p1 = lineBlk.indexOf(key);
		if(p1>=0) {
			// the value starts two chars after the colon, past the opening quote
			p1 = lineBlk.indexOf(':', p1) + 2;
			// indexOf gives -1 when no colon follows, which becomes 1 after the addition, so
			// anything below 2 means no colon.
			if(p1>=2) {
				int p2 = lineBlk.indexOf('"', p1);
				if(p2==p1) {
					return "";
				}
				if(p2>p1) {
					String value = lineBlk.substring(p1, p2);
					if(!"null".equalsIgnoreCase(value)) {
						return value;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Creates one account per line, from sip1 up to the count in DeviceProfile.deviceType. Each
	 * field has a default for a missing key: expires 3600, transport 0, dtmf type 2, video mode 2,
	 * size 3 and rate 1. Returns the shared list itself, so a caller's reference also reflects
	 * later reloads.
	 */
	public static List<SipAccount> loadAccounts(Context ctx) {
		if(accounts==null) {
			accounts = new ArrayList<SipAccount>();
		} else {
			accounts.clear();
		}

		// MODE_MULTI_PROCESS asks Android to re-check the file for changes written by other
		// processes.
		SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_MULTI_PROCESS);
		for(int i=1; i<=DeviceProfile.deviceType; ++i) {
			String lineStr = "sip" + i;
			String label = pref.getString(lineStr+"_label", null);
			String userName = pref.getString(lineStr+"_userName", null);
			String userId = pref.getString(lineStr+"_userid", null);
			String domain = pref.getString(lineStr+"_domain", null);
			String passWord = pref.getString(lineStr+"_passwd", null);
			String displayName = pref.getString(lineStr+"_dispname", null);
			String proxy = pref.getString(lineStr+"_proxy", null);
			int expires = pref.getInt(lineStr+"_expires", 3600);
			boolean bindEnable = pref.getBoolean(lineStr+"_bindEnable", false);

			if(label==null || label.length()<1) {
				label = userName;
			}
			SipAccount sa = new SipAccount(
				lineStr, label, userName, userId, domain, passWord,
				displayName, proxy, expires, bindEnable
				);
			// setTransport ignores codes outside 0 to 2, so a bad stored value leaves the field at
			// 0.
			int transport = pref.getInt(lineStr+"_transport", 0);
			sa.setTransport(transport);
			sa.rfc3262 = pref.getBoolean(lineStr+"_rfc3262", true);
			sa.autoAnswer = pref.getBoolean(lineStr+"_autoAnswer", false);
			sa.area = pref.getString(lineStr+"_area", null);
			sa.extPrefix = pref.getString(lineStr+"_ext", null);
			sa.stripInMobileZero = pref.getBoolean(lineStr+"_stripInMobileZero", true);
			// A stored value outside 0 to 2 is dropped by setDtmfType, leaving the field at its
			// initial 0 rather than this default of 2.
			sa.setDtmfType(pref.getInt(lineStr+"_dtmfType", 2));
			String payloads = pref.getString(lineStr+"_audioPayloads", null);
			// An empty stored codec list falls back to this default, and the order of names in the
			// string becomes the order of the payload list.
			if(payloads==null || payloads.length()<1) {
				payloads = "G729;G722;PCMA;PCMU;opus;iLBC;GSM";
			}
			sa.setAudioPayloads(payloads);
			// VideoConfig drops out-of-range values. Changing the size also resets the video
			// codecs to h264 alone, so the video payloads are applied after it.
			sa.setVideoMode(pref.getInt(lineStr+"_videoMode", 2));
			sa.setVideoSize(pref.getInt(lineStr+"_videoSize", 3));
			sa.setVideoRate(pref.getInt(lineStr+"_videoRate", 1));
			payloads = pref.getString(lineStr+"_videoPayloads", null);
			if(payloads==null || payloads.length()<1) {
				payloads = "h264";
			}
			sa.setVideoPayloads(payloads);

			accounts.add(sa);
		}

		return accounts;
	}

	/**
	 * Writes a single string key with commit, so the value is on disk when this returns; a null
	 * value removes the key.
	 */
	private static void putPref(Context ctx, String key, String value) {
		SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor pe = pref.edit();
		pe.putString(key, value);
		pe.commit();
	}

	/**
	 * Writes every field of each account into one editor and commits once. It then broadcasts an
	 * intent with act "SIPACC" through SysUtil.sendDialerBroadcast so other components can react.
	 * It does not touch the shared list; a later loadAccounts reads the new values.
	 */
	public static void saveAccounts(String caller, Context ctx, List<SipAccount> accList) {
		LogUtil.logError("ZiTEL.SipCfg", caller+".setAccounts: "+ accList.size());
		if(accList==null) {
			return;
		}
		SharedPreferences.Editor pe;
		SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_MULTI_PROCESS);
		pe = pref.edit();
		for(int i=0; i<accList.size(); ++i) {
			String lineId = accList.get(i).lineId;
			// Only ids of "sip" followed by a digit from 1 to 9 are stored. "sip0" and "line1" are
			// logged and skipped, while "sip10" passes this test.
			if(lineId==null || lineId.length()<4
				|| !lineId.startsWith("sip")
				|| lineId.charAt(3)<'1' || lineId.charAt(3)>'9') {

				LogUtil.logError("ZiTEL.SipCfg", "invalid sipid="+accList.get(i).lineId);
				continue;
			}
			LogUtil.logWarn("ZiTEL.SipCfg", caller+".setAccounts: "+ lineId);
			// putString with a null value removes the key, so a null field reads back as its
			// loadAccounts default.
			pe.putString(lineId+"_label", accList.get(i).label);
			pe.putString(lineId+"_userName", accList.get(i).profile.userName);
			pe.putString(lineId+"_userid", accList.get(i).profile.userId);
			pe.putString(lineId+"_domain", accList.get(i).profile.domain);
			pe.putString(lineId+"_passwd", accList.get(i).profile.passWord);
			pe.putInt(lineId+"_transport", accList.get(i).transport);
			pe.putString(lineId+"_dispname", accList.get(i).profile.displayName);
			pe.putString(lineId+"_proxy", accList.get(i).profile.proxy);
			pe.putInt(lineId+"_expires", accList.get(i).profile.expires);
			pe.putBoolean(lineId+"_rfc3262", accList.get(i).rfc3262);
			pe.putInt(lineId+"_dtmfType", accList.get(i).dtmfType);
			pe.putString(lineId+"_audioPayloads", accList.get(i).getAudioPayloads());
			pe.putInt(lineId+"_videoMode", accList.get(i).getVideoMode());
			pe.putInt(lineId+"_videoSize", accList.get(i).getVideoSize());
			pe.putInt(lineId+"_videoRate", accList.get(i).getVideoRate());
			pe.putString(lineId+"_videoPayloads", accList.get(i).getVideoPayloads());
			pe.putString(lineId+"_area", accList.get(i).area);
			pe.putString(lineId+"_ext", accList.get(i).extPrefix);
			pe.putBoolean(lineId+"_autoAnswer", accList.get(i).autoAnswer);
			pe.putBoolean(lineId+"_stripInMobileZero", accList.get(i).stripInMobileZero);
			pe.putBoolean(lineId+"_bindEnable", accList.get(i).bindEnable);
		}
		// One commit applies every line's changes together before the broadcast goes out.
		pe.commit();

		Bundle data = new Bundle();
		Intent intent = new Intent("bratanex.dialer.ACTION");
		data.putString("act", "SIPACC");
		intent.putExtras(data);
		SysUtil.sendDialerBroadcast(ctx, intent);
	}

	/**
	 * Scans for each '{' and the next '}' and parses the text between them as one line block, so
	 * blocks cannot nest and values cannot contain braces. Each valid block becomes a new account
	 * with bindEnable false, and the list goes to saveAccounts, which stores it and broadcasts.
	 * Null input does nothing.
	 */
	public static void syncConfig(Context ctx, String jsonStr) {
		if(jsonStr==null) {
			return;
		}
		LogUtil.logError("ZiTEL.SipCfg", "syncConfig: "+jsonStr.length());
		String label, lineId, userName, userId, domain, passWord;
		String displayName, proxy, transport, rfc3262, dtmf;
		String audioPayloads, videoPayloads, videoMode, autoAnswer;
		String videoSize, videoRate;
		int expires;
		int p1, p2 = 0;
		List<SipAccount> accList = new ArrayList<SipAccount>();
		// Each search starts at p2, so after any block, even a rejected one, scanning resumes from
		// its closing brace.
		for(;;) {
			p1 = jsonStr.indexOf('{', p2);
			if(p1<0) {
				break;
			}
			p2 = jsonStr.indexOf('}', p1);
			if(p2<p1) {
				break;
			}
			String lineBlk = jsonStr.substring(p1, p2+1);
			lineId = extractValue(lineBlk, "line");
			// Requires an id of at least four characters whose tail StringUtil.isNumeric accepts,
			// so the constructor's parseInt has a tail to read. The "sip" prefix is checked later,
			// in saveAccounts.
			if(lineId==null || lineId.length()<4 || !StringUtil.isNumeric(lineId.substring(3))) {
				LogUtil.logError("ZiTEL.SipCfg", "invalid sipid="+lineId);
				continue;
			}
			label = extractValue(lineBlk, "label");
			userName = extractValue(lineBlk, "username");
			userId = extractValue(lineBlk, "userid");
			passWord = extractValue(lineBlk, "password");
			domain = extractValue(lineBlk, "domain");
			displayName = extractValue(lineBlk, "displayname");
			// A numeric expires below 30 is raised to 30, so "10" becomes 30; a missing or
			// non-numeric value keeps 3600.
			expires = 3600;
			String exp = extractValue(lineBlk, "expires");
			if(StringUtil.isNumeric(exp)) {
				expires = Integer.parseInt(exp);
				if(expires<30) {
					expires = 30;
				}
			}
			proxy = extractValue(lineBlk, "proxy");
			if(label==null || label.length()<1) {
				label = userName;
			}
			SipAccount sa = new SipAccount(
				lineId, label, userName, userId, domain, passWord, 
				displayName, proxy, expires, false
				);
			// Accepts either the numeric code or the name; any other value, including a missing
			// key, selects 0 (UDP).
			transport = extractValue(lineBlk, "transport");
			if("0".equals(transport) || "UDP".equals(transport)) {
				sa.setTransport(0);
			} else if("1".equals(transport) || "TCP".equals(transport)) {
				sa.setTransport(1);
			} else if("2".equals(transport) || "TLS".equals(transport)) {
				sa.setTransport(2);
			} else {
				sa.setTransport(0);
			}
			rfc3262 = extractValue(lineBlk, "rfc3262");
			// Only "1" or "true" turn the flag on, so a block without the key stores false,
			// whereas loadAccounts defaults it to true.
			sa.setRfc3262Flag("1".equals(rfc3262) || "true".equals(rfc3262));
			sa.area = extractValue(lineBlk, "area");
			sa.extPrefix = extractValue(lineBlk, "ext");
			autoAnswer = extractValue(lineBlk, "autoAnswer");
			sa.setAutoAnswer("true".equalsIgnoreCase(autoAnswer));
			// The autoAnswer variable is reused here. stripInMobileZero stays on unless the value
			// is "false" in any case, so a missing key gives true.
			autoAnswer = extractValue(lineBlk, "stripInMobileZero");
			sa.setStripInMobileZero(!"false".equalsIgnoreCase(autoAnswer));
			// "0" or "RFC2833" gives 0, "1" or "SIP INFO" gives 1, and any other or missing value
			// gives 2.
			dtmf = extractValue(lineBlk, "dtmf");
			if("0".equals(dtmf) || "RFC2833".equals(dtmf)) {
				sa.setDtmfType(0);
			} else if("1".equals(dtmf) || "SIP INFO".equals(dtmf)) {
				sa.setDtmfType(1);
			} else {
				sa.setDtmfType(2);
			}
			// A missing key leaves the list empty. It is then saved as "", and loadAccounts
			// replaces that with the default codec string.
			audioPayloads = extractValue(lineBlk, "audioPayloads");
			sa.setAudioPayloads(audioPayloads);
			videoMode = extractValue(lineBlk, "videoMode");
			if(StringUtil.isNumeric(videoMode)) {
				sa.setVideoMode(Integer.parseInt(videoMode));
			}
			videoSize = extractValue(lineBlk, "videoSize");
			if(StringUtil.isNumeric(videoSize)) {
				// A changed size rebuilds the video list as h264 alone, so videoPayloads is
				// applied after it.
				sa.video.setSize(lineId, Integer.parseInt(videoSize));
			}
			// As with audio, a missing key keeps whatever list the size step built, which is empty
			// if the size stayed at its initial 3.
			videoPayloads = extractValue(lineBlk, "videoPayloads");
			sa.setVideoPayloads(videoPayloads);
			videoRate = extractValue(lineBlk, "videoRate");
			if(StringUtil.isNumeric(videoRate)) {
				sa.video.setRate(Integer.parseInt(videoRate));
			}

			accList.add(sa);
		}

		saveAccounts("sync", ctx, accList);
	}

	/**
	 * Matches on the numeric line number, so 2 finds "sip2". Returns false for numbers of 0 or
	 * less, an unloaded list or no match.
	 */
	public static boolean isBindEnableByNumber(int ln) {
		if(ln>0 && accounts!=null) {
			for(int i=0; i<accounts.size(); i++) {
				if(accounts.get(i).lineNumber==ln) {
					return accounts.get(i).bindEnable;
				}
			}
		}
		return false;
	}

	/**
	 * This and the two finders below read the shared list without loading it, so loadAccounts must
	 * have run first or accounts.size() throws NullPointerException. Returns null if no line
	 * matches.
	 */
	public static String findArea(String lineId) {
		for(int i=0; i<accounts.size(); i++) {
			if(accounts.get(i).lineId.equalsIgnoreCase(lineId)) {
				return accounts.get(i).area;
			}
		}
		return null;
	}

	public static String findExtPrefix(String lineId) {
		for(int i=0; i<accounts.size(); i++) {
			if(accounts.get(i).lineId.equalsIgnoreCase(lineId)) {
				return accounts.get(i).extPrefix;
			}
		}
		return null;
	}

	/**
	 * Returns false when no line matches, although accounts default to true.
	 */
	public static boolean findStripInMobileZero(String lineId) {
		boolean res = false;
		for(int i=0; i<accounts.size(); i++) {
			if(accounts.get(i).lineId.equalsIgnoreCase(lineId)) {
				res = accounts.get(i).stripInMobileZero;
				break;
			}
		}
		return res;
	}

	/**
	 * Returns null for a null id, an unloaded list or no match; matching ignores case.
	 */
	public static SipAccount findAccount(String sipline) {
		if(sipline!=null && accounts!=null) {
			for(int i=0; i<accounts.size(); i++) {
				if(sipline.equalsIgnoreCase(accounts.get(i).lineId)) {
					return accounts.get(i);
				}
			}
		}
		return null;
	}

	public boolean isStripInMobileZero() {
		return stripInMobileZero;
	}

	/**
	 * True only when both the user name and the domain are non-empty; a password is not required.
	 */
	public boolean hasCredentials() {
		return (profile.userName!=null && profile.userName.length()>0)
			&& (profile.domain!=null && profile.domain.length()>0);
	}

	/**
	 * Null strings become "" and flags become 1 or 0. registerStatus is "2" without credentials,
	 * "1" when WebManager.getSipStatus is negative, and "0" otherwise. Some keys differ from the
	 * names syncConfig reads, such as "exp", "auto_answer" and "ext_enable". A null extPrefix is
	 * written as the text null, which extractValue maps back to null.
	 */
	public String toJson() {
		String username = getUserName();
		if(username==null) {
			username = "";
		}
		String userid = getUserId();
		if(userid==null) {
			userid = "";
		}
		String password = getPassword();
		if(password==null) {
			password = "";
		}
		String domain = getDomain();
		if(domain==null) {
			domain = "";
		}
		String displayname = getDisplayName();
		if(displayname==null) {
			displayname = "";
		}
		String proxy = getProxy();
		if(proxy==null) {
			proxy = "";
		}
		String audioPayloads = getAudioPayloads();
		if(audioPayloads==null) {
			audioPayloads = "";
		}
		String videoPayloads = getVideoPayloads();
		if(videoPayloads==null) {
			videoPayloads = "";
		}
		String area = getArea();
		if(area==null) {
			area = "";
		}
		String lb = label;
		if(lb==null) {
			lb = "";
		}
		int bind = bindEnable? 1 : 0;
		int r3262 = rfc3262? 1 : 0;
		int smz = isStripInMobileZero()? 1 : 0;
		String stat;
		if(!hasCredentials()) {
			stat = "2";
		} else {
			int status = WebManager.getSipStatus(lineId);
			if(status<0) {
				stat = "1";
			} else {
				stat = "0";
			}
		}
		int dtmf = getDtmfType();
		int autoAnswer = isAutoAnswer()? 1 : 0;
		StringBuffer buff = new StringBuffer(256);
		buff.append("{\"line\":\"");
		buff.append(lineId);
		buff.append("\",\"registerStatus\":\"");
		buff.append(stat);
		buff.append("\",\"label\":\"");
		buff.append(lb);
		buff.append("\",\"username\":\"");
		buff.append(username);
		buff.append("\",\"userid\":\"");
		buff.append(userid);
		buff.append("\",\"password\":\"");
		buff.append(password);
		buff.append("\",\"domain\":\"");
		buff.append(domain);
		buff.append("\",\"transport\":\"");
		buff.append(getTransport());
		buff.append("\",\"displayname\":\"");
		buff.append(displayname);
		buff.append("\",\"proxy\":\"");
		buff.append(proxy);
		buff.append("\",\"exp\":\"");
		buff.append(getExpires());
		buff.append("\",\"audioPayloads\":\"");
		buff.append(audioPayloads);
		buff.append("\",\"videoPayloads\":\"");
		buff.append(videoPayloads);
		buff.append("\",\"videoMode\":\"");
		buff.append(getVideoMode());
		buff.append("\",\"auto_answer\":\"");
		buff.append(autoAnswer);
		buff.append("\",\"dtmf\":\"");
		buff.append(dtmf);
		buff.append("\",\"area\":\"");
		buff.append(area);
		buff.append("\",\"wipe_prefix\":\"");
		buff.append(smz);
		buff.append("\",\"ext_enable\":\"");
		buff.append(bind);
		buff.append("\",\"videoSize\":\"");
		buff.append(video.getSize());
		buff.append("\",\"videoRate\":\"");
		buff.append(video.getRate());
		buff.append("\",\"rfc3262\":\"");
		buff.append(r3262);
		buff.append("\",\"extPrefix\":\"");
		buff.append(getExtPrefixValue());
		buff.append("\"}");
		return buff.toString();
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Ignores codes outside 0 to 2; the equality check only skips a write that would change
	 * nothing.
	 */
	public void setTransport(int transport) {
		if(transport!=this.transport && transport>=0 && transport<3) {
			this.transport = transport;
		}
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRfc3262(boolean rfc3262) {
		if(rfc3262!=this.rfc3262) {
			this.rfc3262 = rfc3262;
		}
	}

	public String getLineId() {
		return lineId;
	}

	/**
	 * Only values above 30 are taken, so 30 itself is ignored here, although syncConfig stores 30
	 * as its minimum.
	 */
	public void setExpires(int seconds) {
		if(seconds>30) {
			profile.expires = seconds;
		}
	}

	/**
	 * Does nothing when both values are null. Otherwise, on a change, it stores the new area, with
	 * "" mapped to null, and writes it straight to preferences, where null removes the key.
	 */
	public void setAreaAndSave(Context ctx, String area) {
		if(area==null && this.area==null) {
			return;
		}
		if(this.area==null || !this.area.equals(area)) {
			this.area = area;
			if(this.area!=null && this.area.length()<1) {
				this.area = null;
			}
			putPref(ctx, lineId+"_area", this.area);
		}
	}

	public void setUserName(String userName) {
		if(userName==null || userName.length()<1) {
			userName = null;
		}
		profile.userName = userName;
	}

	public void setAutoAnswer(boolean autoAnswer) {
		if(this.autoAnswer != autoAnswer) {
			this.autoAnswer = autoAnswer;
		}
	}

	public SipProfile getProfile() {
		return profile;
	}

	/**
	 * Only 0, 1 or 2 are taken; syncConfig maps RFC2833 to 0 and SIP INFO to 1.
	 */
	public void setDtmfType(int dtmfType) {
		if(dtmfType!=this.dtmfType && dtmfType>=0 && dtmfType<=2) {
			this.dtmfType = dtmfType;
		}
	}

	public void setUserId(String userId) {
		if(userId==null || userId.length()<1) {
			userId = null;
		}
		profile.userId = userId;
	}

	public void setBindEnable(boolean bindEnable) {
		if(this.bindEnable != bindEnable) {
			this.bindEnable = bindEnable;
		}
	}

	public VideoConfig getVideo() {
		return video;
	}

	public void setVideoMode(int videoMode) {
		video.setMode(videoMode);
	}

	public void setDomain(String domain) {
		if(domain==null || domain.length()<1) {
			domain = null;
		}
		profile.domain = domain;
	}

	public void setRfc3262Flag(boolean rfc3262) {
		this.rfc3262 = rfc3262;
	}

	public String getUserName() {
		return (profile.userName==null)? "" : profile.userName;
	}

	public void setVideoSize(int videoSize) {
		video.setSize(lineId, videoSize);
	}

	public void setPassword(String pwd) {
		if(pwd==null || pwd.length()<1) {
			pwd = null;
		}
		profile.passWord = pwd;
	}

	public void setStripInMobileZero(boolean stripInMobileZero) {
		if(this.stripInMobileZero != stripInMobileZero) {
			this.stripInMobileZero = stripInMobileZero;
		}
	}

	public String getUserId() {
		return (profile.userId==null)? "" : profile.userId;
	}

	public void setVideoRate(int videoRate) {
		video.setRate(videoRate);
	}

	public void setDisplayName(String displayName) {
		if(displayName==null || displayName.length()<1) {
			displayName = null;
		}
		profile.displayName = displayName;
	}

	public String getDomain() {
		return (profile.domain==null)? "" : profile.domain;
	}

	public void setProxy(String proxy) {
		if(proxy==null || proxy.length()<1) {
			proxy = null;
		}
		profile.proxy = proxy;
	}

	public String getPassword() {
		return (profile.passWord==null)? "" : profile.passWord;
	}

	/**
	 * Replaces the list with one payload per known codec name, matched ignoring case, in the order
	 * given. Unknown names are dropped, and a null string leaves the list untouched. "opus;PCMU"
	 * gives opus on payload type 96, then PCMU on 0; opus and iLBC also carry fmtp parameters.
	 */
	public void setAudioPayloads(String codecStr) {
		if(codecStr==null) {
			return;
		}
		audioPayloads.clear();
		String[] codecs = codecStr.split(";");
		for(int i=0; i<codecs.length; ++i) {
			if("opus".equalsIgnoreCase(codecs[i])) {
				audioPayloads.add(new Media.Payload(96, "opus/48000/2", "useinbandfec=1"));
			} else if("iLBC".equalsIgnoreCase(codecs[i])) {
				audioPayloads.add(new Media.Payload(97, "iLBC/8000", "mode=20"));
			} else if("G729".equalsIgnoreCase(codecs[i])) {
				audioPayloads.add(new Media.Payload(18, "G729/8000", null));
			} else if("G722".equalsIgnoreCase(codecs[i])) {
				audioPayloads.add(new Media.Payload(9, "G722/16000", null));
			} else if("GSM".equalsIgnoreCase(codecs[i])) {
				audioPayloads.add(new Media.Payload(3, "GSM/8000", null));
			} else if("PCMA".equalsIgnoreCase(codecs[i])) {
				audioPayloads.add(new Media.Payload(8, "PCMA/8000", null));
			} else if("PCMU".equalsIgnoreCase(codecs[i])) {
				audioPayloads.add(new Media.Payload(0, "PCMU/8000", null));
			}
		}
	}

	public int getTransport() {
		return this.transport;
	}

	/**
	 * Null leaves the video list as it is; otherwise VideoConfig rebuilds the list for its current
	 * size.
	 */
	public void setVideoPayloads(String paySize) {
		if(paySize==null) {
			return;
		}
		video.setPayloads(lineId, paySize);
	}

	/**
	 * Clamps an out-of-range code into the array and stores the clamped value back in the field
	 * before indexing.
	 */
	public String getTransportName() {
		if(transport<0) {
			transport = 0;
		} else if(transport>2) {
			transport = 2;
		}
		return TRANSPORT_NAMES[transport];
	}

	public String getDisplayName() {
		return (profile.displayName==null)? "" : profile.displayName;
	}

	public void setArea(String area) {
		this.area = area;
		if(this.area!=null && this.area.length()<1) {
			this.area = null;
		}
	}

	public String getProxy() {
		return (profile.proxy==null)? "" : profile.proxy;
	}

	public void setExtPrefix(String ext) {
		this.extPrefix = ext;
		if(this.extPrefix!=null && this.extPrefix.length()<1) {
			this.extPrefix = null;
		}
		LogUtil.logDebug("ZiTEL.SipCfg", "setExtPrefix: "+extPrefix);
	}

	public int getExpires() {
		return profile.expires;
	}

	public boolean isRfc3262() {
		return rfc3262;
	}

	public boolean isAutoAnswer() {
		return autoAnswer;
	}

	public boolean isBindEnable() {
		return bindEnable;
	}

	public int getDtmfType() {
		return dtmfType;
	}

	/**
	 * Returns the live list, so any change a caller makes alters this account's codecs.
	 */
	public List<Media.Payload> getAudioPayloadList() {
		return this.audioPayloads;
	}

	/**
	 * Joins each rtpmap name up to its first '/' with ';', so "opus/48000/2" yields "opus".
	 * Feeding the result back into setAudioPayloads rebuilds the same list.
	 */
	public String getAudioPayloads() {
		StringBuffer buff = new StringBuffer();
		for(int i=0; i<audioPayloads.size(); ++i) {
			if(i>0) {
				buff.append(';');
			}
			String name = audioPayloads.get(i).rtpmap;
			int p1 = name.indexOf('/');
			if(p1>0) {
				name = name.substring(0, p1);
			}
			buff.append(name);
		}
		return buff.toString();
	}

	public int getVideoMode() {
		return video.getMode();
	}

	/**
	 * Dumps every field through the getters, so null profile strings show as "". Label, area and
	 * ext are appended directly and print as null when unset.
	 */
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer(256);
		buff.append("{\"line\":\"");
		buff.append(lineId);
		buff.append("\",\"label\":\"");
		buff.append(label);
		buff.append("\",\"username\":\"");
		buff.append(getUserName());
		buff.append("\",\"userid\":\"");
		buff.append(getUserId());
		buff.append("\",\"password\":\"");
		buff.append(getPassword());
		buff.append("\",\"domain\":\"");
		buff.append(getDomain());
		buff.append("\",\"transport\":\"");
		buff.append(getTransport());
		buff.append("\",\"displayname\":\"");
		buff.append(getDisplayName());
		buff.append("\",\"proxy\":\"");
		buff.append(getProxy());
		buff.append("\",\"expires\":\"");
		buff.append(getExpires());
		buff.append("\",\"rfc3262\":\"");
		buff.append(isRfc3262());
		buff.append("\",\"videoMode\":\"");
		buff.append(getVideoMode());
		buff.append("\",\"audioPayloads\":\"");
		buff.append(getAudioPayloads());
		buff.append("\",\"videoPayloads\":\"");
		buff.append(getVideoPayloads());
		buff.append("\",\"videoSize\":\"");
		buff.append(video.getSize());
		buff.append("\",\"videoRate\":\"");
		buff.append(video.getRate());
		buff.append("\",\"dtmf\":\"");
		buff.append(getDtmfType());
		buff.append("\",\"area\":\"");
		buff.append(getArea());
		buff.append("\",\"ext\":\"");
		buff.append(getExtPrefixValue());
		buff.append("\",\"autoAnswer\":\"");
		buff.append(isAutoAnswer());
		buff.append("\",\"stripInMobileZero\":\"");
		buff.append(isStripInMobileZero());
		buff.append("\"}");

		return buff.toString();
	}

	public int getVideoSize() {
		return video.getSize();
	}

	public int getVideoRate() {
		return video.getRate();
	}

	public List<Media.Payload> getVideoPayloadList() {
		return video.getPayloadList();
	}

	public String getVideoPayloads() {
		return video.getPayloads();
	}

	public String getArea() {
		return area;
	}

	public String getExtPrefixValue() {
		return extPrefix;
	}
}
