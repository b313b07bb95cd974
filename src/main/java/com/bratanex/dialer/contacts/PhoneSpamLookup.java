/*
 * Resolves phone numbers to spam reports and display names. lookupSpamInfo first reads the
 * DialerDatabase cache. On a miss or a stale entry, queryNetwork fetches a JSON verdict over HTTP,
 * stores it as a "[SPAMCALL:type/count]info//name" record and passes it through formatSpamInfo to
 * the Callback. Name lookups query the Android contacts provider by number suffix and confirm each
 * row with PhoneNumberLocator.isSameNumber, then fall back to enterprise entries, member records
 * and WhiteLists. init must run before anything else, because it creates the shared Volley
 * requestQueue and loads the format string and category labels that formatSpamInfo reads.
 */
package com.bratanex.dialer.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.bratanex.dialer.R;
import com.bratanex.dialer.ent.ContactRecord;
import com.bratanex.dialer.ent.EntAdapter;
import com.bratanex.dialer.ent.EntMember;
import com.bratanex.dialer.tele.DialerDatabase;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.tele.sim.SimHelper;
import com.bratanex.util.Callback;
import com.bratanex.util.LogUtil;
import com.bratanex.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneSpamLookup {
	/**
	 * Format string from resources plus a trailing space. formatSpamInfo puts the count in place
	 * of "#1" and the category text in place of "#2" (or "#2,"). init loads it only while it is
	 * null.
	 */
	private static String spamPrefix;
	/**
	 * Category labels from resources. formatSpamInfo matches the first character of each label
	 * against the type character of a SPAMCALL tag.
	 */
	private static String[] spamStrings;

	/**
	 * Stays null until init runs. reportSpam, queryNumbers and queryNetwork all add their requests
	 * to this queue.
	 */
	public static RequestQueue requestQueue;

	/**
	 * Returns the contact id of the first contacts row whose number isSameNumber confirms. Returns
	 * -1 for a null or empty number or when no row matches.
	 */
	public static long findContactId(Context context, String number) {
		String numLocal;
		Cursor cursor;
		String phone;
		long oid = -1;

		if (number != null && number.length() > 0) {
			numLocal = PhoneNumberLocator.toNationalNumber(number);
			// LIKE "%" plus the national number selects every stored number that ends with it.
			// That can include longer, different numbers, which is why each row is checked again
			// below.
			cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] {
					Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID }, Phone.NUMBER + " LIKE ?",
					new String[] { "%" + numLocal }, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					phone = cursor.getString(1);
					if (PhoneNumberLocator.isSameNumber(number, phone)) {
						oid = cursor.getLong(2);
						break;
					}
				}
				cursor.close();
			}
		}

		return oid;
	}

	/**
	 * Keeps only '+', digits, '*' and '#'. For example "(010) 123-45#" becomes "01012345#". Null
	 * input is returned as null.
	 */
	public static String stripNonDialChars(String num) {
		StringBuilder out = new StringBuilder();
		if (num != null) {
			for (int i = 0; i < num.length(); i++) {
				if ("+0123456789*#".indexOf(num.charAt(i)) >= 0)
					out.append(num.charAt(i));
			}

			num = out.toString();
		}

		return num;
	}

	/**
	 * 格式化SPAM信息
	 * 
	 * @param spamInfo
	 *            SPAM信息
	 * @param mode
	 *            格式化模式：0=仅输出简短类别信息；1、2=附加详细信息（1时不含类别）；3=不解析，原样返回
	 * @return 格式化后的信息
	 */
	public static String formatSpamInfo(String spamInfo, int mode) {
		if (spamInfo == null) {
			spamInfo = "";
		} else {
			// 还原双重转义的Unicode序列
			String rawInfo = spamInfo.replace("\\\\u", "\\u");
			spamInfo = rawInfo;
			// Mode 3 returns the text after only the escape repair above. Text with no
			// "[SPAMCALL:" tag, or with no ']' after it, is also returned unparsed.
			if (mode != 3) {
				int indx = rawInfo.indexOf("[SPAMCALL:");
				if (indx >= 0) {
					// 格式：[SPAMCALL:类别/计数]信息//补充信息
					int lind = rawInfo.indexOf(']', indx + 10);
					if (lind >= 0) {
						char sType = rawInfo.charAt(indx + 10);
						// The count starts two characters after the marker, past the type
						// character and its separator, so the type must be a single character. For
						// example "[SPAMCALL:3/12]" gives sType '3' and amountId "12". An empty
						// count leaves amount at -1, and a non-numeric count makes parseInt throw
						// NumberFormatException.
						String amountId = rawInfo.substring(indx + 12, lind);
						int amount = -1;
						if (amountId.length() > 0)
							amount = Integer.parseInt(amountId);

						// 设置简短类别信息
						spamInfo = "";
						int infoIndx = lind + 1;
						// The loop does not stop at the first match, so the last label whose first
						// character equals sType wins. If no label matches, spamInfo stays "".
						for (int i = 0; i < spamStrings.length; i++) {
							if (sType == spamStrings[i].charAt(0)) {
								if (sType == '0' && amount > 0) {
									// 类别为0时，使用描述信息
									String tempInfo = rawInfo.substring(infoIndx);

									// lind is reused here as the position of the first "//" after
									// the ']'. The description is the text between them, and a
									// "//" right after ']' leaves it empty.
									lind = tempInfo.indexOf("//");
									if (lind > 0)
										tempInfo = tempInfo.substring(0, lind);
									else if (lind == 0)
										tempInfo = "";

									if (tempInfo.contains("\\u"))
										tempInfo = com.bratanex.util.StringUtil.unescapeUnicode(tempInfo);

									spamInfo = "0" + tempInfo;
								} else
									spamInfo = spamStrings[i];
							}
						}

						// Worked trace for mode 2 with "[SPAMCALL:3/12]x//Acme". The result is
						// "Acme,," followed by spamPrefix, with "#1" replaced by "12" and "#2"
						// replaced by the label for '3'.
						if (mode != 0) {
							// 详细格式须附加计数等信息
							if (sType == '0' && amount < 1)
								// 类别为0且无计数时，不显示类别
								spamInfo = "";

							String leftInfo = "";
							if (indx > 0)
								leftInfo = rawInfo.substring(0, indx);

							// 解析补充信息
							String otherInfo = "";
							// Supplementary text is taken only when the last "//" comes after the
							// tag. A value starting with "null" is discarded, and any kept value
							// gets ",," appended as a separator.
							int ordIndx = rawInfo.lastIndexOf("//");
							if (ordIndx > indx) {
								otherInfo = rawInfo.substring(ordIndx + 2);
								otherInfo = otherInfo.trim();
								if (otherInfo.startsWith("null"))
									otherInfo = "";
								else if (otherInfo.length() > 0) {
									if (otherInfo.contains("\\u"))
										otherInfo = com.bratanex.util.StringUtil.unescapeUnicode(otherInfo);

									otherInfo += ",,";
								}
							}

							// 汇总所有消息
							String fmtomt = "#2";
							// Mode 1 blanks the category and replaces "#2," instead of "#2", so
							// the placeholder and its comma both disappear from the output.
							if (mode == 1) {
								spamInfo = "";
								fmtomt = "#2,";
							}

							// With category '0' and no positive count, the output is only the text
							// before the tag plus the supplementary text, and spamPrefix is left
							// out.
							if (sType == '0' && amount < 1)
								spamInfo = leftInfo + otherInfo;// 没有计数时
							else
								spamInfo = leftInfo + otherInfo + spamPrefix.replace("#1", amountId).replace(fmtomt, spamInfo);
						}
					}
				}
			}
		}

		return spamInfo;
	}

	/**
	 * 初始化SPAM数据
	 * 
	 * @param context
	 *            上下文
	 */
	public static void init(Context context) {
		requestQueue = Volley.newRequestQueue(context);

		if (spamPrefix == null)
			spamPrefix = context.getResources().getString(R.string.str_spam_fmt) + " ";
		if (spamStrings == null)
			spamStrings = context.getResources().getStringArray(R.array.strs_spams);
	}

	/**
	 * 查询SPAM号码
	 * 
	 * @param context
	 *            上下文
	 * @param num
	 *            号码
	 * @param smsMode
	 *            线路，-1表示按设置选择
	 * @param mode
	 *            SPAM展示模式
	 * @param callback
	 *            回调接口
	 */
	public static void lookupSpamInfo(Context context, String num, int smsMode, int mode, Callback callback) {
		String info = null;
		String num2 = PhoneNumberLocator.normalizeForDisplay(num);

		// A number qualifies if it has at least 5 characters, or at least 3 characters starting
		// with '1'. So "110" is looked up, "2345" goes straight to onFailure, and a null
		// normalization does as well.
		if (num2 != null && num2.length() >= 3 && (num2.length() >= 5 || num2.charAt(0) == '1')) {
			// Database cache
			DialerDatabase db = new DialerDatabase(context);
			db.open();

			// Cache ids are tried in a fixed order: 9, then 5, then 2, then 4. Entries under ids 9
			// and 5 are used without any age check.
			Cursor cur = db.queryCacheById(9, num2);
			if (cur != null) {
				info = cur.getString(4);// info
				cur.close();
			} else {
				cur = db.queryCacheById(5, num2);
				if (cur != null) {
					info = cur.getString(4);// info
					cur.close();
				}
			}

			if (info == null) {
				// 类别2的缓存不检查过期
				boolean cacheOk = false;

				cur = db.queryCacheById(2, num2);
				if (cur != null) {
					cacheOk = true;
				} else {
					cur = db.queryCacheById(4, num2);
				}

				if (cur != null) {
					// The entry's age is the current time minus the time in column 2.
					// isSpamInfoFresh judges only entries under id 4, and a stale one is deleted
					// so the network query below replaces it.
					long time = System.currentTimeMillis() - cur.getLong(2);
					info = cur.getString(4);// info
					cur.close();

					if (info != null && !cacheOk && !isSpamInfoFresh(info, time)) {
						// expired
						db.deleteCache(4, num2);
						info = null;
					}
				}
			}

			db.close();

			// 格式化输出SPAM信息
			if (info != null) {
				// A cache hit is formatted and delivered synchronously. On a miss the callback
				// fires later, from the Volley response.
				callback.onMessage(formatSpamInfo(info, mode));
			} else
				// 从远程服务器查询
				queryNetwork(context, num2, smsMode, mode, callback);
		} else {
			callback.onFailure(null);
		}
	}

	/**
	 * 标记诈骗号码
	 * 
	 * @param spams
	 *            需标记的号码
	 * @param type
	 *            标记类别
	 * @param otherInfo
	 *            其他描述信息
	 * @param accessId
	 *            用户标识
	 */
	public static void reportSpam(String spams, int type, String otherInfo, String accessId) {
		LogUtil.logDebug("AcmeDial.TelUtil", "makeSpamInfo: " + spams + ", " + type + ", " + otherInfo);
		// Method 1 is Volley's POST. The number, type, description and user are sent as form
		// fields, and the response or error is only logged.
		StringRequest req = new StringRequest(1, "http://spam-lookup.example/mark.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.logInfo("AcmeDial.TelUtil", "markSpam html: " + response);
					}
				}, new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.logError("AcmeDial.TelUtil", error.getLocalizedMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();

				map.put("tel", spams);
				map.put("type", Integer.toString(type));
				map.put("info", otherInfo);
				map.put("user", accessId);

				return map;
			}
		};

		requestQueue.add(req);
	}

	public static void queryNumbers(String numbers, final Callback callback) {
		// The numbers string is appended to the query unencoded. The raw response body goes to
		// onMessage, and any Volley error goes to onFailure with its message.
		StringRequest request = new StringRequest("http://spam-lookup.example/qbat.php?tels=" + numbers,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onMessage(response);
					}
				}, new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onFailure(error.getLocalizedMessage());
					}
				});

		requestQueue.add(request);
	}

	/**
	 * Returns true only for text that starts with "[SPAMCALL:" and whose age QS is under 259200000
	 * ms (three days). For example, an age of two days passes for any category and four days
	 * fails.
	 */
	public static boolean isSpamInfoFresh(String spamInfo, long QS) {
		return spamInfo != null
				&& spamInfo.startsWith("[SPAMCALL:")
				&& (QS < 259200000L || (spamInfo.startsWith("[SPAMCALL:0") && QS < 86400000L));
	}

	/**
	 * Returns false for a null number or prefix, a number longer than length, a number that starts
	 * with prefix, or non-digit content.
	 */
	private static boolean matchPrefix(String num, String prefix, int length) {
		if (num == null || prefix == null || num.length() > length) {
			return false;
		}

		if (num.startsWith(prefix)) {
			return false;
		}

		if (!StringUtil.isNumericString(num)) {
			return false;
		}

		// 长度判断
		if (length == 3) {
			return true;
		} else if (length == 5) {
			if ("10,".equals(prefix)) {
				// 三位号码113、114、117
				if (num.length() == 3 && num.charAt(0) == '1' && num.charAt(1) == '1'
						&& "347".indexOf(num.charAt(2)) >= 0)
					return true;
				else if (num.length() < length)
					return false;
			}
		}

		// The remaining numbers pass if they are exactly 4 digits long, start with 2 to 8, or have
		// 5 or more digits starting with '1' then 3 to 9, or '9' then anything except 5 or 6. For
		// example "23456" passes, while "12345" fails.
		if (num.length() == 4 || (num.charAt(0) >= '2' && num.charAt(0) <= '8')
				|| (num.length() >= 5 && ((num.charAt(0) == '1' && num.charAt(1) > '2')
						|| (num.charAt(0) == '9' && (num.charAt(1) < '5' || num.charAt(1) > '6')))))
			return true;

		return false;
	}

	public static String findContactName(Context context, String number) {
		String numLocal;
		Cursor cursor;
		String phone;
		String name = null;

		numLocal = PhoneNumberLocator.toNationalNumber(number);
		// Numbers shorter than 3 digits after national conversion return null without any search.
		// Otherwise the contacts display name is tried first, then EntAdapter, then WhiteLists,
		// which needs loadWhiteLists to have run.
		if (numLocal != null && numLocal.length() >= 3) {
			cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] {
					Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID }, Phone.NUMBER + " LIKE ?",
					new String[] { "%" + numLocal }, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					phone = cursor.getString(1);
					if (PhoneNumberLocator.isSameNumber(number, phone)) {
						name = cursor.getString(0);
						break;
					}
				}
				cursor.close();
			}

			if (name == null) {
				name = EntAdapter.findNameByNumber(number);
				if (name == null)
					// 查询白名单
					name = WhiteLists.lookupName(number);
			}
		}

		return name;
	}

	/**
	 * 从远程服务器查询号码信息
	 * 
	 * @param context
	 *            上下文
	 * @param num
	 *            电话号码
	 * @param smsMode
	 *            线路，-1表示按设置选择
	 * @param mode
	 *            格式化模式，见formatSpamInfo
	 * @param callback
	 *            回调
	 */
	private static void queryNetwork(final Context context, final String num, int smsMode, final int mode,
			final Callback callback) {
		// Numbers starting with "106" or "125200" get onMessage(null) without any request being
		// sent.
		if (num == null || num.startsWith("106") || num.startsWith("125200")) {
			callback.onMessage(null);
			return;
		}

		final String numLocal = PhoneNumberLocator.formatLocal(num);
		int length = numLocal.length();
		if (length < 3) {
			callback.onMessage(null);
			return;
		}

		// Only digits are allowed, plus an optional leading '+'. For example "+8612345" proceeds,
		// while "12-34" ends with onMessage(null).
		for (int i = 0; i < length; i++) {
			if (numLocal.charAt(i) < '0' || numLocal.charAt(i) > '9') {
				// 仅允许数字，首位可为+
				if (i > 0 || numLocal.charAt(0) != '+') {
					callback.onMessage(null);
					return;
				}
			}
		}

		// 在线查询
		if (smsMode == -1 && SetupOptions.logEnabled) {
			if (SetupOptions.selectedIndex == 1)
				smsMode = SimHelper.resolveSlot(1);
			else if (SetupOptions.selectedIndex == 2)
				smsMode = SimHelper.resolveSlot(0);
			else
				smsMode = SetupOptions.pendingCount;
		}

		String url = "http://spam-lookup.example/q.php?tel=" + numLocal;
		// A uid is added to the URL: lastUser when the line equals SimHelper.resolveSlot(1),
		// otherwise serverHost. The parameter is omitted when the chosen value is null.
		if (smsMode == SimHelper.resolveSlot(1) && SetupOptions.lastUser != null) {
			url += "&uid=" + SetupOptions.lastUser;
		} else if (SetupOptions.serverHost != null) {
			url += "&uid=" + SetupOptions.serverHost;
		}

		StringRequest request = new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					// Any text before the first "{\"" in the response is skipped. A response
					// without it yields onMessage(null).
					int indx = response.indexOf("{\"");
					if (indx < 0) {
						callback.onMessage(null);
						return;
					}

					try {
						JSONObject json = new JSONObject(response.substring(indx));
						int type = json.getInt("type");
						// A negative type, a missing key or malformed JSON all end in
						// onMessage(null), with parse errors printed.
						if (type >= 0) {
							String info = json.getString("info").trim();
							String name = json.getString("name").trim();

							// 格式：[SPAMCALL:类别/计数]信息//名称
							int amount = json.getInt("count");
							// Negative counts are clamped to 0. For example type 3, count -1, info
							// "x" and name "y" give "[SPAMCALL:3/0]x//y".
							info = "[SPAMCALL:" + type + "/" + (amount < 0 ? 0 : amount) + "]" + info + "//"
									+ name;

							LogUtil.logDebug("AcmeDial.TelUtil", numLocal + "-" + info);
							// Save cache
							DialerDatabase db = new DialerDatabase(context);
							db.open();

							// Delete
							db.deleteCache(4, num);
							// Add
							db.addCache(4, num, info, null);

							db.close();
							// 格式化输出SPAM信息
							callback.onMessage(formatSpamInfo(info, mode));
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				callback.onMessage(null);
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onFailure(error.getLocalizedMessage());
			}
		});

		requestQueue.add(request);
	}

	/**
	 * 判断是否为可疑号码（非白名单，7到8位，首位为2到8）
	 * 
	 * @param num
	 *            号码
	 * @return 是否可疑
	 */
	public static boolean isSuspiciousNumber(String num) {
		// The number must not be whitelisted, must have 7 or 8 characters and must start with 2 to
		// 8. For example "2345678" is suspicious and "12345678" is not.
		return !isWhiteListed(num) && (num != null && num.length() > 6 && num.length() <= 8
				&& num.charAt(0) > '1' && num.charAt(0) < '9');
	}

	public static boolean isSpamTypeEnabled(String spamInfo, int mode) {
		// 格式：[SPAMCALL:类别/计数]
		if (spamInfo != null) {
			int indx = spamInfo.indexOf("[SPAMCALL:");
			if (indx >= 0) {
				char sType = spamInfo.charAt(indx + 10);
				// Type '1' always counts. Types 2, 3, 4, 5, 7 and 9 count only when their
				// SetupOptions flag is set, and any other type character never does.
				if ((sType == '1')
						|| (SetupOptions.antiCheat && sType == '2')
						|| (SetupOptions.antiDisturb && sType == '3')
						|| (SetupOptions.antiAds && sType == '4')
						|| (SetupOptions.antiFczj && sType == '5')
						|| (SetupOptions.antiBxlc && sType == '7')
						|| (SetupOptions.antiFpdk && sType == '9'))
					return true;
			}
		}

		return false;
	}

	/**
	 * 判断SPAM信息是否生效
	 * 
	 * @param spamInfo
	 *            SPAM信息
	 * @param QS
	 *            查询历史间隔时间
	 * @return 是否生效
	 */
	public static boolean isSpamInfoActive(String spamInfo, long QS) {
		// These are the same age windows as isSpamInfoFresh, without the marker check. charAt(10)
		// is read only when QS is at least three days, so spamInfo must then be non-null and
		// longer than 10 characters.
		return QS < 259200000L || (spamInfo.charAt(10) == '0' && QS < 86400000L);
	}

	/**
	 * 获取联系人或企业名称
	 * 
	 * @param context
	 *            上下文
	 * @param num
	 *            号码
	 * @return 名称信息
	 */
	public static String describeNumber(Context context, String num) {
		String data = null;
		String numLocal, where, name, phone;
		Cursor cursor;
		long oid = -1;

		numLocal = PhoneNumberLocator.toNationalNumber(num);
		if (numLocal == null || numLocal.length() < 3)
			return null;
		else {
			// 去掉开头的0或00，按后缀匹配
			if (numLocal.charAt(0) == '0') {
				// Dropping a leading "0" or "00" widens the suffix pattern. For example
				// "01012345678" becomes "%1012345678". The same pattern is later passed to
				// EntMember.findByNumber.
				if (numLocal.charAt(1) == '0')
					where = "%" + numLocal.substring(2);
				else
					where = "%" + numLocal.substring(1);
			} else
				where = "%" + numLocal;
		}

		// Android contacts
		cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME,
				Phone.NUMBER, Phone.CONTACT_ID }, Phone.NUMBER + " LIKE ?", new String[] { where }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				LogUtil.logDebug("AcmeDial.TelUtil",
						"id=" + cursor.getLong(2) + ", " + cursor.getString(1) + ", " + cursor.getString(0));
				phone = cursor.getString(1);
				if (PhoneNumberLocator.isSameNumber(num, phone)) {
					oid = cursor.getLong(2);
					break;
				}
			}
			cursor.close();
		}

		// A confirmed contact gives "revision//organization". The fallbacks are an enterprise
		// entry "name//info", then a member "name//org, address~~card and balance lines", then a
		// whitelist name, and finally null.
		if (oid >= 0) {
			VCard vc = ContactLoader.loadContactById(context, oid);
			if (vc != null) {
				return vc.revision + "//" + vc.getOrgName();
			}
		}

		ContactRecord ent = EntAdapter.findEntryInFiles(context, num);
		if (ent != null) {
			where = ent.displayName + "//" + ent.getInfo();
			data = where;
		} else {
			EntMember member = EntMember.findByNumber(context, num, where);
			if (member != null) {
				where = member.org + ", " + member.address;
				name = member.category + "：" + member.cardNo + "\n余额/积分："
						+ EntMember.formatAmount(member.balance) + "/" + member.points;

				where = member.name + "//" + where + "~~" + name;
				data = where;
			} else {
				// Whites
				name = WhiteLists.lookupName(num);
				if (name != null) {
					data = name;
				}
			}
		}

		return data;
	}

	/**
	 * 判断来电号码是否为白名单
	 * 
	 * @param num
	 *            来电号码
	 * @return boolean
	 */
	public static boolean isWhiteListed(String num) {
		// When the extension feature is off, the prefix is null, so matchPrefix returns false and
		// no number counts as whitelisted.
		String extNum = PstnConfig.isExtEnabled() ? PstnConfig.getActiveExtNo() : null;
		return matchPrefix(num, extNum, PstnConfig.getInnerLength());
	}

	/**
	 * Uses the same suffix match as describeNumber, but returns JSON. A contact's vCard with the
	 * group list comes first, then an enterprise summary, then member JSON. There is no whitelist
	 * fallback, so it returns null when nothing matches.
	 */
	public static String getCallerLabel(Context context, String num) {
		String data = null;

		String numLocal;
		String phone;
		Cursor cursor;
		long oid = -1;
		String where;

		numLocal = PhoneNumberLocator.toNationalNumber(num);
		if (numLocal == null || numLocal.length() < 3)
			return null;
		else {
			// 去掉开头的0或00，按后缀匹配
			if (numLocal.charAt(0) == '0') {
				if (numLocal.charAt(1) == '0')
					where = "%" + numLocal.substring(2);
				else
					where = "%" + numLocal.substring(1);
			} else
				where = "%" + numLocal;
		}

		// Android contacts
		cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME,
				Phone.NUMBER, Phone.CONTACT_ID }, Phone.NUMBER + " LIKE ?", new String[] { where }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				phone = cursor.getString(1);
				if (PhoneNumberLocator.isSameNumber(num, phone)) {
					oid = cursor.getLong(2);
					break;
				}
			}
			cursor.close();
		}

		if (oid >= 0) {
			VCard vc = ContactLoader.loadContactById(context, oid);
			if (vc != null) {
				return vc.toJson(ContactGroup.listGroups(context));
			}
		}

		ContactRecord ent = EntAdapter.findEntryInFiles(context, num);
		if (ent != null) {
			data = ent.getSummary();
		} else {
			EntMember member = EntMember.findByNumber(context, num, where);
			if (member != null) {
				data = member.toJson();
			}
		}

		return data;
	}

	/**
	 * Expects {"type","id","note"}. Type 0 updates a contact note and type 2 updates customer info
	 * stored under the id as a string. Any other type returns ret -4, and a missing key or bad
	 * JSON returns ret -1 with the quoted exception message.
	 */
	public static String updateNote(Context context, String jsonInfo) {
		String data = null;
		try {
			JSONObject json = new JSONObject(jsonInfo);
			int oType = json.getInt("type");
			long oid = json.getLong("id");
			String note = json.getString("note");
			if (oType == 0) {
				// Contact
				if (ContactLookup.updateContactNote(context, oid, note))
					data = "{\"ret\":0,\"msg\":\"success\"}";
				else
					data = "{\"ret\":-1,\"msg\":\"failed\"}";
			} else if (oType == 2) {
				DialerDatabase db = new DialerDatabase(context);
				db.open();
				boolean updated = db.updateCustomerInfo(Long.toString(oid), note);
				db.close();
				if (updated)
					data = "{\"ret\":0,\"msg\":\"success\"}";
				else
					data = "{\"ret\":-1,\"msg\":\"failed\"}";
			} else
				data = "{\"ret\":-4,\"msg\":\"bad parameter\"}";
		} catch (JSONException e) {
			LogUtil.logErrorThrowable("AcmeDial.TelUtil", "updateNote", e);
			data = "{\"ret\":-1,\"msg\":" + JSONObject.quote(e.getLocalizedMessage()) + "}";
		}

		return data;
	}
}
