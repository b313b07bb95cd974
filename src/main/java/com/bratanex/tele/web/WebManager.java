/*
 * Serves a web settings page with static methods that read and change the device's telephony
 * setup: network and line status, DSS keys, SIP and PSTN settings, voicemail and recording
 * options, call and recording history, contacts, black/white lists and an enterprise member
 * import. The constructor stores a Context, a Handler and a TeleSession in static fields, and the
 * static methods read those fields, so an instance must be built before any call. Read methods
 * build JSON text by hand, mostly starting with a "return":1 member. Write methods parse the
 * page's JSON through WebJsonUtil or Gson and push the values into SetupOptions, TeleConfig,
 * PstnConfig, SipAccount or DialerDatabase, and some then save settings or send an intent so other
 * components pick up the change.
 */
package com.bratanex.tele.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;

import cn.miberio.pospal.PospalApi;

import com.google.gson.Gson;
import com.bratanex.dialer.DeviceProfile;
import com.bratanex.dialer.DialerApplication;
import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactLoader;
import com.bratanex.dialer.contacts.ContactLookup;
import com.bratanex.dialer.contacts.ContactOperations;
import com.bratanex.dialer.contacts.ContactsSyncManager;
import com.bratanex.dialer.contacts.VCard;
import com.bratanex.dialer.ent.EntAdapter;
import com.bratanex.dialer.ent.EntMember;
import com.bratanex.dialer.tele.CallRecord;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.tele.RecordingLoader;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.dialer.ui.DssKeys;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.TeleSession;
import com.bratanex.tele.call.SipAccount;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.FileUtils;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.StringUtil;
import com.bratanex.util.SysUtil;
import com.bratanex.util.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 供Web页面调用的设置与数据接口
 * */
public class WebManager {
	private static String TAG = "ZiWeb.WebManager";
	/**
	 * Set by the constructor and shared by every static method; these stay null until a WebManager
	 * is created, so an earlier call fails with NullPointerException on first use.
	 */
	private static Context mContext;
	private static Handler handler;
	private static TeleSession teleSession;
	/**
	 * Holds the thread most recently started by importClientMember; a later call replaces the
	 * reference without waiting for or stopping an earlier import.
	 */
	private static Thread mThread;
	
	/**
	 * One call-log row as sent to the page by getSessionRecords; toString renders it as a JSON
	 * object in which only cache_name is escaped, so the other fields are inserted exactly as
	 * given.
	 */
	private static class CallInfo {
		public String number;
		public String date;
		public String duration;
		public String cache_name;
		public String type;
		public String path;
		public String filename;
		public CallInfo(String number, String date, String duration, String cache_name, String type, String path, String filename) {
			this.number = number;
			this.date = date;
			this.duration = duration;
			this.cache_name = cache_name;
			this.type = type;
			this.path = path;
			this.filename = filename;
		}
		@Override
		public String toString() {
			// String.valueOf turns a null cache_name into the text null before escaping;
			// backslashes are doubled first, so the backslashes added in front of quotes are not
			// doubled again.
			return "{\"number\":\"" + number + "\", \"date\":\"" + date + "\", \"type\":\"" + type
					+ "\", \"duration\":\"" + duration + "\", \"cache_name\":\""
					+ String.valueOf(cache_name).replace("\\", "\\\\").replace("\"", "\\\"") + "\", \"path\":\"" + path
					+ "\", \"filename\":\"" + filename + "\"}";
		}
	}
	
	/**
	 * A single number of a black/white list, used by readbwData, importBWlist and exportBWlist;
	 * chked starts false in the constructor.
	 */
	private static class Number {
		String tel;
		boolean chked;
		Number(String tel) {
			this.tel = tel;
			chked = false;
		}
	}
	
	/**
	 * Writes the static fields through this, so each new instance replaces the context, handler
	 * and session that every static method uses.
	 */
	public WebManager(Context mContext, Handler handler, TeleSession teleSession) {
		this.mContext = mContext;
		this.handler = handler;
		this.teleSession = teleSession;
	}
	
