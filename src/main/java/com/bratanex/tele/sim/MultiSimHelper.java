/*
 * Detects a multi-SIM TelephonyManager by two reflective strategies and fills SimHelper's static
 * fields with per-slot serial numbers, subscriber IDs and device IDs. The first strategy needs
 * int-indexed overloads of the standard getters, getPhoneCount and a subscription-aware
 * SmsManager. Any lookup or call failure there drops to the second strategy, which asks t for a
 * separate TelephonyManager through getSecondary. On success, both strategies number the SIMs 0
 * and 1, and the SmsManager methods they find are kept in this class's static fields.
 */
package com.bratanex.tele.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MultiSimHelper
{
	// multiSIM
	private static Method getDefaultMethod = null;
	private static Method getDefaultSubscriptionMethod = null;
	private static Method divideMessageMethod = null;
	private static Method sendMultipartMethod = null;
	private static Method sendMultipartLegacyMethod = null;
	private static Method sendMultipartExtendedMethod = null;

	public static boolean detectSims(Context context, TelephonyManager t)
	{
		boolean multiSimDetected = true;
		try
		{
			Class<?>[] cArg = new Class[1];
			cArg[0] = Integer.TYPE;
			getDefaultMethod = t.getClass().getMethod("getDefault");

			Method getSubscriberIdMultiSIM = t.getClass().getMethod("getSubscriberId", cArg);
			Method getSimSerialNumberMultiSIM = t.getClass().getMethod("getSimSerialNumber", cArg);
			Method getPhoneCount = t.getClass().getMethod("getPhoneCount", new Class[0]);
			Method getDeviceIdMultiSIM = t.getClass().getMethod("getDeviceId", cArg);

			Class<?> smsManagerClassName = Class.forName("android.telephony.SmsManager");

			divideMessageMethod = smsManagerClassName.getMethod("divideMessage", new Class[] { String.class, Integer.TYPE });
			sendMultipartMethod = smsManagerClassName.getMethod("sendMultipartTextMessage",
					new Class[] { String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, Integer.TYPE });
			getDefaultSubscriptionMethod = smsManagerClassName.getMethod("getDefaultSmsSubscription", new Class[0]);

			// All lookups come before these writes. If an invoke below throws, the fields already
			// written stay set, and the fallback overwrites only some of them.
			SimHelper.simCount = (Integer) getPhoneCount.invoke(t, new Object[0]);
			// On this path the slot index doubles as the SIM id, so the per-slot calls pass 0 and
			// 1 directly.
			SimHelper.sim1SubId = 0;
			SimHelper.sim2SubId = 1;
			SimHelper.sim1SerialNumber = (String) getSimSerialNumberMultiSIM.invoke(t, 0);
			SimHelper.sim2SerialNumber = (String) getSimSerialNumberMultiSIM.invoke(t, 1);
			SimHelper.sim1SubscriberId = (String) getSubscriberIdMultiSIM.invoke(t, 0);
			SimHelper.sim2SubscriberId = (String) getSubscriberIdMultiSIM.invoke(t, 1);

			SimHelper.sim1DeviceId = (String) getDeviceIdMultiSIM.invoke(t, 0);
			SimHelper.sim2DeviceId = (String) getDeviceIdMultiSIM.invoke(t, 1);
		}
		catch (ClassNotFoundException e)
		{
			multiSimDetected = false;
		}
		catch (SecurityException e)
		{
			multiSimDetected = false;
		}
		catch (NoSuchMethodException e)
		{
			multiSimDetected = false;
		}
		catch (IllegalArgumentException e)
		{
			multiSimDetected = false;
		}
		catch (IllegalAccessException e)
		{
			multiSimDetected = false;
		}
		catch (InvocationTargetException e)
		{
			multiSimDetected = false;
		}
		if (multiSimDetected)
		{
			return true;
		}
		// The fallback treats the TelephonyManager returned by getSecondary as slot 2. Only slot
		// 2's subscriber ID and serial are read here; slot 1's serial and subscriber ID are not
		// written by this path.
		try
		{
			Method getSecondaryMethod = t.getClass().getMethod("getSecondary");
			if (getSecondaryMethod == null)
			{
				return false;
			}
			TelephonyManager secondaryTm = (TelephonyManager) getSecondaryMethod.invoke(t);
			if (secondaryTm == null)
			{
				return false;
			}
			SimHelper.sim1SubId = 0;
			SimHelper.sim2SubId = 1;
			SimHelper.sim2SubscriberId = secondaryTm.getSubscriberId();
			SimHelper.sim2SerialNumber = secondaryTm.getSimSerialNumber();
			Class<?> smsManagerClassName = Class.forName("android.telephony.SmsManager");
			divideMessageMethod = smsManagerClassName.getMethod("divideMessage", new Class[] { String.class, Integer.TYPE });
			// The 11-parameter send overload is tried first and the 9-parameter one second. If
			// both are missing, the inner NoSuchMethodException escapes to the outer catch and
			// detection fails, so on success exactly one of the two fields is set.
			try
			{
				sendMultipartExtendedMethod = smsManagerClassName.getMethod("sendMultipartTextMessage", new Class[] { String.class, String.class,
						ArrayList.class, ArrayList.class, ArrayList.class, Boolean.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE,
						Boolean.TYPE });
			}
			catch (NoSuchMethodException nsme)
			{
				sendMultipartLegacyMethod = smsManagerClassName.getMethod("sendMultipartTextMessage", new Class[] { String.class, String.class,
						ArrayList.class, ArrayList.class, ArrayList.class, Boolean.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE });
			}
			// Slot 1's device ID comes from t and slot 2's from the secondary instance.
			SimHelper.sim1DeviceId = t.getDeviceId();
			SimHelper.sim2DeviceId = secondaryTm.getDeviceId();
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
		catch (SecurityException e)
		{
			return false;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		catch (IllegalAccessException e)
		{
			return false;
		}
		catch (InvocationTargetException e)
		{
			return false;
		}
		return true;
	}
}
