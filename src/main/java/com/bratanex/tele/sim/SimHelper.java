/*
 * Holds process-wide SIM state in static fields and the helpers that read it. init runs once: it
 * reads single-SIM defaults, tries ReflectiveSimDetector, SimDetector, GeminiSimHelper and
 * MultiSimHelper in that order until one succeeds, then fills gaps, derives dialing prefixes and
 * picks a display label per SIM. It finishes by finding which call-log column holds the SIM
 * identity. The call-log helpers, slotLabel, prefixForSlot, resolveSlot and putSimExtras all
 * depend on the sub ids, serials and subIdKey that init leaves behind, so init should run before
 * them.
 */
package com.bratanex.tele.sim;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.bratanex.dialer.R;
import com.bratanex.dialer.tele.PhoneNumberLocator;
import com.bratanex.tele.iccid.IccidConverter;
import com.bratanex.util.LogUtil;
import com.bratanex.util.NetUtil;
import com.bratanex.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimHelper {
  private static boolean initialized = false;
  public static String deviceModel;
  public static int sim1SubId;
  public static int sim2SubId;
  public static int sim1Slot;
  public static int sim2Slot;
  static int defaultSim;
  static int simCount;
  public static String sim1SerialNumber;
  public static String sim2SerialNumber;
  static String sim1SubscriberId;
  static String sim2SubscriberId;
  public static String sim1DeviceId;
  public static String sim2DeviceId;
  public static String sim1OperatorName;
  public static String sim2OperatorName;
  public static String smsProvider;

  public static boolean hasMessageIdColumn = false;
  public static boolean hasSubscriptionFlag = false;
  public static boolean hasSlotFlag = false;

  public static int lastCallSubId;
  /**
   * Name of the call-log column that identifies the SIM, chosen by detectSubIdColumn; it is also
   * used as an intent extra key by putSimExtras.
   */
  public static String subIdKey;

  /**
   * Each string is a comma-joined list of six-character ICCID prefixes that isSameOperator treats
   * as one operator.
   */
  private static final String[] operatorGroups = {
          "898600,898602",
          "898603,898606,898611"
  };

  public static Uri callLogUri() {
    // On API 23+ Samsung devices the call log is read from a different provider, and
    // callLogColumns drops PHONE_ACCOUNT_ADDRESS for the same case.
    if (android.os.Build.VERSION.SDK_INT >= 23 && android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("samsung")) {
      return Uri.parse("content://logs/call");
    }
    return android.provider.CallLog.Calls.CONTENT_URI;
  }

  /**
   * Extra SIMs beyond slots 0 and 1, filled by querySimTable; created in init.
   */
  static List<SimInfo> simInfos;
  public static long lastCallDate;
  public static String[] callLogColumns() {
    List<String> cols = new ArrayList<String>();
    cols.add(android.provider.CallLog.Calls.TYPE);
    cols.add(android.provider.CallLog.Calls.DATE);
    cols.add(android.provider.CallLog.Calls.NUMBER);
    cols.add(android.provider.CallLog.Calls.DURATION);
    cols.add(android.provider.CallLog.Calls.NEW);
    cols.add(android.provider.CallLog.Calls.CACHED_NAME);
    if (android.os.Build.VERSION.SDK_INT >= 21) {
      // PHONE_ACCOUNT_ADDRESS is skipped on API 23+ Samsung devices, matching the provider chosen
      // by callLogUri.
      if (android.os.Build.VERSION.SDK_INT < 23 || !android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("samsung"))
        cols.add(android.provider.CallLog.Calls.PHONE_ACCOUNT_ADDRESS);
      cols.add(android.provider.CallLog.Calls.GEOCODED_LOCATION);
      cols.add(android.provider.CallLog.Calls.COUNTRY_ISO);
      cols.add(android.provider.CallLog.Calls.CACHED_NORMALIZED_NUMBER);
    }
    // The SIM column is appended only once detectSubIdColumn has found one.
    if (subIdKey != null)
      cols.add(subIdKey);
    String[] colArray = new String[cols.size()];
    cols.toArray(colArray);
    return colArray;
  }

  /**
   * Clears the NEW flag on every call-log row where it is 1 and returns the number of rows
   * changed.
   */
  public static int markCallsRead(Context context) {
    ContentValues values = new ContentValues();
    values.put(android.provider.CallLog.Calls.NEW, 0);
    return context.getContentResolver()
        .update(SimHelper.callLogUri(), values, android.provider.CallLog.Calls.NEW + "=1", null);
  }

  /**
   * Builds a prefix from a code string: the first two characters plus characters 4 to 6, dropping
   * character 4 when it is '0', with "00" in front. Example: "1234056" gives zone "12056", the '0'
   * is dropped and the result is "001256"; "1234567" gives "0012567". Inputs of 4 to 6 characters
   * give "00" plus the first two; null or shorter input gives "".
   */
  private static String prefixFromImsi(String imsi) {
    String prefix = "";
    if (imsi != null && imsi.length() >= 4) {
      if (imsi.length() >= 7) {
        String zone = imsi.substring(0, 2) + imsi.substring(4, 7);
        prefix = "00" + (zone.charAt(2) == '0' ? zone.substring(0, 2) + zone.substring(3) : zone);
      } else {
        prefix = "00" + imsi.substring(0, 2);
      }
    }
    return prefix;
  }
  private static String sim1Prefix;
  private static String sim2Prefix;
  /**
   * Compares against sub ids, checking sim2 first, so equal sub ids return sim2's prefix; a prefix
   * never set by init comes back null.
   */
  public static String prefixForSlot(int slot) {
    return slot == sim2SubId ? sim2Prefix : (slot == sim1SubId ? sim1Prefix : "");
  }

  private static String teleLabel;
  // 90 stands for the tele line, 91 and above for SIP accounts
  public static String slotLabel(int slot) {
    // Example: 91 gives "SIP1" and 92 gives "SIP2"; negative values and unmatched ids give null.
    return slot == 90 ? teleLabel :
           slot >= 91 ? "SIP" + (slot - 91 + 1) :
           slot >= 0 && slot == sim1SubId ? sim1OperatorName :
           slot >= 0 && slot == sim2SubId ? sim2OperatorName : null;
  }

  private static String sim1OperatorCode;
  private static String sim2OperatorCode;

  public static void init(Context context) {
    // The flag is set before any work, so a later call never reruns detection, even if this one
    // threw.
    if (SimHelper.initialized) {
      return;
    }
    SimHelper.initialized = true;
    simInfos = new ArrayList<SimInfo>();

    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    deviceModel = Build.BRAND + "," + Build.MODEL + "," + Build.VERSION.SDK_INT;
    teleLabel = context.getResources().getString(R.string.str_tele);
    // The phone's default SMS app; null when there is none (ConversationActivity hides SMS then).
    smsProvider = android.provider.Telephony.Sms.getDefaultSmsPackage(context);

    // Read before the detectors so single-SIM devices have values; a detector may overwrite them.
    sim1SerialNumber = tm.getSimSerialNumber();
    sim1SubscriberId = readSubscriberId(tm);

    // Detect multi-sim
    int multisimTestCode = 0;
    if (ReflectiveSimDetector.detectMultiSim(context, tm)) {
      multisimTestCode = 1;
    } else if (SimDetector.detectSims(context, tm)) {
      multisimTestCode = 2;
    } else if (GeminiSimHelper.detect(context, tm)) {
      multisimTestCode = 3;
    } else if (MultiSimHelper.detectSims(context, tm)) {
      multisimTestCode = 4;
    }

    // Get slot-1 serial number, as default specification.
    if (sim1DeviceId == null) sim1DeviceId = tm.getDeviceId();
    if (sim1SerialNumber == null) sim1SerialNumber = tm.getSimSerialNumber();
    if (sim1SubscriberId == null) sim1SubscriberId = readSubscriberId(tm);
    // With no serial, sim1SubId becomes 90, which slotLabel maps to the tele label. This check
    // runs before empty serials are turned into null below, so an empty serial does not trigger
    // it.
    if (sim1SerialNumber == null) sim1SubId = 90;
    if (sim1SerialNumber != null && sim1SerialNumber.length() < 1) sim1SerialNumber = null;
    if (sim2SerialNumber != null && sim2SerialNumber.length() < 1) sim2SerialNumber = null;

    if (sim1SerialNumber != null) {
      // operatorNameFromCode returns null unless the serial qualifies, and prefixFromImsi then
      // yields "".
      sim1OperatorCode = operatorNameFromCode(context, sim1SerialNumber, sim1SubscriberId);

      sim1Prefix = prefixFromImsi(sim1OperatorCode);
    }

    String locLang = context.getResources().getConfiguration().locale.getLanguage();
    if (sim1SerialNumber != null) {
      // In a Chinese locale "CMCC" is replaced by a fixed localized name, and a name longer than
      // two characters that starts with the fixed two-character prefix has that prefix stripped.
      if (locLang.endsWith("zh") && "CMCC".equals(sim1OperatorName)) {
        sim1OperatorName = "\u79fb\u52a8";
      }
      if (sim1OperatorName != null && sim1OperatorName.length() > 2
              && sim1OperatorName.startsWith("\u4E2D\u56FD")) {
        sim1OperatorName = sim1OperatorName.substring(2);
      }
    }

    // Process slot-2 serial number
    if (sim2SerialNumber != null) {
      sim2OperatorCode = operatorNameFromCode(context, sim2SerialNumber, sim2SubscriberId);
      sim2Prefix = prefixFromImsi(sim2OperatorCode);
      if (locLang.endsWith("zh") && "CMCC".equals(sim2OperatorName)) {
        sim2OperatorName = "\u79fb\u52a8";
      }
      if (sim2OperatorName != null && sim2OperatorName.length() > 2
          && sim2OperatorName.startsWith("\u4E2D\u56FD")) {
        sim2OperatorName = sim2OperatorName.substring(2);
      }

      // A sim2 name longer than four characters, or one equal to sim1's, is cleared so the
      // fallback below chooses a new one.
      if (sim2OperatorName != null && sim2OperatorName.length() > 4) {
        sim2OperatorName = null;
      }
      if (sim1OperatorName != null && sim1OperatorName.equals(sim2OperatorName)) {
        sim2OperatorName = null;
      }

      // Fallback when either name is empty. Different prefixes replace both names with city names
      // from PhoneNumberLocator. Same prefix but different operators fills only the empty names
      // from the operator table using the first six ICCID characters. Otherwise the empty names
      // get the generic SIM1/SIM2 strings.
      if (sim1OperatorName == null || sim1OperatorName.length() < 1
              || sim2OperatorName == null || sim2OperatorName.length() < 1) {
        if (!sim1Prefix.equals(sim2Prefix)) {
          sim1OperatorName = PhoneNumberLocator.getCityName(context, sim1Prefix);
          sim2OperatorName = PhoneNumberLocator.getCityName(context, sim2Prefix);
        } else if (!isSameOperator(sim1SerialNumber, sim2SerialNumber)) {
          if (sim1OperatorName == null || sim1OperatorName.length() < 1) {
            sim1OperatorName = operatorNameFromTable(context, sim1SerialNumber.substring(0, 6));
          }
          if (sim2OperatorName == null || sim2OperatorName.length() < 1) {
            sim2OperatorName = operatorNameFromTable(context, sim2SerialNumber.substring(0, 6));
          }
        } else {
          if (sim1OperatorName == null || sim1OperatorName.length() < 1) {
            sim1OperatorName = context.getResources().getString(R.string.str_sim1);
          }
          if (sim2OperatorName == null || sim2OperatorName.length() < 1) {
            sim2OperatorName = context.getResources().getString(R.string.str_sim2);
          }
        }
      }
      // Two SIMs must never show the same label, so identical names fall back to the generic
      // strings.
      if (sim1OperatorName.equals(sim2OperatorName)) {
        sim1OperatorName = context.getResources().getString(R.string.str_sim1);
        sim2OperatorName = context.getResources().getString(R.string.str_sim2);
      }
    }

    // Runs last so the debug line below includes the chosen column key.
    detectSubIdColumn(context);
    String testStr = "Model: " + deviceModel + ", " + multisimTestCode + "-"
        + sim1SubId + "/" + sim2SubId + ", " + subIdKey;
    LogUtil.logDebug("BrataNex.SimHelper", testStr);
  }

  /**
   * Any exception, such as a missing permission, is logged and gives null.
   */
  private static String readSubscriberId(TelephonyManager tm) {
    String imsi = null;
    try {
      imsi = tm.getSubscriberId();
    } catch (Exception e) {
      LogUtil.logException("BrataNex.SimHelper", e);
    }
    return imsi;
  }

  private static String operatorNameFromCode(Context context, String serial, String imsi) {
    // Only serials of at least twelve characters starting with 8986 are passed to IccidConverter.
    if (serial != null && serial.length() >= 12 && serial.startsWith("8986")) {
      return IccidConverter.convertIccid(context, serial, imsi);
    }
    return null;
  }

  private static String operatorNameFromTable(Context context, String code) {
    if (code == null || code.length() != 6) {
      return null;
    }
    // The resource array is loaded on first use and cached in operatorTable.
    if (operatorTable == null) {
      operatorTable = context.getResources().getStringArray(R.array.strs_ops);
    }
    // Entries start with a six-character code followed by the name, and the first entry whose
    // start matches wins. Example: code "123456" and entry "123456Name" return "Name".
    for (int i = 0; i < operatorTable.length; ++i) {
      if (operatorTable[i].startsWith(code)) {
        return operatorTable[i].substring(6);
      }
    }
    return null;
  }
  private static String[] operatorTable;

  /**
   * Checks if both numbers are assigned by the same provider.
   */
  private static boolean isSameOperator(String serial1, String serial2) {
    if (serial1 == null || serial2 == null || serial1.length() < 6 || serial2.length() < 6) {
      return false;
    } else if (serial1.startsWith(serial2.substring(0, 6))) {
      return true;
    } else if (serial1.startsWith(serial2.substring(0, 4))) {
      serial1 = serial1.substring(0, 6);
      serial2 = serial2.substring(0, 6);
      for (int i = 0; i < operatorGroups.length; ++i) {
        String nums = operatorGroups[i];
        if (nums.contains(serial1) && nums.contains(serial2)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Resolves sim-relative slot to absolute slot.
   */
  public static int resolveSlot(int slot) {
    // Example: slot 1 with a sim2 serial and sim2SubId 5 returns 5. A negative sub id keeps the
    // slot number, and any other slot, or a slot without a serial, gives -1.
    if (slot == 0 && sim1SerialNumber != null) {
      slot = sim1SubId >= 0 ? sim1SubId : slot;
    } else if (slot == 1 && sim2SerialNumber != null) {
      slot = sim2SubId >= 0 ? sim2SubId : slot;
    } else {
      slot = -1;
    }
    return slot;
  }

  /**
   * Creates a device key.
   */
  public static String buildDeviceKey(Context context) {
    // Falls back to the Wi-Fi MAC address when no device id was read.
    String deviceId = sim1DeviceId == null ?
                      NetUtil.getWifiMacAddress() :
                      sim1DeviceId;
    short sum = 0;
    // Checksum over the id: characters at even indexes are shifted left eight bits and odd ones
    // added as they are, and each += wraps within the 16-bit short. Example: "AB" gives 65<<8 + 66
    // = 0x4142, so the bytes are 0x41 and 0x42.
    for (int i = 0, len = deviceId.length(); i < len; ++i) {
      if (i % 2 == 0) {
        sum += deviceId.charAt(i) << 8;
      } else {
        sum += deviceId.charAt(i);
      }
    }
    sum &= 0xffff;
    byte[] bytes = {(byte)(sum >> 8 & 0xff), (byte)(sum & 0xff)};
    return Build.BRAND + "_" + StringUtil.encode(bytes, 0, bytes.length, false);
  }

  /**
   * Reads date and sim of the latest call log entry.
   */
  public static long queryLastCallDate(Context context) {
    // Sorting by date descending with LIMIT 1 fetches only the newest entry.
    Cursor cur = context.getContentResolver().query(SimHelper.callLogUri(), null,
        null, null, CallLog.Calls.DATE + " DESC LIMIT 1");
    if (cur == null) {
      // Returns -1 when the provider gives no cursor; with no rows it returns the previous static
      // lastCallDate.
      return -1L;
    }
    if (cur.moveToNext()) {
      lastCallDate = cur.getLong(cur.getColumnIndex(android.provider.CallLog.Calls.DATE));
      if (subIdKey != null) lastCallSubId = cur.getInt(cur.getColumnIndex(subIdKey));
    }
    cur.close();
    return lastCallDate;
  }

  /**
   * Detects subscription id column.
   */
  private static void detectSubIdColumn(Context context) {
    Cursor cur = context.getContentResolver().query(SimHelper.callLogUri(), null,
        null, null, CallLog.Calls.DATE + " DESC LIMIT 2");
    if (cur != null) {
      // The first column found, in this order, becomes subIdKey; if none exists it keeps its
      // earlier value.
      int colIdx = cur.getColumnIndex("simnum");
      if (colIdx >= 0) {
        subIdKey = "simnum";
      } else if ((colIdx = cur.getColumnIndex("subscription_id")) >= 0) {
        subIdKey = "subscription_id";
      } else if ((colIdx = cur.getColumnIndex("subscription")) >= 0) {
        subIdKey = "subscription";
      } else if ((colIdx = cur.getColumnIndex("simid")) >= 0) {
        subIdKey = "simid";
      } else if ((colIdx = cur.getColumnIndex("phone_type")) >= 0) {
        subIdKey = "phone_type";
      } else if ((colIdx = cur.getColumnIndex("moduletype")) >= 0) {
        subIdKey = "moduletype";
      }
      colIdx = cur.getColumnIndex("messageid");
      if (colIdx >= 0) {
        SimHelper.hasMessageIdColumn = true;
      }
      while (cur.moveToNext()) {
        // A subscription_id that is null or longer than two characters, next to a one-character
        // simid, indicates simid is the column that holds the slot, so the key switches to it.
        if ("subscription_id".equals(subIdKey)) {
          String subId = cur.getString(cur.getColumnIndex(subIdKey));
          int colIdx2 = cur.getColumnIndex("simid");
          if (colIdx2 >= 0) {
            String simId = cur.getString(colIdx2);
            if ((subId == null || subId.length() > 2) && simId != null && simId.length() == 1) {
              subIdKey = "simid";
            }
          }
        }
        // Rows come newest first, so with two rows these fields end up holding the older row.
        lastCallDate = cur.getLong(cur.getColumnIndex(android.provider.CallLog.Calls.DATE));
        if (subIdKey != null) lastCallSubId = cur.getInt(cur.getColumnIndex(subIdKey));
      }
      cur.close();
    }
  }

  /**
   * Each key receives the same 0/1 slot value, so whichever name a dialer reads sees the chosen
   * SIM.
   */
  private static final String[] subIdExtraKeys = new String[] {
      "com.android.phone.DialingMode",
      "com.android.phone.extra.slot",
      "linkID", "moduletype",
      "phone",
      "phone_id",
      "phoneid",
      "phoneId",
      "phone_type",
      "subscription",
      "Subscription",
      "subscription_id",

      "simnum",
      "simid",
      "simId",
      "simSlot",
      "slot",
      "slot_id",
      "sub_id"
  };

  /**
   * Puts subscription id or sim slot to intent.
   */
  public static boolean putSimExtras(Intent intent, int subId) {
    // Only sim2's sub id maps to slot 1; any other value, including an unknown one, maps to slot
    // 0.
    int slot = subId == sim2SubId ? 1 : 0;
    intent.putExtra(subIdKey, slot);

    if (subId == sim2SubId) intent.putExtra("android.phone.extra.slot2", true);
    for (int i = 0; i < subIdExtraKeys.length; ++i) {
      intent.putExtra(subIdExtraKeys[i], slot);
    }

    // Unless the column key is simnum, a PhoneAccountHandle is built reflectively for the
    // telephony connection service with the sub id as its id. The method returns true only when
    // that handle is attached, and false after any exception.
    if (!"simnum".equals(subIdKey)) {
      try {
        Class<?> handleClass = Class.forName("android.telecom.PhoneAccountHandle");
        Object handle = handleClass.getConstructor(ComponentName.class, String.class)
                .newInstance(new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"),
                        String.valueOf(subId));
        if (handle != null) {
          intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", (Parcelable)handle);
          return true;
        }
      } catch (Exception e) {
        LogUtil.logException("BrataNex.SimHelper", e);
      }
    }
    return false;
  }
}