	/**
	 * 获取客户端版本,系统版本,网络状态,DNS,IP地址,PSTN和SIP状态
	 * */
	public static String getMachine(){
		// Builds one JSON object in a fixed order: app and OS versions, DHCP network values, PSTN
		// state, one member per matched SIP account, then the MAC address, which closes the
		// object; if the package info cannot be found the method returns an empty string instead.
		PackageManager manager;
		PackageInfo info;
		StringBuffer sb = new StringBuffer();
		//获取客户端的版本号
		String clientversion = "";
		String systemversion = "";
	    manager = mContext.getPackageManager();
        try {
			// Flag 1 is PackageManager.GET_ACTIVITIES; only versionName is read from the result.
			info = manager.getPackageInfo(mContext.getPackageName(), 1);
			clientversion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	    //获取系统的版本号
		systemversion = android.os.Build.VERSION.RELEASE;
		sb.append("{\"return\":1,\"app_v\":\"" + clientversion + "\",\"system_v\":\"" + systemversion + "\",");
		//获取IP地址，DNS等
		WifiManager wm = (WifiManager) mContext.getSystemService(mContext.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wm.getDhcpInfo();
		// A zero lease duration is reported as a static address, any other value as DHCP.
		String static_type = (dhcpInfo.leaseDuration == 0) ? "Static IP" : "DHCP";
		sb.append("\"first_dns\":\"" + intToIP(dhcpInfo.dns1) + "\",\"second_dns\":\"" + intToIP(dhcpInfo.dns2) + "\",\"gateway\":\""
				+ intToIP(dhcpInfo.gateway) + "\",\"ipAddress\":\"" + intToIP(dhcpInfo.ipAddress) + "\",\"netmask\":\"" + intToIP(dhcpInfo.netmask) + "\",\"wan_type\":\""
				+ static_type + "\",");
		//获取PSTN
		int pstnstatus = teleSession.getPstnStatus();
		LogUtil.logError(TAG, "pstnstatus:" + pstnstatus);
		sb.append("\"pstnstatus\":\"" + pstnstatus + "\",");
		sb.append("\"unusepstn\":\"" + PstnConfig.isNotUsePstn() + "\",");
		//获取SIP信息
		String msg = "";
		List<SipAccount> accounts = SipAccount.loadAccounts(mContext);
		// The line passed to getSipStatus comes from the list position (index 0 gives sip1), while
		// the JSON key below comes from the account's toString text, so the status and the key
		// match only when accounts are listed in line order.
		for (int i = 0; i < accounts.size(); i++) {
			SipAccount account = accounts.get(i);
			int status = getSipStatus("sip" + (i + 1));
			// An account without credentials reports Unused; otherwise a non-negative line status
			// means registered. Example: user 100 on domain pbx with status 0 gives
			// 100@pbx:Register Success, and status -1 gives 100@pbx:Register Failed.
			msg = account.hasCredentials() ? (status >= 0 ? "Register Success" : "Register Failed") : "Unused";
			msg = msg.equals("Unused") ? msg : (account.getUserName() + "@" + account.getDomain() + ":" + msg);
			// Only the texts sip1 to sip4 are tested, in that order; an account whose text
			// contains none of them adds no member.
			if (account.toString().indexOf("sip1") != -1) {
				sb.append("\"sip1\":\"" + msg + "\",");
			} else if (account.toString().indexOf("sip2") != -1) {
				sb.append("\"sip2\":\"" + msg + "\",");
			} else if (account.toString().indexOf("sip3") != -1) {
				sb.append("\"sip3\":\"" + msg + "\",");
			} else if (account.toString().indexOf("sip4") != -1) {
				sb.append("\"sip4\":\"" + msg + "\",");
			}
		}
		// This member has no trailing comma and closes the object, so it must stay last.
		sb.append("\"Mac Address\":\"" + wm.getConnectionInfo().getMacAddress() + "\"}");
		return sb.toString();
	}
	
	/**
	 * 将API获得的int类型IP地址(低字节在前)转换为点分格式
	 */
	public static String intToIP(int address) {
		// The int holds the first octet in its lowest byte; each unsigned shift by 8 brings the
		// next octet down and & 0xFF isolates it. Example: 0x0101A8C0 gives 0xC0=192, 0xA8=168,
		// 0x01=1, 0x01=1, so 192.168.1.1.
		int a = address & 0xFF;
		int b = address >>> 8;
		int c = b >>> 8;
		int d = c >>> 8;
		return a + "." + (b & 0xFF) + "." + (c & 0xFF) + "." + (d & 0xFF);
	}
	
	/**
	 * 获取本地的IP
	 * */
	public static String getIPAddr() {
		return NetUtil.getLocalIpAddress();
	}
	
	/**
	 * 获取此手机号码的归属地
	 * */
	public static String getLocalArea(String str){
		// This lookup passes the raw JSON text and only feeds the log line; the value returned
		// comes from the second lookup, which uses the num member.
		LogUtil.logError(TAG, "归属地:" + PhoneNumberLocator.getLocation(mContext, str, (HashMap) null));
		
		// Expects JSON such as {"num":"..."}; a missing num is passed as the text null because of
		// String.valueOf.
		Map map = WebJsonUtil.jsonToMap(str);
		String area = (String) PhoneNumberLocator.getLocation(mContext, String.valueOf(map.get("num")) , (HashMap) null);
		return area;
	}
	
	/**
	 * 获取设备的型号
	 * */
	public static String getModel(){
		StringBuffer sb = new StringBuffer();
		// Uses the same return-1 object shape as the other getters, with Build.MODEL as the only
		// member.
		sb.append("{\"return\":1,\"model\":\"" + android.os.Build.MODEL + "\"}");
		return sb.toString();
	}
	
	/**
	 * 获取SIP的数目，提供给页面获取sip的数目的
	 * */
	public static int getSipCount() {
		// Returns DeviceProfile.deviceType; setSipConfig uses the same value as the number of sipN
		// entries to read.
		return DeviceProfile.deviceType;
	}
	
	/**
	 * 获取SIP账户的标签
	 * @param line: sip1, sip2, sip3,...,sip8
	 * */
	public static String getSipLabel(String line) {
		//JS传过来的参数多了"号,所以去掉
		line = line.replace("\"", "");
		return SipAccount.findLabel(mContext, line);
	}
	
	/**
	 * 获取SIP状态，提供给页面判断SIP的状态的
	 * @param line: sip1, sip2, sip3,...,sip8
	 * */
	public static int getSipStatus(String line) {
		// Callers in this class treat a non-negative status as registered and a negative one as
		// not registered.
		return teleSession.getSipLine().lineStatus(line);
	}
	
	/**
	 * 获取系统语言
	 * */
	public static String getSystemLanguage() {
		String language = mContext.getResources().getConfiguration().locale.getLanguage();
		StringBuffer sb = new StringBuffer();
		sb.append("{\"return\":1,\"language\":\"");
		// Any language code ending in zh maps to zh_CN; every other language maps to en_US.
		if (language.endsWith("zh")) {
			sb.append("zh_CN\"}");
		} else {
			sb.append("en_US\"}");
		}
		return sb.toString();
	}
	
	/**
	 * Web 获取DSS的配置信息
	 * */
	public static String getDSSData() {
		// Reloads the DSS keys from storage before reading. The 48 slots are sent as four nested
		// groups of twelve, list01 to list04, each holding objects keyed key1 to key48 with type,
		// label, value and line.
		DssKeys.load(mContext);
		StringBuffer sb = new StringBuffer();
		sb.append("{\"return\":1,");
		// Groups open before slots 1, 13, 25 and 37 and close after slots 12, 24, 36 and 48; this
		// bracket pattern is repeated in each branch below.
		int cnt = 48;
		for (int i = 1; i < (cnt + 1); i ++) {
			String value = DssKeys.getNumberForSlot(i);
			if (value.length() > 0) {
				// Braces are removed from the stored value before its prefix and parts are read.
				value = value.replace("{", "").replace("}", "");
				//LINE>sip1要处理成 type->LINE, label->SIP账户标签, value->null, line->sip1
				if (value.startsWith("LINE")) {
					// Everything after > is the line name; PSTN gets a fixed Chinese label, and
					// any other line is lower-cased before the label lookup, so LINE>SIP2 looks up
					// sip2.
					String num = value.substring(value.indexOf(">") + 1);
					String label = num.equals("PSTN") ? "固话" : SipAccount.findLabel(mContext, num.toLowerCase());
					if (i == 1) {
						sb.append("\"list01\":{");
					} else if (i == 13) {
						sb.append("\"list02\":{");
					} else if (i==25) {
						sb.append("\"list03\":{");
					} else if(i==37) {
						sb.append("\"list04\":{");
					}
					sb.append("\"key" + i + "\":" + "{\"type\":\"" + "LINE" + "\",\"label\":\"" + label + "\",\"value\":\"" + "null" + "\",\"line\":\"" +  num + "\"}");
					// Slots 12, 24, 36 and 48 end a group and take no comma; every other slot is
					// followed by a comma, and the closing brace of the group is added just below.
					if(i<48 && i!=12 && i!=24 && i!=36){
						sb.append(",");
					}
					if (i == 12) {
						sb.append("},");
					} else if (i == 24) {
						sb.append("},");
					} else if (i == 36) {
						sb.append("},");
					} else if (i == 48) {
						sb.append("}");
					}
				} else if (value.startsWith("DIAL")) {
					//DIAL>NAME/69669@sip1要处理成 type->DIAL, label->NAME, value->69669, line->sip1
					//DIAL>69669@sip1要处理成 type->DIAL, label->null, value->69669, line->sip1
					String label = null;
					String num = null;
					String sip = null;
					int stt = 0;
					// stt ends up one past the index of >; if > is absent indexOf gives -1 and stt
					// becomes 0. Example: DIAL>NAME/69669@sip1 gives stt=5, sep=9 and srv=15, so
					// label NAME, num 69669 and sip sip1.
					stt = value.indexOf(">");
					stt += 1;
					int sep = value.indexOf("/");
					int srv = value.indexOf("@");
					// Both branches use srv as the end index, so the value is expected to contain
					// @ after the number.
					if (sep < 0) {
						num = value.substring(stt, srv);
					} else {
						label = value.substring(stt, sep);
						num = value.substring(sep + 1, srv);
					}
					// When @ is not found, or sits at index 0, sip stays null and is written as
					// the text null.
					if (srv > 0) {
						sip = value.substring(srv + 1);
					}
					if (i == 1) {
						sb.append("\"list01\":{");
					} else if (i == 13) {
						sb.append("\"list02\":{");
					} else if (i==25) {
						sb.append("\"list03\":{");
					} else if(i==37) {
						sb.append("\"list04\":{");
					}
					sb.append("\"key" + i + "\":" + "{\"type\":\"" + "DIAL" + "\",\"label\":\"" + label + "\",\"value\":\"" + num + "\",\"line\":\"" +  sip + "\"}");
					if(i<48 && i!=12 && i!=24 && i!=36){
						sb.append(",");
					}
					if (i == 12) {
						sb.append("},");
					} else if (i == 24) {
						sb.append("},");
					} else if (i == 36) {
						sb.append("},");
					} else if (i == 48) {
						sb.append("}");
					}
				} else if (value.startsWith("PREF")) {
					//PREF>NAME/69669要处理成 type->PREF, label->NAME, value->69669, line->
					String label = null;
					// PREF>NAME/69669 gives label NAME and num 69669; when no / appears after
					// index 0, label stays null and num is all text after >.
					String num = value.substring(value.indexOf(">") + 1);
					if (value.indexOf("/") > 0) {
						label = value.substring(value.indexOf(">") + 1, value.indexOf("/"));
						num = value.substring(value.indexOf("/") + 1);
					}
					if (i == 1) {
						sb.append("\"list01\":{");
					} else if (i == 13) {
						sb.append("\"list02\":{");
					} else if (i==25) {
						sb.append("\"list03\":{");
					} else if(i==37) {
						sb.append("\"list04\":{");
					}
					// PREF keys never carry a line, so line is always the text null.
					sb.append("\"key" + i + "\":" + "{\"type\":\"" + "PREF" + "\",\"label\":\"" + label + "\",\"value\":\"" + num + "\",\"line\":\"" +  "null" + "\"}");
					if(i<48 && i!=12 && i!=24 && i!=36){
						sb.append(",");
					}
					if (i == 12) {
						sb.append("},");
					} else if (i == 24) {
						sb.append("},");
					} else if (i == 36) {
						sb.append("},");
					} else if (i == 48) {
						sb.append("}");
					}
				}
			} else {
				// An empty slot still gets an entry, with all four fields set to the text null, so
				// the page always sees the slot.
				if (i == 1) {
					sb.append("\"list01\":{");
				} else if (i == 13) {
					sb.append("\"list02\":{");
				} else if (i==25) {
					sb.append("\"list03\":{");
				} else if(i==37) {
					sb.append("\"list04\":{");
				}
				sb.append("\"key" + i + "\":" + "{\"type\":\"" + "null" + "\",\"label\":\"" + "null" + "\",\"value\":\"" + "null" + "\",\"line\":\"" +  "null" + "\"}");
				if(i<48 && i!=12 && i!=24 && i!=36){
					sb.append(",");
				}
				if (i == 12) {
					sb.append("},");
				} else if (i == 24) {
					sb.append("},");
				} else if (i == 36) {
					sb.append("},");
				} else if (i == 48) {
					sb.append("}");
				}
			}
		}
		// Closes the outer object opened with the return member.
		sb.append("}");
		LogUtil.logDebug(TAG, sb.toString());
		return sb.toString();
	}
	
	/**
	 * 保存DSS按键配置
	 * */
	public static void setDssKey(String str) {
		// Reads key1 to key48 from the page JSON and keeps only non-empty values as i:value;
		// pairs. Example: key1=LINE>sip1 and key5=PREF>Boss/800 give 1:LINE>sip1;5:PREF>Boss/800;
		// and slots with no value are left out.
		Map map = WebJsonUtil.jsonToMap(str);
		StringBuffer sb = new StringBuffer();
		sb.append("");
		for (int i = 1; i < 49; i++) {
			String key = (String) map.get("key" + i);
			if (key != null && key.length() > 0) {
				sb.append(i + ":" + key + ";");
			}
		}
		// Sets the in-memory key string before saving the same text through DssKeys.save.
		DssKeys.keyString = sb.toString();
		DssKeys.save(mContext, sb.toString());
	}
	
	/**
	 * 获取SIP配置
	 * */
	public static String getSipConfig() {
		// Keys are numbered by list position (index 0 gives sip1) and each value is the account's
		// own toJson text; commas go only between entries.
		List<SipAccount> list = SipAccount.loadAccounts(mContext);
		StringBuffer sb = new StringBuffer();
		sb.append("{\"return\":1,");
		for (int i = 0; i < list.size(); i++) {
			sb.append("\"sip" + (i + 1) + "\":" + list.get(i).toJson());
			if (i < list.size() - 1) {
				sb.append(",");
			}
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Uses the same numbering as getSipConfig, but each value is the account's audio payload text
	 * wrapped in quotes.
	 */
	public static String getSipAudioCodecs() {
		List<SipAccount> list = SipAccount.loadAccounts(mContext);
		StringBuffer sb = new StringBuffer();
		sb.append("{\"return\":1,");
		for (int i = 0; i < list.size(); i++) {
			sb.append("\"sip" + (i + 1) + "\":" +  "\"" + list.get(i).getAudioPayloads() + "\"");
			if (i < list.size() - 1) {
				sb.append(",");
			}
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * 获取本机语音信箱配置
	 * */
	public static String getAudioMessage() {
		StringBuffer sb = new StringBuffer();
		boolean isaa = TeleConfig.hasVoiceMail();
		boolean isar = SetupOptions.autoRecord;
		boolean isnw = TeleConfig.isVoWorkingOff();
		int wst = SetupOptions.workingStartTime;
		int wet = SetupOptions.workingEndTime;
		int sdir = SetupOptions.recordSaveDirSel;
		int delay = TeleConfig.getVoMailDelay();
		// Working times are stored as HHMM integers and split into zero-padded hour and minute
		// strings. Example: 830 gives hour 08 and minute 30; 1705 gives hour 17 and minute 05.
		String wst_us = (wst / 100 < 10) ? ("0" + wst / 100) : (wst / 100 + "");
		String wst_is = ((wst % 100) < 10) ? ("0" + wst % 100) : (wst % 100 + "");
		String wet_us = (wet / 100 < 10) ? ("0" + wet / 100) : (wet / 100 + "");
		String wet_is = ((wet % 100) < 10) ? ("0" + wet % 100) : (wet % 100 + "");
		boolean dele = TeleConfig.isKeepFreeMB();
		// delay is held in milliseconds and sent in whole seconds by integer division, so 2500
		// becomes 2; setAudioMessage multiplies the page value back by 1000.
		sb.append("{\"return\":1,\"isAutoAnswer\":\"" + isaa + "\"" + ",\"sd\":\"" + sdir + "\",\"isAutoRecord\":\"" + isar
				+ "\",\"delay\":\"" + delay / 1000 + "\""
				+ ",\"isOnlyNonWork\":\"" + isnw + "\",\"ws_hh\":\"" + wst_us + "\",\"we_hh\":\"" + wet_us + "\",\"ws_mm\":\"" + wst_is + "\",\"we_mm\":\"" + wet_is 
				+ "\"" + ",\"dele\":\"" + dele + "\"" + "}");
		LogUtil.logError(TAG, sb.toString());
		return sb.toString();
	}
	
	/**
	 * 获取本机所有可用的通道
	 * */
	public static String getAbleLine() {
		StringBuffer sb = new StringBuffer();
		sb.append("{\"return\":1," + "\"pstn\":");
		int s = teleSession.getPstnStatus();
		boolean pstn = PstnConfig.isNotUsePstn();
		// PSTN is reported as available only when its status is non-negative and it is not marked
		// unused.
		if (s > -1 && !pstn) {
			sb.append("\"true\",");
		} else {
			sb.append("\"false\",");
		}
		List<SipAccount> accounts = SipAccount.loadAccounts(mContext);
		// SIP lines follow the rule in getMachine: credentials are required and the line status
		// must be non-negative; the key is sipN by list position.
		for (int i = 0; i < accounts.size(); i++) {
			SipAccount account = accounts.get(i);
			String line = "sip" + (i + 1);
			int ss = getSipStatus(line);
			if (account.hasCredentials()) {
				if (ss >= 0) {
					sb.append("\"" + line + "\":\"" + "true" + "\",");
				} else {
					sb.append("\"" + line + "\":\"" + "false" + "\",");
				}
			} else {
				sb.append("\"" + line + "\":\"" + "false" + "\",");
			}
		}
		String s1 = sb.append("}").toString();
		// Every member was written with a trailing comma; replacing ,} with } removes the last
		// one, which also covers the case of no SIP accounts.
		s1 = s1.replace(",}", "}");
		return s1.toString();
	}
	
	/**
	 * 获取通话记录
	 * */
	public static String getSessionRecords() {
		// Opens the dialer database around the query and closes it in finally. Call-log rows are
		// read newest first, limited to SetupOptions.maxRecents, and each kept row becomes one
		// CallInfo object in the record array; when no row is kept, record is the string null.
		DialerDatabase db  = new DialerDatabase(mContext);
		db.open();
		List<String> recs = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		sb.append("{ \"return\":1,\"record\":");
		boolean found = false;
		int mux = 0;
		Cursor c = null;
		try {
			// The selection is only the type column, so SQLite keeps rows whose type value is
			// non-zero and not null.
			StringBuffer where = new StringBuffer().append("type");
			c = mContext.getContentResolver().query(SimHelper.callLogUri(), SimHelper.callLogColumns(), where.toString(), null,
					"date DESC LIMIT " + SetupOptions.maxRecents);
			if (c != null) {
				c.getColumnIndex("name");
				// The subscription column is looked up only when SimHelper names one; otherwise
				// sim_id stays -1 and the row gets no line label.
				int subidcol = (SimHelper.subIdKey != null) ? c.getColumnIndex(SimHelper.subIdKey) : -1;
				mux = 1;
				// Recordings may be in two directories (selectors 3 and 5); when both resolve to
				// the same path the second is dropped so it is not searched twice.
				String rpath0 = SetupOptions.getDirectory(3);
				String rpath1 = SetupOptions.getDirectory(5);
				if (rpath0 != null && rpath0.equals(rpath1)) {
					rpath1 = null;
				}
				while (c.moveToNext()) {
					long time = c.getLong(1);
					String number = c.getString(2);
					// Rows whose number starts with - are skipped and add nothing to the output.
					if (number.charAt(0) == '-') {
						continue;
					}
					int duration = c.getInt(3);
					// A zero or negative duration is shown as 00:00 and is not formatted.
					String length = duration > 0 ? TimeUtils.formatDuration(duration) : "00:00";
					int sim_id = subidcol > 0 ? c.getInt(subidcol) : -1;
					String label = null;
					// Subscription value 90 is labelled pstn; any other value is reduced by 90 to
					// form the SIP line, so 92 becomes sip2.
					if (sim_id != -1) {
						if (sim_id == 90) {
							label = "pstn";
						} else {
							sim_id -= 90;
							label = "sip" + sim_id;
						}
					}
					// The first six characters of the formatted date name the monthly subfolder,
					// and the recording file name is the call's epoch milliseconds followed by
					// .amr.
					String date1 = TimeUtils.formatDate(time, false).substring(0, 6);
					String date2 = time + ".amr";
					String rpath = null; 
					// The first directory is searched first and the second only when nothing
					// usable was found there; checkRecord and rpath each look in the month
					// subfolder and then in the directory root.
					boolean boo1 = checkRecord(rpath0, date1 + "/", date2);
					if (boo1) {
						rpath = rpath(rpath0, date1 + "/", date2);
					}
					if (!boo1 && rpath1 != null) {
						if (checkRecord(rpath1, date1 + "/", date2)) {
							rpath = rpath(rpath1, date1 + "/", date2);
						}
					}
					// The date sent to the page is formatted as yyyy/MM/dd HH:mm in the device's
					// default time zone.
					String newtime = timeslash(String.valueOf(time));
					String cache_name = c.getString(5);
					CallInfo info = new CallInfo(number, newtime, length, cache_name, label, rpath, date2);
					recs.add(info.toString());
					// mux is set to 1 only after a cursor is obtained, so the opening bracket is
					// written with the first kept row and appears only when at least one row is
					// added.
					if (mux==1) {
						sb.append("[");
						mux++;
					}
					sb.append(info.toString());
					sb.append(",");
					found = true;
				}
				c.close();
			}
		} catch (Exception e) {
			LogUtil.logErrorThrowable(TAG, "loading=", e);
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		
		// When found is true every item ended with a comma; the last one is deleted before the
		// array and the object are closed.
		if (found) {
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]}");
		} else {
			sb.append("\"null\"}");
		}
		LogUtil.logError(TAG, sb.toString());
		return sb.toString();
	}
	
	/**
	 * Follows the same search as checkRecord but returns the usable path: the file in the month
	 * subfolder, else the file in the root, else null. A file of six bytes or fewer is deleted and
	 * yields null, and the root is tried only when the subfolder file does not exist at all.
	 */
	private static String rpath(String rpath, String date1, String date2) {
		String path = rpath + date1 + date2;
		String path1 = null;
		File aFile = new File(path);
		if (aFile.exists()) {
			if (aFile.length() <= 6) {
				aFile.delete();
			} else {
				path1 = path;
			}
		} else {
			path = rpath + date2;
			aFile = new File(path);
			if (aFile.exists()) {
				if (aFile.length() <= 6) {
					aFile.delete();
				} else {
					path1 = path;
				}
			}
		}
		return path1;
	}
	
	/**
	 * 校验录音文件是否存在,不大于6字节的录音文件会被删除
	 * @param rpath：录音目录
	 * @param date1：按月份划分的子目录
	 * @param date2：录音文件名
	 * @return true：有录音文件 false：录音文件不存在
   */
	private static boolean checkRecord(String rpath, String date1, String date2) {
		// Example: directory R, subfolder M/ and name N.amr check RM/N.amr first and RN.amr only
		// when that file is absent; a deleted short file in the subfolder does not lead to the
		// root being checked.
		String path = rpath + date1 + date2;
		boolean result = false;
		File aFile = new File(path);
		if (aFile.exists()) {
			if (aFile.length() <= 6) {
				aFile.delete();
			} else {
				result = true;
			}
		} else {
			path = rpath + date2;
			aFile = new File(path);
			if (aFile.exists()) {
				if (aFile.length() <= 6) {
					aFile.delete();
				} else {
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取本机IP地址和管理员密码
	 */
	public static String getConnectInfo(){
		// The password is column 4 of the cached row with id 0 and key admin; when no cursor is
		// returned it stays null and is written as the text null.
		StringBuffer sb = new StringBuffer();
		String ip = NetUtil.getLocalIpAddress();
		String pwd = null;
		if (null == null) {
			DialerDatabase db = new DialerDatabase(mContext);
			db.open();
			Cursor c = db.queryCacheById(0, "admin");
			if (c != null) {
				pwd = c.getString(4);
				c.close();
			}
			db.close();
		}
		sb.append("{\"return\":" + 1 + ",\"ipaddr\":\"" + ip + "\",\"pwd\":\"" + pwd + "\"}");
		LogUtil.logError(TAG, "ipaddr:" + ip);
		return sb.toString();
	}
	
	/**
	 * 校验管理员密码
	 */
	public static boolean getPwd(String str) {
		String pwd = null;
		if (null == null) {
			DialerDatabase db = new DialerDatabase(mContext);
			db.open();
			Cursor c = db.queryCacheById(0, "admin");
			if (c != null) {
				pwd = c.getString(4);
				c.close();
			}
			db.close();
		}
		// The input is upper-cased but the stored value is not, so a match needs the stored
		// password to be upper case; no stored password always fails.
		return pwd != null && pwd.equals(str.toUpperCase());
	}
	
	/**
	 * 获取通话界面的界面配置
	 */
	public static String getCommonSetting(){
		StringBuffer sb = new StringBuffer();
		String showicon = "type01";
		// dialBackground 0 is sent as type01 and any other value as type02, the reverse of the
		// mapping in setCommonSetting.
		if (SetupOptions.dialBackground == 0) {
			showicon = "type01";
		} else {
			showicon = "type02";
		}
		Uri uri1 = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
		ContactLookup.getRingtoneTitle(mContext, uri1);
		// ddsusable carries SetupOptions.settingsLoaded, the same field setCommonSetting writes
		// from that key.
		sb.append("{\"return\":1, \"showHead\":\"" + SetupOptions.showIcons + "\",\"CallRecordsCount\":\"" + SetupOptions.maxRecents
				+ "\",\"dialsize\":\"" + SetupOptions.dialPadHeight + "\",\"dialbg\":\"" + showicon + "\",\"ddsusable\":\""
				+ SetupOptions.settingsLoaded + "\"}");
		return sb.toString();
	}
	
	/**
	 * 获取通话的录音
	 * @param status：all 表示所有录音, vomail 表示语音留言, record 表示手动录音
	 */
	public static String getVoiceRecord(String status) {
		// -4 marks an unknown status and leads to {"return":0}; record maps to type 10, vomail to
		// 11 and all to -1, and all three pass the >= -1 check.
		int typeRecored = -4;
		if ("record".equals(status)) {
			typeRecored = 10;	//手动录音
		} else if ("vomail".equals(status)) {
			typeRecored = 11;	//语音留言
		} else if ("all".equals(status)) {
			typeRecored = -1;	//所有录音
		}
		String msg = "";
		if (typeRecored >= -1) {
			List<CallRecord> records = new ArrayList<CallRecord>();
			RecordingLoader rl = new RecordingLoader(mContext);
			rl.loadRecords(records, typeRecored);
			int cnt = records.size();
			//JSON 数组
			StringBuilder sb = new StringBuilder();
			sb.append("{\"return\": 1,");
			sb.append("\"data\":[");
			// Each record writes its own JSON and the last one is told so through toJson(true);
			// when there are no records the array is closed here instead.
			if(cnt>0){
				for (int i = 0; i < cnt; i++) {
					CallRecord rec = records.get(i);
					if (i == cnt - 1) {
						sb.append(rec.toJson(true));
					} else {
						sb.append(rec.toJson(false));
					}
				}
			}else{
				sb.append("]");
			}
			
			msg = sb.append("}").toString();
		} else {
			msg = "{\"return\":0}";
		}
		return msg;
	}
	
	
	/**
	 * 读取系统通讯录中的联系人
	 */
	public static String readContacts() {
		// Rows are ordered by raw contact id, and loadContactFromCursor is called until it returns
		// null, each result adding one object that ends in a comma.
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, ContactLoader.PROJECTION, null, null, ContactsContract.Data.RAW_CONTACT_ID);
			// A null cursor, like any exception below, gives data as the string null instead of an
			// array.
			if (cursor == null) {
				return "{\"return\":1,\"data\":\"null\"}";
			}
			sb.append("{\"return\":1,\"data\":[");
			for (;;) {
				VCard contact = ContactLoader.loadContactFromCursor(cursor);
				if (contact == null) {
					break;
				}
				sb.append(getContactJsonStr(contact));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			return "{\"return\":1,\"data\":\"null\"}";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		String cons = sb.append("]}").toString();
		// Removes the comma left by the last getContactJsonStr entry before the closing bracket.
		cons = cons.replace(",]", "]");
		return cons;
	}
	
	/**
	 * 获取联系人的JSON字符串
	 * */
	public static String getContactJsonStr(VCard vcard) {
		// Organisations are flattened from their list text: ORG: and brackets are removed and
		// commas become spaces. The JSON takes contactId as raw_contact_id, dataId as contact_id
		// and revision as displayname, and the object ends with a comma that the caller strips.
		StringBuffer sb = new StringBuffer();
		String orgs = vcard.orgs.toString().replace("ORG:", "").replace("[", "").replace("]", "").replace(",", " ");
		List<Object> phones = new ArrayList<Object>();
		if (vcard.phones.size() > 0) {
			for (int i = 0; i < vcard.phones.size(); i++) {
				phones.add(vcard.phones.get(i).number);
			}
		}
		// Example: a phone list [123, 456] becomes the single string 123, 456 once the brackets
		// are removed.
		String phs = phones.toString().replace("[", "").replace("]", "");
		sb.append("{\"raw_contact_id\":\"" + vcard.contactId + "\",\"contact_id\":\"" + vcard.dataId + "\",\"displayname\":\"" + vcard.revision
				+ "\",\"orgs\":\"" + orgs + "\",\"phones\":\"" + phs + "\"},");
		return sb.toString();
	}
	
	/**
	 * 删除联系人
	 * @param str：包含raw_contact_id和contact_id的JSON
	 * @return true：删除成功, false：删除失败
	 */
	public static boolean deleteContact(String str) {
		// Expects raw_contact_id and contact_id as numeric text. The contact is loaded by
		// contact_id before the raw contact is deleted, so its phone numbers can go into the
		// broadcast that follows.
		Map map = WebJsonUtil.jsonToMap(str);
		String raw_contact_id = String.valueOf(map.get("raw_contact_id"));
		String contact_id = String.valueOf(map.get("contact_id"));
		long cid = Long.valueOf(contact_id);
		VCard vcard = ContactLoader.loadContactById(mContext, cid);
		ArrayList<String> phones = new ArrayList<String>();
		if (vcard.phones.size() > 0) {
			for (int i = 0; i < vcard.phones.size(); i++) {
				phones.add(String.valueOf(vcard.phones.get(i).number));
			}
		}
		long cnid = Long.valueOf(raw_contact_id);
		boolean result = ContactOperations.deleteRawContact(mContext, cnid);
		// The update broadcast is sent only when the delete succeeds and carries opr d, both ids
		// and the phone list.
		if (result) {
			Bundle bundle = new Bundle();
			Intent intent = new Intent("bratanex.contacts.CONTACT_UPDATE");
			bundle.putString("action", "contactNotify");
			bundle.putChar("opr", 'd');
			bundle.putLong("contact_id", Long.valueOf(contact_id));
			bundle.putLong("raw_contact_id", Long.valueOf(raw_contact_id));
			bundle.putStringArrayList("phones", phones);
			intent.putExtras(bundle);
			SysUtil.sendDialerBroadcast(mContext, intent);
		}
		return result;
	}
	
	/**
	 * 删除系统通讯录
	 * @return  true：删除成功 <br>
	 * @return false：删除失败
	 */
	public static boolean clearContacts() {
		// Collects contactId from each loaded contact and passes it to deleteRawContact; the
		// results of the single deletes are not checked, and true is returned unless an exception
		// occurs. A null cursor returns true without a broadcast.
		ArrayList<Long> cids = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, ContactLoader.PROJECTION, null, null, ContactsContract.Data.RAW_CONTACT_ID);
			if (cursor == null) {
				return true;
			}
			for (;;) {
				VCard contact = ContactLoader.loadContactFromCursor(cursor);
				if (contact == null) {
					break;
				}
				cids.add(contact.contactId);			
			}
			if (cids.size() > 0) {
				for (int i = 0; i < cids.size(); i++) {
					ContactOperations.deleteRawContact(mContext, cids.get(i));
				}
			}
			// One update broadcast, with no ids, follows all the deletions.
			Bundle bundle = new Bundle();
			Intent intent = new Intent("bratanex.contacts.CONTACT_UPDATE");
			bundle.putString("action", "contactNotify");
			bundle.putChar("opr", 'd');
			intent.putExtras(bundle);
			SysUtil.sendDialerBroadcast(mContext, intent);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return true;
	}
	
	/**
	 * 删除用户数据库中的缓存数据
	 * @return  true：删除成功 <br>
	 * @return false：删除失败
	 */
	public static boolean clearUserDB(){
		// Opens the database, clears the customer data and closes it again; the result is whatever
		// clearCustomers returns.
		DialerDatabase db  = new DialerDatabase(mContext);
		db.open();
		boolean result = db.clearCustomers();
		db.close();
		return result;
	}
	
	/**
	 * 保存联系人数据
	 */
	public static boolean SaveContact(String str) {
		boolean result = false;
		result = ContactOperations.importContactFromJson(mContext, str);
		return result;
	}
	
	/**
	 * 发布企业通讯录
	 */
	public static String publishCompanyAddressbook(String date, String url) {
		// Uses the application context from DialerApplication rather than the stored context, and
		// returns the importer's message unchanged.
		String msg = EntAdapter.importEntFile(DialerApplication.getAppContext(), date, url);
		return msg;
	}
	
	/**
	 * 获取导出的地址本
	 */
	public static String getAddressbook(String expTpye) {
		// Returns an empty string when there are no contacts or when the type is not vcf; only vcf
		// writes a file.
		ContactsSyncManager syncManager = new ContactsSyncManager(handler);
		syncManager.loadExistingContacts(mContext);
		String filePath = "";
		if (syncManager.existingContacts.size() < 1) {
			LogUtil.logError("WebManager", "Contact is empty");
			return "";
		}
		long millis = System.currentTimeMillis();
		// The name holds the formatted date and hour-minute, and every colon is then removed from
		// the whole path.
		filePath = "/sdcard/IR2CO/contacts_" + TimeUtils.formatDate(millis, false) + "_" + TimeUtils.formatHourMinute(millis) + "." + expTpye;
		filePath = filePath.replace(":", "");
		// Only vcf calls exportToFile; xml, csv and any other type reset the path to empty.
		if (expTpye.equals("vcf")) {
			syncManager.exportToFile(mContext, Long.toString(System.currentTimeMillis()), filePath);
			LogUtil.logError("WebManager", filePath);
		} else if (expTpye.equals("xml")) {
			filePath = "";
		} else if (expTpye.equals("csv")) {
			filePath = "";
		} else {
			filePath = "";
		}
		return filePath;
	}
	
	/**
	 * 导入地址本
	 * @return count：导入联系人数目
	 */
	public static int importAddressbook(String filePath) {
		ContactsSyncManager syncManager = new ContactsSyncManager(handler);
		// The import broadcast is sent only when at least one contact was imported.
		int result = syncManager.importFile(mContext, filePath);
		if (result > 0) {
			Intent intent = new Intent("bratanex.contacts.CONTACT_IMPORT");
			mContext.sendBroadcast(intent);
		}
		return result;
	}
	
	/**
	 * 保存常用设置
	 */
	public static void setCommonSetting(String str) {
		LogUtil.logError(TAG, str);
		// Gson maps JSON keys to CommonModel fields by name, so the page must send showHead,
		// dialSize, dialbg, ddsusable and CallRecordsCount. showHead 1 enables icons, dialbg
		// type01 selects background 0 and any other value 1, and ddsusable 1 sets settingsLoaded.
		CommonModel cm = new Gson().fromJson(str, CommonModel.class);
		if (cm.showHead.equals("1")) {
			SetupOptions.showIcons = true;
		} else {
			SetupOptions.showIcons = false;
		}
		// dialSize and CallRecordsCount must be integer text; otherwise parseInt throws
		// NumberFormatException before saveSettings, and the fields already assigned stay changed
		// in memory only.
		SetupOptions.dialPadHeight = Integer.parseInt(cm.dialSize);
		if (cm.dialbg.equals("type01")) {
			SetupOptions.dialBackground = 0;
		} else {
			SetupOptions.dialBackground = 1;
		}
		if (cm.ddsusable.equals("1")) {
			SetupOptions.settingsLoaded = true;
		} else {
			SetupOptions.settingsLoaded = false;
		}
		SetupOptions.maxRecents = Integer.parseInt(cm.CallRecordsCount);
		SetupOptions.saveSettings(mContext);
	}
	
	/**
	 * 保存语音信箱与录音设置
	 */
	public static void setAudioMessage(String str) {
		//将JSON字符串直接转换成HashMap<K, V>对象,然后提取使用即可
		Map map = WebJsonUtil.jsonToMap(str);
		// Each flag is true only for the exact text 1; a missing key becomes the text null through
		// String.valueOf and so counts as false.
		boolean isar = String.valueOf(map.get("isAutoRecord")).equals("1");
		if (isar) {
			SetupOptions.autoRecord = true;
		} else {
			SetupOptions.autoRecord = false;
		}
		// sd 1 selects record directory 1; any other value selects 0.
		boolean sd = String.valueOf(map.get("sd")).equals("1");
		if (sd) {
			int data = 1;
			SetupOptions.recordSaveDirSel = data;
		} else {
			int data = 0;
			SetupOptions.recordSaveDirSel = data;
		}
		boolean isaa = String.valueOf(map.get("isAutoAnswer")).equals("1");
		if (isaa) {
			TeleConfig.setVoiceMailEnable(mContext, true);
		} else {
			TeleConfig.setVoiceMailEnable(mContext, false);
		}
		boolean isonw = String.valueOf(map.get("isOnlyNonWork")).equals("1");
		if (isonw) {
			TeleConfig.setVoWorkingOff(mContext, true);
		} else {
			TeleConfig.setVoWorkingOff(mContext, false);
		}
		boolean dele = String.valueOf(map.get("dele")).equals("1");
		if (dele) {
			TeleConfig.setKeepFreeMB(mContext, true);
		} else {
			TeleConfig.setKeepFreeMB(mContext, false);
		}
		// delay arrives in seconds and is stored in milliseconds, the reverse of getAudioMessage,
		// so 3 becomes 3000; non-numeric text throws NumberFormatException.
		int delay = Integer.valueOf(String.valueOf(map.get("delay"))) * 1000;
		TeleConfig.setVoMailDelay(mContext, delay);
		// ws and we are HHMM text parsed as integers, so 0830 becomes 830, the form
		// getAudioMessage splits back into hours and minutes.
		String wt = String.valueOf(map.get("ws"));		
		SetupOptions.workingStartTime = Integer.valueOf(wt);
		wt = String.valueOf(map.get("we"));
		SetupOptions.workingEndTime = Integer.valueOf(wt);
		SetupOptions.saveSettings(mContext);
	}
	
	/**
	 * 读取系统铃声列表
	 */
	public static void getSystemRingtong(){
		List<String> filenameList = new ArrayList<String>();;
		List<String> absoluteList = new ArrayList<String>();
		// Walks the ringtone cursor from its first row, adding each title and URI text to two
		// parallel lists at the same index.
		RingtoneManager ringMove = new RingtoneManager(mContext);  
        ringMove.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = (Cursor)ringMove.getCursor();  
        if(cursor.moveToFirst()) {  
            do {  
               String fileName = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);//来电铃声标题  
               String notiString = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);//来电铃声路径 
               filenameList.add(fileName);
               absoluteList.add(notiString);
            } while(cursor.moveToNext());  
          }
    }
	
	/**
	 * 设置铃声
	 */
	public static void setRingTone(String fileName){
		// The given name is appended to the fixed system ringtone folder and set as the default
		// ringtone through a file URI.
		String filePath = "/system/media/audio/ringtones/" + fileName;
		RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, Uri.fromFile(new File(filePath)));
	}
	
	/**
	 * 获取固定电话配置
	 */
	public static String getPstnCfg(){
		// Takes PstnConfig's config text, removes its first eight characters and inserts the
		// return member after the first remaining character, which is expected to be the opening
		// brace.
		StringBuffer sb = new StringBuffer(PstnConfig.toConfigString());
		sb.delete(0, 8);
		sb.insert(1, "\"return\":1,");
		LogUtil.logError(TAG, sb.toString());
		String aa = getAudioMessage();
		return sb.toString();
	}
	
	/**
	 * 设置固定电话的一些配置
	 */
	public static void setPstnCfg(String str) {
		LogUtil.logError(TAG, str);
		// Area code and the PSTN switch are always written; usePstn 1 enables PSTN and any other
		// value marks it unused.
		PstnModel model = WebJsonUtil.jsonToJavaBean(str);
		//设置区号和分机号
		PstnConfig.setAreaCode(mContext, model.getArea());
		PstnConfig.setNotUsePstn(mContext, !model.getUsePstn().equals("1"));
		// A non-empty ext enables extension mode and writes the extension, inner length, inner
		// prefix and prefix stripping, where any value other than 0 strips; an empty or missing
		// ext only disables extension mode and leaves those values unchanged.
		if (model.getExt() != null && model.getExt().length() > 0) {
			PstnConfig.setExtEnable(mContext, true);
			PstnConfig.setExtNo(mContext, model.getExt());
			PstnConfig.setInnerLength(mContext, Integer.parseInt(model.getInlen()));
			PstnConfig.setInnerPrefix(mContext, model.getInprefix());
			PstnConfig.setStripIncomingPrefix(mContext, !model.getRmIncomingPrefix().equals("0"));
		} else {
			PstnConfig.setExtEnable(mContext, false);
		}
		
		// flashtime and ringAfterNumber must be integer text; a ringAfterNumber of 0 turns
		// ringing-after-number off and any other value turns it on.
		PstnConfig.setFlashTime(mContext, Integer.parseInt(model.getFlashtime()));
		PstnConfig.setRingingAfterNumber(mContext, Integer.parseInt(model.getRingAfterNumber()) == 0 ? false : true);
		
		// The SETUP broadcast is sent only after every PSTN value has been written.
		Bundle bundle = new Bundle();
		Intent intent = new Intent("bratanex.dialer.ACTION");
		bundle.putString("act", "SETUP");
		intent.putExtras(bundle);
		SysUtil.sendDialerBroadcast(mContext, intent);
		
		LogUtil.logError(TAG, model.getArea() + model.getExt() + model.getCountry() + model.getExt() + model.getRmIncomingPrefix() + model.getInlen() + model.getStatus()+ model.getInprefix());
	}
	
	/**
	 * Any text other than 0 is true, so 1 and 2 both enable; a null argument throws
	 * NullPointerException.
	 */
	private static boolean numToBOOL(String num) {
		return !num.equals("0");
	}
	
	/**
	 * 保存SIP账户配置
	 */
	public static void setSipConfig(String str) { 
		// Builds one account per line from sip1 up to the device's SIP count, for counts 1 to 8,
		// then saves the list tagged web; any other count saves an empty list. Every sipN up to
		// the count must be present in the JSON, because getSipConfigModel reads from each map
		// directly.
		Map map = WebJsonUtil.jsonToMap(str);
		//新建保存所有通道list的集合
		List<SipAccount> accounts = new ArrayList<SipAccount>();
		int SipCount = getSipCount();
		if (SipCount == 1) {
			Map sip1 = (Map) map.get("sip1");
			SipAccount sas = getSipConfigModel(sip1);
			accounts.add(sas);
		} else if (SipCount == 2) {
			Map sip1 = (Map) map.get("sip1");
			Map sip2 = (Map) map.get("sip2");
			SipAccount sas1 = getSipConfigModel(sip1);
			SipAccount sas2 = getSipConfigModel(sip2);
			accounts.add(sas1);
			accounts.add(sas2);
		} else if (SipCount == 3) {
			Map sip1 = (Map) map.get("sip1");
			Map sip2 = (Map) map.get("sip2");
			Map sip3 = (Map) map.get("sip3");
			SipAccount sas1 = getSipConfigModel(sip1);
			SipAccount sas2 = getSipConfigModel(sip2);
			SipAccount sas3 = getSipConfigModel(sip3);
			accounts.add(sas1);
			accounts.add(sas2);
			accounts.add(sas3);
		} else if (SipCount == 4) {
			Map sip1 = (Map) map.get("sip1");
			Map sip2 = (Map) map.get("sip2");
			Map sip3 = (Map) map.get("sip3");
			Map sip4 = (Map) map.get("sip4");
			SipAccount sas1 = getSipConfigModel(sip1);
			SipAccount sas2 = getSipConfigModel(sip2);
			SipAccount sas3 = getSipConfigModel(sip3);
			SipAccount sas4 = getSipConfigModel(sip4);
			accounts.add(sas1);
			accounts.add(sas2);
			accounts.add(sas3);
			accounts.add(sas4);
		} else if (SipCount == 5) {
			Map sip1 = (Map) map.get("sip1");
			Map sip2 = (Map) map.get("sip2");
			Map sip3 = (Map) map.get("sip3");
			Map sip4 = (Map) map.get("sip4");
			Map sip5 = (Map) map.get("sip5");
			SipAccount sas1 = getSipConfigModel(sip1);
			SipAccount sas2 = getSipConfigModel(sip2);
			SipAccount sas3 = getSipConfigModel(sip3);
			SipAccount sas4 = getSipConfigModel(sip4);
			SipAccount sas5 = getSipConfigModel(sip5);
			accounts.add(sas1);
			accounts.add(sas2);
			accounts.add(sas3);
			accounts.add(sas4);
			accounts.add(sas5);
		} else if (SipCount == 6) {
			Map sip1 = (Map) map.get("sip1");
			Map sip2 = (Map) map.get("sip2");
			Map sip3 = (Map) map.get("sip3");
			Map sip4 = (Map) map.get("sip4");
			Map sip5 = (Map) map.get("sip5");
			Map sip6 = (Map) map.get("sip6");
			SipAccount sas1 = getSipConfigModel(sip1);
			SipAccount sas2 = getSipConfigModel(sip2);
			SipAccount sas3 = getSipConfigModel(sip3);
			SipAccount sas4 = getSipConfigModel(sip4);
			SipAccount sas5 = getSipConfigModel(sip5);
			SipAccount sas6 = getSipConfigModel(sip6);
			accounts.add(sas1);
			accounts.add(sas2);
			accounts.add(sas3);
			accounts.add(sas4);
			accounts.add(sas5);
			accounts.add(sas6);
		} else if (SipCount == 7) {
			Map sip1 = (Map) map.get("sip1");
			Map sip2 = (Map) map.get("sip2");
			Map sip3 = (Map) map.get("sip3");
			Map sip4 = (Map) map.get("sip4");
			Map sip5 = (Map) map.get("sip5");
			Map sip6 = (Map) map.get("sip6");
			Map sip7 = (Map) map.get("sip7");
			SipAccount sas1 = getSipConfigModel(sip1);
			SipAccount sas2 = getSipConfigModel(sip2);
			SipAccount sas3 = getSipConfigModel(sip3);
			SipAccount sas4 = getSipConfigModel(sip4);
			SipAccount sas5 = getSipConfigModel(sip5);
			SipAccount sas6 = getSipConfigModel(sip6);
			SipAccount sas7 = getSipConfigModel(sip7);
			accounts.add(sas1);
			accounts.add(sas2);
			accounts.add(sas3);
			accounts.add(sas4);
			accounts.add(sas5);
			accounts.add(sas6);
			accounts.add(sas7);
		} else if (SipCount == 8) {
			Map sip1 = (Map) map.get("sip1");
			Map sip2 = (Map) map.get("sip2");
			Map sip3 = (Map) map.get("sip3");
			Map sip4 = (Map) map.get("sip4");
			Map sip5 = (Map) map.get("sip5");
			Map sip6 = (Map) map.get("sip6");
			Map sip7 = (Map) map.get("sip7");
			Map sip8 = (Map) map.get("sip8");
			SipAccount sas1 = getSipConfigModel(sip1);
			SipAccount sas2 = getSipConfigModel(sip2);
			SipAccount sas3 = getSipConfigModel(sip3);
			SipAccount sas4 = getSipConfigModel(sip4);
			SipAccount sas5 = getSipConfigModel(sip5);
			SipAccount sas6 = getSipConfigModel(sip6);
			SipAccount sas7 = getSipConfigModel(sip7);
			SipAccount sas8 = getSipConfigModel(sip8);
			accounts.add(sas1);
			accounts.add(sas2);
			accounts.add(sas3);
			accounts.add(sas4);
			accounts.add(sas5);
			accounts.add(sas6);
			accounts.add(sas7);
			accounts.add(sas8);
		}
		// Runs only after every account has been built, so a parse failure on any line stops
		// before this save.
		SipAccount.saveAccounts("web", mContext, accounts);
	}
	
	/**
	 * 获取SipAccount java Model
	 */
	private static SipAccount getSipConfigModel(Map sm) {
		// Optional text fields default to empty strings in SipModel. transport, exp, videoMode,
		// auto_answer, rfc3262, videoSize, videoRate and dtmf must be present as integer text, and
		// ext_enable, wipe_prefix and extPrefix must be present, or the calls below throw.
		SipModel sam = new SipModel(
				sm.get("line") == null ? "" : sm.get("line").toString(), 
				sm.get("username") == null ? "" : sm.get("username").toString(), 
				sm.get("registerStatus") == null ? "" : sm.get("registerStatus").toString(),
				sm.get("label") == null ? "" : sm.get("label").toString(), 
				sm.get("userid") == null ? "" : sm.get("userid").toString(),
				sm.get("password") == null ? "" : sm.get("password").toString(),
				sm.get("domain") == null ? "" : sm.get("domain").toString(),
				sm.get("displayname") == null ? "" : sm.get("displayname").toString(),
				sm.get("proxy") == null ? "" : sm.get("proxy").toString(),
				sm.get("area") == null ? "" : sm.get("area").toString(),
				sm.get("wipe_prefix") == null ? "" : sm.get("wipe_prefix").toString(),
				sm.get("ext_enable") == null ? "" : sm.get("ext_enable").toString(),
				sm.get("audioPayloads") == null ? "" : sm.get("audioPayloads").toString(),
				sm.get("videoPayloads") == null ? "" : sm.get("videoPayloads").toString(),
				sm.get("dtmf").toString() == null ? "" : sm.get("dtmf").toString());
		// ext_enable and wipe_prefix are true for any text other than 0.
		boolean ext_enable = sm.get("ext_enable").toString().equals("0") ? false : true;
		int transport = Integer.parseInt(sm.get("transport").toString());
		int expires = Integer.parseInt(sm.get("exp").toString());
		SipAccount sipAccount = new SipAccount(sam.getSipid(), sam.getLabel(), sam.getUsername(), sam.getUserid(), sam.getDomain(), sam.getPassword(), sam.getDisplayname(), sam.getProxy(), expires, ext_enable);
		// The area is set through setAreaAndSave on the new account before the other setters run.
		sipAccount.setAreaAndSave(mContext, sam.getArea());
		boolean wipe_prefix = sm.get("wipe_prefix").toString().equals("0") ? false : true;
		int videoMode = Integer.parseInt(sm.get("videoMode").toString());
		// Only the value 1 turns on auto answer or the rfc3262 flag; any other integer turns it
		// off.
		if (Integer.parseInt(sm.get("auto_answer").toString()) == 1) {
			sipAccount.setAutoAnswer(true);
		} else {
			sipAccount.setAutoAnswer(false);
		}
		if (Integer.parseInt(sm.get("rfc3262").toString()) == 1) {
			sipAccount.setRfc3262Flag(true);
		} else {
			sipAccount.setRfc3262Flag(false);
		}
		sipAccount.setExpires(Integer.parseInt(sm.get("exp").toString()));
		sipAccount.setVideoSize(Integer.parseInt(sm.get("videoSize").toString()));
		sipAccount.setVideoRate(Integer.parseInt(sm.get("videoRate").toString()));
		// The Chinese word for none clears the extension prefix; any other text is stored as
		// given.
		if (sm.get("extPrefix").toString().equals("无")) {
			sipAccount.setExtPrefix("");
		} else {
			String extPrefix = sm.get("extPrefix").toString();
			sipAccount.setExtPrefix(extPrefix);
		}			
		sipAccount.setTransport(transport);
		sipAccount.setStripInMobileZero(wipe_prefix);
		sipAccount.setAudioPayloads(sam.getAudioPayloads());
		sipAccount.setVideoPayloads(sam.getVideoPayloads());	
		// dtmf comes from SipModel, so a missing value arrives as empty text and fails here.
		int dtmfType = Integer.parseInt(sam.getDtmf());
		sipAccount.setDtmfType(dtmfType);
		sipAccount.setVideoMode(videoMode);
		return sipAccount;
	}

	/**
	 * 获取设备存储的黑白名单
	 * @param type:1,表示黑名单,2表示白名单
	 */
	public static String getBWList(int type) {
		// type 1 reads cache category 5 and any other value category 9; column 1 holds the number,
		// and duplicates are dropped while keeping first-seen order.
		List<String> numbers = new ArrayList<String>();
		DialerDatabase db = new DialerDatabase(mContext);
		db.open();
		Cursor c = db.queryCache(type == 1 ? 5 : 9);
		if (c != null) {
			while (c.moveToNext()) {
				String number = c.getString(1);
				if (!numbers.contains(number)) {
					numbers.add(number);
				}
			}
			c.close();
		}
		db.close();
		StringBuffer sb = new StringBuffer();
		// A non-empty list becomes a tel array whose last element closes both the array and the
		// object; an empty list sends tel as the Chinese word for none instead.
		if (numbers.size() > 0) {
			sb.append("{\"return\":1,\"tel\":[");
			for (int i = 0; i < numbers.size(); i++) {
				if (i < (numbers.size() - 1)) {
					sb.append("\"" + numbers.get(i) + "\",");
				} else {
					sb.append("\"" + numbers.get(i) + "\"]}");
				}
			}
		} else {
			sb.append("{\"return\": 1,\"tel\":\"无\"}");
		}
		
		return sb.toString();
	}
	
	/**
	 * 获取所有智能模式配置
	 */
	public static String getHarasCfg(){
		// Sends each filter flag and the quiet-mode hours as strings; the hours are HHMM integers
		// sent without padding, so 800 goes out as 800.
		boolean swindle = SetupOptions.antiCheat;
		boolean harass = SetupOptions.antiDisturb;
		boolean market = SetupOptions.antiAds;
		boolean loans = SetupOptions.antiFpdk;
		boolean intermediary = SetupOptions.antiFczj;
		boolean insurance = SetupOptions.antiBxlc;
		boolean noContacts = SetupOptions.antiFlxr;
		boolean mode = SetupOptions.quietMode;
		int starthhday = SetupOptions.quietStartTime;
		int endhhday = SetupOptions.quietEndTime;
		StringBuffer sb = new StringBuffer();
		// The loans key carries antiFpdk, intermediary carries antiFczj, market carries antiAds
		// and insurance carries antiBxlc; setHarasCfg reads them back with the same pairing.
		sb.append("{\"return\":1," + "\"swindleIntercept\":\"" + swindle + "\"" + ",\"harassIntercept\":\"" + harass + "\"" + ",\"loansIntercept\":\"" + loans + "\"" 
				+ ",\"intermediaryIntercept\":\"" + intermediary + "\"" + ",\"marketIntercept\":\"" + market + "\"" + ",\"insuranceIntercept\":\"" + insurance + "\"" + ",\"noContacts\":\"" + noContacts + "\"" 
				+ ",\"dndMode\":\"" + mode + "\"" + ",\"startime\":\"" + Integer.toString(starthhday) + "\"" + ",\"endTime\":\"" + Integer.toString(endhhday) + "\"}");
		return sb.toString();
	}
	
	/**
	 * 保存智能模式配置
	 */
	public static void setHarasCfg(String str){
		// Each filter flag goes through numToBOOL, so 0 disables and any other text enables.
		HarasModel model = WebJsonUtil.jsonToJavaModel(str);
		SetupOptions.antiCheat = numToBOOL(model.getSwindle());
		SetupOptions.antiDisturb = numToBOOL(model.getHarass());
		SetupOptions.antiFpdk = numToBOOL(model.getLoans());
		SetupOptions.antiFczj = numToBOOL(model.getIntermediary());
		SetupOptions.antiAds = numToBOOL(model.getMarket());
		SetupOptions.antiBxlc = numToBOOL(model.getInsurance());
		SetupOptions.antiFlxr = numToBOOL(model.getNoContacts());
		
		// Times arrive as HH:MM; removing the colon leaves HHMM, so 08:30 becomes 830 after
		// parsing.
		String starthhday = model.getStartime().replace(":", "");
		String endhhday = model.getEndtime().replace(":", "");
		SetupOptions.quietStartTime = Integer.parseInt(starthhday);
		SetupOptions.quietEndTime = Integer.parseInt(endhhday);
		SetupOptions.saveSettings(mContext);
	}
	
	/**
	 * 导入黑白名单
	 */
	public static void importBWlist(String filepath, int type) {
		// Starts from the stored list, adds valid numbers from the file, and then makes the
		// database match that merged list: stored numbers outside it are deleted and numbers not
		// yet stored are added with a list note.
		List<Number> datas = new ArrayList<Number>();
		datas = readbwData(type);
		LogUtil.logError(TAG, "data:" + datas);
		List<String> numberList = new ArrayList<String>();
		for (int i = 0; i < datas.size(); i++) {
			numberList.add(datas.get(i).tel);
		}
		// A file that cannot be opened or read is only logged, and the database sync below still
		// runs with the numbers collected so far.
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(filepath)));
			try {
				String str = null;
				while ((str = reader.readLine()) != null) {
					str = str.trim();
					// Lines shorter than three characters after trimming are skipped; longer lines
					// are kept only if PhoneNumberLocator accepts them and they are not already in
					// the list.
					if (str.length() < 3)
						continue;
					if (PhoneNumberLocator.isPhoneNumber(str, false)
							&& !numberList.contains(str)) {
						numberList.add(str);
						datas.add(new Number(str));
					}
				}
				reader.close();
			} catch (IOException e) {
				LogUtil.logException("BrataNex.BwAdapter", e);
			}
		} catch (IOException e) {
			LogUtil.logException("BrataNex.BwAdapter", e);
		}
		// type 1 maps to cache category 5 and any other value to 9, as in getBWList.
		int btype =  type == 1 ? 5 : 9;
		List<String> numberList2 = new ArrayList<String>();
		DialerDatabase db = new DialerDatabase(mContext);
		db.open();
		Cursor c = db.queryCache(btype);		
		if (c != null) {
			while (c.moveToNext()) {
				String number = c.getString(1);
				numberList2.add(number);
			}
			c.close();
		}
		//同步导入的文件和数据库
		for (int i = numberList2.size() - 1; i >= 0; i -- ){
			if (!numberList.contains(numberList2.get(i))) {
				db.deleteCache(btype, numberList2.get(i));
				numberList2.remove(i);
			}
		}
		String note = null;
		for (int i = 0; i < numberList.size(); i ++) {
			if (!numberList2.contains(numberList.get(i))) {
				// type 1 writes the blacklist note and type 2 the whitelist note; for any other
				// type the note stays null.
				if (type == 1)
					note = "[SPAMCALL:B/1]" + mContext.getResources().getString(R.string.str_blacklist) + "//null";
				else if (type == 2)
					note = "[SPAMCALL:C/1]" + mContext.getResources().getString(R.string.str_whitelist) + "//null";
				db.addCache(btype, numberList.get(i), note, null);
			}
		}
		db.close();
		numberList2.clear();
		numberList.clear();
	}
	
	/**
	 * 获取设备存储的黑白名单
	 * @param type:1,表示黑名单,2表示白名单
	 */
	public static List<Number> readbwData(int type) {
		// Uses the same query and de-duplication as getBWList but returns Number objects in
		// first-seen order.
		List<Number> data = new ArrayList<Number>();
		List<String> numbers = new ArrayList<String>();
		data.clear();
		DialerDatabase db = new DialerDatabase(mContext);
		db.open();
		Cursor c = db.queryCache(type == 1 ? 5 : 9);
		if (c != null) {
			while (c.moveToNext()) {
				String number = c.getString(1);
				if (!numbers.contains(number)) {
					numbers.add(number);
					data.add(new Number(number));
				}
			}
			c.close();
		}
		db.close();
		numbers.clear();
		return data;
	}
	
	/**
	 * 导出所有本机记录的黑白名单
	 * @param type:1,表示黑名单,2表示白名单
	 * @return 导出文件路径
	 */
	public static String exportBWlist(int type){
		// Writes one number per line with CRLF endings to a timestamped .txt file whose name has
		// its colons removed, then returns the path.
		String filepath = "";
		long millis = System.currentTimeMillis();
		filepath = "/sdcard/IR2CO/contacts_" + TimeUtils.formatDate(millis, false) + "_" + TimeUtils.formatHourMinute(millis) + ".txt";
		filepath = filepath.replace(":", "");
		List<Number> data = new ArrayList<Number>();
		data = readbwData(type);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.size(); i++) {
			sb.append(data.get(i).tel).append("\r\n");
		}
		FileUtils.writeFile(filepath, sb.toString());
		return filepath;
	}
	
	/**
	 * 清空自定义名单
	 * @param str:JSON, type为blacklist表示黑名单,否则为白名单
	 */
	public static boolean clearBWList(String str){
		// Only the exact text blacklist selects category 5; any other value, or a missing type,
		// selects 9.
		Map map = WebJsonUtil.jsonToMap(str);
		String flag = String.valueOf(map.get("type"));
		int type;
		if (flag.equals("blacklist")) {
			type = 5;
		} else {
			type = 9;
		}
		boolean result = false;
		LogUtil.logError(TAG, "type:" + type + ",jsonstr:" + str);
		result = teleSession.clearLists(type);
		return result;
	}
	
	/**
	 * 删除文件
	 */
	public static boolean deleteFile(String filepath) {
		// Returns false for a missing path, for a directory, or when the delete fails.
		File file = new File(filepath);
		if (file.exists() && file.isFile()) {
			if (file.delete()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 读取base64的数据data
	 */
	public static String encodeBase64File(String Path) throws IOException {
		// Reads the file into one buffer sized from its length and decodes it with the platform
		// default charset; no Base64 encoding is done in this method.
		File file = new File(Path);
		FileInputStream inputFile = new FileInputStream(file);
		byte[] buffer = new byte[(int)file.length()];
		inputFile.read(buffer);
		String data = new String(buffer);
		System.out.println(data);
		inputFile.close();
		return data;
	}
	
	/**
	 * 将毫秒时间转换为星期
	 */
	public static String changeweekOne(String millis) {
		// Formats the millisecond time and parses it back with the same pattern to get a Calendar,
		// then reads DAY_OF_WEEK.
		String mWay = null;
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String time = dateformat.format(new Date(Long.valueOf(millis)));
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		int w;
		try {
			Date date = fmt.parse(time);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			w = cal.get(Calendar.DAY_OF_WEEK);
		} catch (Exception e) {
			e.printStackTrace();
			w = 0;
		}
		// Calendar numbers Sunday as 1 through Saturday as 7; a parse failure sets w to 0, no
		// branch matches and null is returned.
		if (w == 1) {
			mWay = "星期日";
		} else if (w == 2) {
			mWay = "星期一";
		} else if (w == 3) {
			mWay = "星期二";
		} else if (w == 4) {
			mWay = "星期三";
		} else if (w == 5) {
			mWay = "星期四";
		} else if (w == 6) {
			mWay = "星期五";
		} else if (w == 7) {
			mWay = "星期六";
		}
		
		return mWay;
	}
	/**
	 * Parses the millisecond text with Long.valueOf, so non-numeric input throws
	 * NumberFormatException; the output is yyyy/MM/dd HH:mm in the device's default time zone.
	 */
	public static String timeslash(String time) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String time1 = dateformat.format(new Date(Long.valueOf(time)));
		return time1;
	}
	
	/**
	 * 导入企业部门成员表
	 */
	public static void importClientMember(final String filepath){
		// Runs the import on a new background thread and returns at once, so callers get no count
		// or result.
		mThread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						// The charset is detected from the file first so the reader decodes lines
						// in that encoding.
						String code = StringUtil.getFileCharset(filepath);
						BufferedReader reader = null;
						EntMember em;
						String text;
						int lines;
						int done = 0;
						DialerDatabase db = new DialerDatabase(mContext);
						db.open();
						try {
							reader = new BufferedReader(new InputStreamReader(new FileInputStream(filepath), code));
							// Reads at most 1,000,000 lines, stopping at end of file or at a line
							// starting with {END}; lines that EntMember.fromCsv rejects are
							// skipped.
							for (lines = 0; lines < 1000000; lines++) {
								text = reader.readLine();
								if (text == null)
									break;	// EOF
								if (text.startsWith("{END}")) {	// for CSV file format
									break;
								}
								em = EntMember.fromCsv(text);
								if (em == null) {
									continue;
								}
								long id = em.saveTo(db);
								// Only a positive id from saveTo counts as a saved member in done.
								if (id > 0) {
									done ++;
									LogUtil.logError(TAG, "OK saveToDB " + id + ", done=" + done);
								}
							}
							reader.close();
						} catch (IOException e) {
							LogUtil.logException(TAG, e);
						} finally {
							db.close();
						}
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
							}
						}
						db.close();
					}
		});
		mThread.start();
	}

	/**
	 * Gson target for setCommonSetting; field names must match the page's JSON keys exactly,
	 * including the capital C of CallRecordsCount.
	 */
	private class CommonModel {
		String status;
		String showHead;
		String CallRecordsCount;
		String dialSize;
		String ddsusable;
		String dialbg;
		public String getStatus() {
			return status;
		}
		public String getShowHead() {
			return showHead;
		}
		public String getCallRecordsCount() {
			return CallRecordsCount;
		}
		public String getDialSize() {
			return dialSize;
		}
		public String getDdsusable() {
			return ddsusable;
		}
		public String getDialbg() {
			return dialbg;
		}
		public void setStatus(String status) {
			this.status = status;
		}
		public void setShowHead(String showHead) {
			this.showHead = showHead;
		}
		public void setCallRecordsCount(String callRecordsCount) {
			CallRecordsCount = callRecordsCount;
		}
		public void setDialSize(String dialSize) {
			this.dialSize = dialSize;
		}
		public void setDdsusable(String ddsusable) {
			this.ddsusable = ddsusable;
		}
		public void setDialbg(String dialbg) {
			this.dialbg = dialbg;
		}
	}
	
	/**
	 * Returns -1 when content is empty, otherwise the status that parseAppKeyParams gives for the
	 * content text.
	 */
	public static int yinbaoVerify(String str) {
		int status = -1;
		YinBaoModel model = new Gson().fromJson(str, YinBaoModel.class);
		if (model.content.length() > 0) {
			status = PospalApi.parseAppKeyParams(mContext, model.content);
		}
		return status;
	}
	
	/**
	 * Gson target for yinbaoVerify, which reads only content.
	 */
	private class YinBaoModel {
		public String status;
		public String content;
		public YinBaoModel(String status, String content) {
			this.status = status;
			this.content = content;
		}
		
	}
	
	/**
	 * 拨号
	 */
	public static void dialWith(String str) {
		// Dials only when number is non-empty; type is passed to TeleSession.dial unchanged, with
		// false as the third argument.
		LogUtil.logError(TAG, str);
		DialModel model = new Gson().fromJson(str, DialModel.class);
		LogUtil.logError(TAG, model.number + model.type);
		if(model.number.length() > 0) {
			teleSession.dial(model.number, model.type, false);
		}
	}
	
	/**
	 * Gson target for dialWith, which reads number and type.
	 */
	private class DialModel {
		public String number;
		public String type;
		public String status;
		public DialModel(String number, String type, String status) {
			this.number = number;
			this.type = type;
			this.status = status;
		}
		
	}
}
