/*
 * Detects dual-SIM telephony that exposes Gemini-suffixed per-slot methods on TelephonyManager,
 * which it reaches only through reflection, and copies each slot's serial number, subscriber ID,
 * SIM id and device ID into SimHelper's static fields. detect delegates to readGeminiSims. That
 * method looks up every required method before it writes any SimHelper field, so a device missing
 * one of them returns false and leaves SimHelper unchanged. getSimIdForSlot supplies the per-slot
 * SIM ids, which are matched against the voice-call setting to choose SimHelper.defaultSim.
 */
package com.bratanex.tele.sim;

import android.content.Context;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.bratanex.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class GeminiSimHelper
{
	private static Method getCallStateMethod = null;
	private static Method smsManagerGetDefaultMethod = null;
	private static Method divideMessageMethod = null;
	private static Method sendMultipartGeminiMethod = null;
	private static boolean initialized = false;

	/**
	 * Calls the static SIMInfo.getSIMInfoBySlot for the slot and reads the mSimId field of the
	 * record it returns. Any exception, including a missing class or a null record, is logged and
	 * yields -5, which can never match the non-negative voice-call setting checked by the caller.
	 */
	private static long getSimIdForSlot(Context context, int index)
	{
		long k;
		try
		{
			Class<?> SIMInfo = Class.forName("android.provider.Telephony$SIMInfo");

			Method getSIMIdBySlot = SIMInfo.getDeclaredMethod("getSIMInfoBySlot", new Class[] { Context.class, Integer.TYPE });
			Object myobj = getSIMIdBySlot.invoke(SIMInfo, new Object[] { context, Integer.valueOf(index) });
			Field nameField = SIMInfo.getDeclaredField("mSimId");
			k = ((Long) nameField.get(myobj)).longValue();
		}
		catch (Exception e)
		{
			LogUtil.logError("DualSimPlugin", "unable to get simid for sim" + index);
			k = -5L;
		}
		return k;
	}

	/**
	 * Returns true only when every reflective lookup and call in readGeminiSims succeeds; it fills
	 * SimHelper as a side effect.
	 */
	public static boolean detect(Context context, TelephonyManager t)
	{
		boolean geminiDetected = readGeminiSims(context, t);
		return geminiDetected;
	}

	private static boolean readGeminiSims(Context context, TelephonyManager t)
	{
		try
		{
			Class<TelephonyManager> clazz = TelephonyManager.class;
			// A missing Gemini method throws NoSuchMethodException, which is caught silently
			// below; this is the normal outcome on devices without this API.
			Method getSubscriberIdGemini = clazz.getMethod("getSubscriberIdGemini", new Class[] { Integer.TYPE });

			Method getSimSerialNumberGemini = TelephonyManager.class.getMethod("getSimSerialNumberGemini", new Class[] { Integer.TYPE });
			Method getDeviceIdGemini = TelephonyManager.class.getMethod("getDeviceIdGemini", new Class[] { int.class });
			getCallStateMethod = t.getClass().getMethod("getCallStateGemini", new Class[] { int.class });

			Method getSmsDesiredSIM = TelephonyManager.class.getMethod("getSmsDefaultSim", new Class[0]);
			divideMessageMethod = SmsManager.class.getMethod("divideMessage", new Class[] { String.class, Integer.TYPE });

			// Only ClassNotFoundException is absorbed here, so a device without GeminiSmsManager
			// still counts as Gemini and sendMultipartGeminiMethod stays null.
			try
			{
				Class<?> smsClass = Class.forName("android.telephony.gemini.GeminiSmsManager");
				sendMultipartGeminiMethod = smsClass.getMethod("sendMultipartTextMessageGemini",
						new Class[] { String.class, String.class, ArrayList.class, Integer.TYPE, ArrayList.class, ArrayList.class });
			}
			catch (ClassNotFoundException e)
			{
				// GeminiSmsManager is not available
			}
			int smsDesiredSIM = ((Integer) getSmsDesiredSIM.invoke(t, new Object[0])).intValue();

			SimHelper.sim1SerialNumber = (String) getSimSerialNumberGemini.invoke(t, new Object[] { Integer.valueOf(0) });
			SimHelper.sim2SerialNumber = (String) getSimSerialNumberGemini.invoke(t, new Object[] { Integer.valueOf(1) });
			
			SimHelper.sim1SubscriberId = (String) getSubscriberIdGemini.invoke(t, new Object[] { Integer.valueOf(0) });
			SimHelper.sim2SubscriberId = (String) getSubscriberIdGemini.invoke(t, new Object[] { Integer.valueOf(1) });

			// The id is narrowed to int; a failed lookup stores -5.
			SimHelper.sim1SubId = (int) getSimIdForSlot(context, 0);
			SimHelper.sim2SubId = (int) getSimIdForSlot(context, 1);
			// The setting holds a SIM id, not a slot, and reads -5 when unset. Only a non-negative
			// value is compared: a setting of 7 with sim2SubId 7 gives defaultSim 1, and a value
			// that matches neither id leaves defaultSim unchanged.
			long v_sim = Settings.System.getLong(context.getContentResolver(), "voice_call_sim_setting", -5L);

			if (v_sim >= 0L)
				if (v_sim == SimHelper.sim1SubId)
					SimHelper.defaultSim = 0;
				else if (v_sim == SimHelper.sim2SubId)
					SimHelper.defaultSim = 1;

			// This flag is set before the device-ID reads, so it stays true even if those reads
			// throw and the method returns false.
			SimHelper.hasSubscriptionFlag = true;

			SimHelper.sim1DeviceId = (String) getDeviceIdGemini.invoke(t, new Object[] { Integer.valueOf(0) });
			SimHelper.sim2DeviceId = (String) getDeviceIdGemini.invoke(t, new Object[] { Integer.valueOf(1) });
			
			return true;
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
