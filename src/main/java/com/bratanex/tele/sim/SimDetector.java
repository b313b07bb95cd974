/*
 * Detects dual-SIM support through three reflective routes and fills SimHelper's static fields
 * with each slot's SIM id, serial number, subscriber ID and device ID, adding SimInfo entries for
 * any further slots. detectSims first tries loadDefaultSims, whose getters take long SIM ids, then
 * loadSimsByReflection, whose getters take int ids, both on the TelephonyManager's own class. If
 * both fail, it retries against MSimTelephonyManager and the phone_msim service. Each loader also
 * picks an SMS sending method and records in static fields which form it found. The int-based
 * loader cross-checks serial numbers so that subscription ids and slot indexes are not confused.
 */
package com.bratanex.tele.sim;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SimDetector
{
	/**
	 * Per-SIM call-state getter; its parameter is long when loadDefaultSims sets it and int when
	 * loadSimsByReflection sets it.
	 */
	private static Method callStateMethod = null;
	private static Method smsManagerGetDefaultMethod = null;
	private static Method sendMultipartMethod = null;
	/**
	 * Set only by the int-based loader when MSimSmsManager is absent; it maps a subscription id to
	 * an SmsManager.
	 */
	private static Method subscriptionSmsManagerMethod = null;

	private static boolean defaultSimsLoaded = false;

	/**
	 * True when sendMultipartMethod holds SmsManager's 8-parameter overload rather than
	 * MSimSmsManager's 6-parameter one.
	 */
	private static boolean legacySmsManager = false;

	public static boolean detectSims(Context context, TelephonyManager t)
	{
		boolean result = true;

		Class<?> clazz = t.getClass();
		// Short-circuit: the int-based loader runs only after the long-based one has failed.
		if (!loadDefaultSims(clazz, t) && !loadSimsByReflection(context, clazz, t))
		{
			result = false;

			try
			{
				clazz = Class.forName("android.telephony.MSimTelephonyManager");
				// Without the phone_msim service, the long-based loader is retried on t; otherwise
				// the int-based loader runs on the MSim class, with the service as the receiver.
				Object service = context.getSystemService("phone_msim");
				if (service == null)
					result = loadDefaultSims(t.getClass(), t);
				else
					result = loadSimsByReflection(context, clazz, service);
			}
			catch (ClassNotFoundException e)
			{
				result = false;
			}
		}
		return result;
	}

	private static boolean loadSimsByReflection(Context context, Class<?> clazz, Object service)
	{
		boolean loaded = false;
		try
		{
			callStateMethod = clazz.getMethod("getCallState", new Class[] { int.class });
			Method simSerialMethod = clazz.getMethod("getSimSerialNumber", new Class[] { int.class });
			Method subscriberIdMethod = clazz.getMethod("getSubscriberId", new Class[] { int.class });
			Method deviceIdMethod = clazz.getMethod("getDeviceId", new Class[] { int.class });

			// These defaults stay in place when no siminfo row names slot 0 or 1.
			SimHelper.sim1SubId = 0;
			SimHelper.sim2SubId = 1;

			ContentResolver cr = context.getContentResolver();
			// Each siminfo row maps a slot (sim_id) to a subscription id (_id). Slots 0 and 1 fill
			// SimHelper's two SIM records; any other slot becomes an entry in SimHelper.simInfos.
			Cursor c = cr.query(Uri.parse("content://telephony/siminfo"), null, null, null, null);
			if (c != null)
			{
				while (c.moveToNext())
				{
					int sim_id = c.getInt(c.getColumnIndex("sim_id"));
					int subid = c.getInt(c.getColumnIndex("_id"));
					String simName = c.getString(c.getColumnIndex("display_name"));
					c.getString(c.getColumnIndex("carrier_name"));
					String iccId = c.getString(c.getColumnIndex("icc_id"));
					if (sim_id == 0)
					{
						SimHelper.sim1SubId = subid;
						SimHelper.sim1SerialNumber = iccId;
						SimHelper.sim1OperatorName = simName;
						SimHelper.sim1Slot = sim_id;
					}
					else if (sim_id == 1)
					{
						SimHelper.sim2SubId = subid;
						SimHelper.sim2SerialNumber = iccId;
						SimHelper.sim2OperatorName = simName;
						SimHelper.sim2Slot = sim_id;
					}
					else
					{
						SimInfo simInfo = new SimInfo();
						simInfo.simSlot = sim_id;
						simInfo.subId = subid;
						simInfo.iccId = iccId;
						simInfo.displayName = simName;
						simInfo.mcc = c.getString(c.getColumnIndex("mcc"));
						simInfo.mnc = c.getString(c.getColumnIndex("mnc"));
						simInfo.color = c.getInt(c.getColumnIndex("color"));
						SimHelper.simInfos.add(simInfo);
					}
				}
				c.close();
			}
			else
			{
				// Get Sim operator Method
				Method operatorMethod = null;
				try
				{
					// Prefers the per-subscription numeric operator getter and falls back to
					// getSimOperator(int).
					operatorMethod = clazz.getMethod("getSimOperatorNumericForSubscription",
							new Class[] { int.class });
				}
				catch (NoSuchMethodException e)
				{
					operatorMethod = clazz.getMethod("getSimOperator", new Class[] { int.class });
				}
				// Without the provider, indices 0 to 7 are probed. An index counts only if it
				// reports a serial and an operator code of at least 5 characters, the length of a
				// 3-digit MCC plus a 2-digit MNC. A serial equal to the stored slot-1 serial
				// claims sim1SubId and any other claims slot 2: with valid index 0 (serial A,
				// stored A) and index 2 (serial B), the result is sim1SubId 0 and sim2SubId 2.
				for (int i = 0; i < 8; i++)
				{
					String serial = (String) simSerialMethod.invoke(service, i);
					String subscriberId;
					try
					{
						subscriberId = (String) subscriberIdMethod.invoke(service, i);
					}
					catch (Exception e)
					{
						subscriberId = null;
						e.printStackTrace();
					}
					String oper = (String) operatorMethod.invoke(service, i);

					if (serial != null && oper != null && oper.length() >= 5)
					{
						if (serial.equals(SimHelper.sim1SerialNumber))
							SimHelper.sim1SubId = i;
						else
						{
							SimHelper.sim2SubId = i;
							SimHelper.sim2SerialNumber = serial;
							SimHelper.sim2SubscriberId = subscriberId;
						}
					}
				}
			}

			// Check misreading SIM issue by compare serial
			String checkSim1SerialNumber = (String) simSerialMethod.invoke(service, SimHelper.sim1SubId);
			String checkSim2SerialNumber = (String) simSerialMethod.invoke(service, SimHelper.sim2SubId);
			// The stored serials are re-read through the chosen sub ids, and a mismatch means the
			// getter does not accept those ids. For example, take a row with _id 5 for slot 0,
			// whose getter returns nothing for 5 but the stored ICC id for 0. The slot indexes are
			// then tried instead. On the path without a cursor the slot fields are not written
			// here, so they keep their earlier values.
			if ((SimHelper.sim1SerialNumber != null && !SimHelper.sim1SerialNumber.equals(checkSim1SerialNumber))
					|| (SimHelper.sim2SerialNumber != null && !SimHelper.sim2SerialNumber.equals(checkSim2SerialNumber)))
			{
				// Retry with the slot indexes
				String fixSim1SerialNumber = (String) simSerialMethod.invoke(service, SimHelper.sim1Slot);
				String fixSim2SerialNumber = (String) simSerialMethod.invoke(service, SimHelper.sim2Slot);
				// Both slots must match for the slot indexes to replace the sub ids. The null-safe
				// comparison lets a slot with no stored serial match a null reading.
				if (equalsNullSafe(SimHelper.sim1SerialNumber, fixSim1SerialNumber)
						&& equalsNullSafe(SimHelper.sim2SerialNumber, fixSim2SerialNumber))
				{
					// Slot indexes match, use them as subscription ids
					SimHelper.sim1SubId = SimHelper.sim1Slot;
					SimHelper.sim2SubId = SimHelper.sim2Slot;
					SimHelper.sim1SerialNumber = fixSim1SerialNumber;
					SimHelper.sim2SerialNumber = fixSim2SerialNumber;
				}
			}

			// Subscriber IDs are read only after the ids are final, so they come from the verified
			// indexes.
			SimHelper.sim1SubscriberId = (String) subscriberIdMethod.invoke(service, SimHelper.sim1SubId);
			SimHelper.sim2SubscriberId = (String) subscriberIdMethod.invoke(service, SimHelper.sim2SubId);

			Class<?> smsClass = null;
			try
			{
				// MSimSmsManager offers a default manager and a 6-parameter send with an int SIM
				// id; without it, the per-subscription SmsManager factory is kept instead.
				smsClass = Class.forName("android.telephony.MSimSmsManager");
				smsManagerGetDefaultMethod = smsClass.getMethod("getDefault");
				sendMultipartMethod = smsClass.getMethod("sendMultipartTextMessage",
						new Class[] { String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, int.class });
			}
			catch (ClassNotFoundException e)
			{
				// MSimSmsManager is not available
				smsClass = Class.forName("android.telephony.SmsManager");
				subscriptionSmsManagerMethod = smsClass.getMethod("getSmsManagerForSubscriptionId", new Class[] { int.class });
			}
			SimHelper.hasSlotFlag = true;

			// Device IDs are read by slot index, not by subscription id.
			SimHelper.sim1DeviceId = (String) deviceIdMethod.invoke(service, SimHelper.sim1Slot);
			SimHelper.sim2DeviceId = (String) deviceIdMethod.invoke(service, SimHelper.sim2Slot);
			loaded = true;
		}
		catch (ClassNotFoundException e)
		{
			// Error
		}
		catch (SecurityException e)
		{
			// Error
		}
		catch (NoSuchMethodException e)
		{
			// Error
		}
		catch (IllegalArgumentException e)
		{
			// Error
		}
		catch (IllegalAccessException e)
		{
			// Error
		}
		catch (InvocationTargetException e)
		{
			// Error
		}
		return loaded;
	}

	/**
	 * Targets classes whose per-SIM getters take long ids. getDefaultSim and getSimCount must
	 * exist and be callable for this path to succeed, and the SIM ids are fixed at 0 and 1.
	 */
	private static boolean loadDefaultSims(Class<?> pClazz, Object service)
	{
		boolean loaded = false;
		try
		{
			Method getDefaultSimMethod = pClazz.getMethod("getDefaultSim");
			Method getSimCountMethod = pClazz.getMethod("getSimCount");

			callStateMethod = pClazz.getMethod("getCallState", new Class[] { long.class });
			Method simSerialMethod = pClazz.getMethod("getSimSerialNumber", new Class[] { long.class });
			Method subscriberIdMethod = pClazz.getMethod("getSubscriberId", new Class[] { long.class });
			Method deviceIdMethod = pClazz.getMethod("getDeviceId", new Class[] { long.class });

			int defaultSimVal = (Integer) getDefaultSimMethod.invoke(service);
			int simCount = (Integer) getSimCountMethod.invoke(service);
			SimHelper.sim1SubId = 0;
			SimHelper.sim2SubId = 1;

			SimHelper.sim1SerialNumber = (String) simSerialMethod.invoke(service, 0L);
			SimHelper.sim2SerialNumber = (String) simSerialMethod.invoke(service, 1L);
			
			SimHelper.sim1SubscriberId = (String) subscriberIdMethod.invoke(service, 0L);
			SimHelper.sim2SubscriberId = (String) subscriberIdMethod.invoke(service, 1L);

			Class<?> smsClass = null;
			try
			{
				smsClass = Class.forName("android.telephony.MSimSmsManager");
				smsManagerGetDefaultMethod = smsClass.getMethod("getDefault");
				sendMultipartMethod = smsClass.getMethod("sendMultipartTextMessage",
						new Class[] { String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, int.class });
			}
			catch (ClassNotFoundException e)
			{
				// MSimSmsManager is not available
				smsClass = Class.forName("android.telephony.SmsManager");
				// Falls back to SmsManager's 8-parameter overload; legacySmsManager records that
				// sendMultipartMethod has this shape.
				smsManagerGetDefaultMethod = smsClass.getMethod("getDefault");
				sendMultipartMethod = smsClass.getMethod("sendMultipartTextMessage", new Class[] { String.class, String.class, ArrayList.class,
						ArrayList.class, ArrayList.class, int.class, boolean.class, int.class });
				legacySmsManager = true;
			}
			// This flag is set before the device-ID reads, so it stays true even if those reads
			// throw and the method returns false.
			defaultSimsLoaded = true;

			SimHelper.sim1DeviceId = (String) deviceIdMethod.invoke(service, 0L);
			SimHelper.sim2DeviceId = (String) deviceIdMethod.invoke(service, 1L);
			loaded = true;
		}
		catch (ClassNotFoundException e)
		{
			// Error
		}
		catch (SecurityException e)
		{
			// Error
		}
		catch (NoSuchMethodException e)
		{
			// Error
		}
		catch (IllegalArgumentException e)
		{
			// Error
		}
		catch (IllegalAccessException e)
		{
			// Error
		}
		catch (InvocationTargetException e)
		{
			// Error
		}
		return loaded;
	}

	/**
	 * Two nulls are equal. With a null on only one side, the non-null side's equals(null) returns
	 * false.
	 */
	private static boolean equalsNullSafe(String a, String b)
	{
		if (a == null && b == null)
			return true;
		if (a != null)
			return a.equals(b);
		return b.equals(a);
	}

}
