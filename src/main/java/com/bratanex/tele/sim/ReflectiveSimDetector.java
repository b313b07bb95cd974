/*
 * Probes the TelephonyManager through reflection for methods that take a subscription id, and
 * copies what it finds into SimHelper's static SIM fields. detectMultiSim looks up the methods,
 * reads the default SIM and SIM count, then calls querySimTable to copy rows of the telephony
 * siminfo provider into SimHelper. It then checks those ids against the serial numbers the manager
 * reports before reading subscriber and device ids. It also stores SmsManager's getDefault and
 * multipart send methods in static fields of this class.
 */
package com.bratanex.tele.sim;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Detector for Telephony manager with multiple sims.
 */
public class ReflectiveSimDetector {
  // Method cache
  private static Method getSimCountMethod = null;
  /**
   * Set by detectMultiSim to the getCallState overload that takes a long subscription id; it stays
   * null until that lookup succeeds.
   */
  private static Method getCallStateMethod = null;
  /**
   * Filled by detectMultiSim with SmsManager's eight-argument sendMultipartTextMessage and
   * getDefault; both stay null if an earlier step throws.
   */
  private static Method sendMultipartMethod = null;
  private static Method getDefaultManagerMethod = null;

  /**
   * Queries sim information from siminfo table.
   */
  private static void querySimTable(Context context) {
    ContentResolver resolver = context.getContentResolver();
    Cursor cur = resolver.query(Uri.parse("content://telephony/siminfo"), null, null, null, null);
    // A missing optional column gives index -1, and the checks below then leave that value null.
    int dispNameColIdx = cur.getColumnIndex("display_name");
    int carrierNameIdx = cur.getColumnIndex("carrier_name");
    int iccIdColIdx = cur.getColumnIndex("icc_id");
    while (cur.moveToNext()) {
      int simSlot = cur.getInt(cur.getColumnIndex("sim_id"));
      int subId = cur.getInt(cur.getColumnIndex(BaseColumns._ID));
      String name = null;
      if (dispNameColIdx >= 0) {
        name = cur.getString(dispNameColIdx);
      }
      // carrier_name is read after display_name, so when both columns exist the carrier name is
      // what gets stored.
      if (carrierNameIdx >= 0) {
        name = cur.getString(carrierNameIdx);
      }
      String iccId = null;
      if (iccIdColIdx >= 0) {
        iccId = cur.getString(iccIdColIdx);
      }
      // Slots 0 and 1 go straight into SimHelper's sim1 and sim2 fields; any other slot becomes a
      // SimInfo appended to SimHelper.simInfos, so init must create that list before this runs.
      if (simSlot == 0) {
        SimHelper.sim1SubId = subId;
        SimHelper.sim1SerialNumber = iccId;
        SimHelper.sim1OperatorName = name;
        SimHelper.sim1Slot = simSlot;
      } else if (simSlot == 1) {
        SimHelper.sim2SubId = subId;
        SimHelper.sim2SerialNumber = iccId;
        SimHelper.sim2OperatorName = name;
        SimHelper.sim2Slot = simSlot;
      } else {
        SimInfo simInfo = new SimInfo();
        simInfo.simSlot = simSlot;
        simInfo.subId = subId;
        simInfo.iccId = iccId;
        simInfo.displayName = name;
        simInfo.mcc = cur.getString(cur.getColumnIndex("mcc"));
        simInfo.mnc = cur.getString(cur.getColumnIndex("mnc"));
        simInfo.color = cur.getInt(cur.getColumnIndex("color"));
        SimHelper.simInfos.add(simInfo);
      }
    }
    cur.close();
  }

  /**
   * Detects and initializes registered sims
   * when multiple sim slots supported.
   */
  public static boolean detectMultiSim(Context context, TelephonyManager tm) {
    String serialNumber;
    try {
      Class<?> teleManagerClass = tm.getClass();
      // All TelephonyManager lookups happen before the first invoke, so a device lacking any of
      // them returns false before defaultSim or simCount are touched.
      Method getSimCountMethod = teleManagerClass.getMethod("getSimCount");
      Method getDefaultSimMethod = teleManagerClass.getMethod("getDefaultSim");
      Class<?>[] longTypes = new Class<?>[] { Long.TYPE };
      getCallStateMethod = teleManagerClass.getMethod("getCallState", longTypes);
      Method getSerialNum = teleManagerClass.getMethod("getSimSerialNumber", longTypes);
      Method getImsi = teleManagerClass.getMethod("getSubscriberId", longTypes);
      Method getMeid = teleManagerClass.getMethod("getDeviceId", longTypes);
      SimHelper.defaultSim = (Integer) getDefaultSimMethod.invoke(tm);
      SimHelper.simCount = (Integer) getSimCountMethod.invoke(tm);
      // The siminfo rows supply the sim1 and sim2 sub ids and ICC ids that the checks below
      // compare against the manager.
      querySimTable(context);
      // Check subscription ids
      serialNumber = (String) getSerialNum.invoke(tm, (long)SimHelper.sim1SubId);
      String serialNumber2 = (String) getSerialNum.invoke(tm, (long)SimHelper.sim2SubId);
      // If the manager's serial for a sub id disagrees with the siminfo ICC id, the ids are
      // retried as slot numbers, and only when both slots then match are the slot numbers kept as
      // sub ids. Example: siminfo gives sub id 3 for slot 0, getSimSerialNumber(3) disagrees,
      // getSimSerialNumber(0) matches, so sim1SubId becomes 0.
      if (SimHelper.sim1SerialNumber != null && !SimHelper.sim1SerialNumber.equals(serialNumber)
          || SimHelper.sim2SerialNumber != null && !SimHelper.sim2SerialNumber.equals(serialNumber2)) {
        serialNumber = (String) getSerialNum.invoke(tm, SimHelper.sim1Slot);
        serialNumber2 = (String) getSerialNum.invoke(tm, SimHelper.sim2Slot);
        if (SimHelper.sim1SerialNumber.equals(serialNumber)
            && SimHelper.sim2SerialNumber.equals(serialNumber2)) {
          SimHelper.sim1SubId = SimHelper.sim1Slot;
          SimHelper.sim2SubId = SimHelper.sim2Slot;
          SimHelper.sim1SerialNumber = serialNumber;
          SimHelper.sim2SerialNumber = serialNumber2;
        }
      }

      SimHelper.sim1SubscriberId = (String) getImsi.invoke(tm, (long)SimHelper.sim1SubId);
      SimHelper.sim2SubscriberId = (String) getImsi.invoke(tm, (long)SimHelper.sim2SubId);

      Class<?> smsManagerClass = Class.forName("android.telephony.SmsManager");
      getDefaultManagerMethod = smsManagerClass.getMethod("getDefault");
      sendMultipartMethod = smsManagerClass.getMethod("sendMultipartTextMessage",
          String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class,
          Integer.TYPE, Boolean.TYPE, Integer.TYPE);

      // Device ids are read per slot, not per sub id.
      SimHelper.sim1DeviceId = (String) getMeid.invoke(tm, (long)SimHelper.sim1Slot);
      SimHelper.sim2DeviceId = (String) getMeid.invoke(tm, (long)SimHelper.sim2Slot);
      // Reached only when every lookup and invocation above succeeded.
      return true;
    } catch (ClassNotFoundException | SecurityException | NoSuchMethodException |
             IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
    }
    // Any listed exception ends up here; SimHelper fields assigned before the failing step keep
    // their values.
    return false;
  }
}
