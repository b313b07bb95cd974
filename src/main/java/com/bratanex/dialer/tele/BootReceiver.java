/*
 * Keeps TeleService running in response to system and app broadcasts. Boot completion always
 * launches it, while the tick alarm and media mount, unmount and eject events launch it only when
 * a scan of running services finds it absent. When it is already running, the tick and media
 * events are sent on to the dialer as new broadcasts instead. startTeleService is public and
 * static and can pass one optional string extra to the service.
 */
package com.bratanex.dialer.tele;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratanex.tele.TeleService;
import com.bratanex.util.LogUtil;
import com.bratanex.util.SysUtil;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Finds the service by comparing each running service's class name with a fully qualified name
	 * written as a literal, so moving or renaming TeleService would make this report false every
	 * time.
	 */
	private static boolean isTeleServiceRunning(Context context) {
		boolean flg = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.bratanex.tele.TeleService".equals(service.service.getClassName())) {
                flg = true;
                break;
            }
        }
        return flg;
	}
	
	// returns true if the service was already running, false if it has just been started
	public static boolean startTeleService(Context context, String name, String value) {
		if (!isTeleServiceRunning(context)) {
			launchService(context, name, value);
			LogUtil.logDebug("ZiTEL.BootRecvr", "TeleService started.");
			return false;
		} else {
			return true;
		}		
	}

	/**
	 * A null name adds no extra. The service is started with the application context rather than
	 * the receiver's context.
	 */
	private static void launchService(Context context, String name, String value) {
		Intent callService = new Intent(context, TeleService.class);
		callService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (name != null) {
			callService.putExtra(name, value);
		}
		SysUtil.startServiceCompat(context.getApplicationContext(), callService);
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		if ("bratanex.service.TICKS_NOTIFY".equals(intent.getAction())) {
    		if ("alarmTicks".equals(intent.getStringExtra("msg"))) {
    			// A true result means the service was already up, so the tick is re-sent through
    			// sendDialerBroadcast. When the service has just been started, nothing more is
    			// sent.
    			if (startTeleService(ctx, null, null)) {
    				Intent ntfIntent = new Intent("bratanex.service.TICKS_NOTIFY");
    				ntfIntent.putExtra("msg","alarmTicks");
    				SysUtil.sendDialerBroadcast(ctx, ntfIntent);
    				LogUtil.logDebug("ZiTEL.BootRecvr", "alarmTicks: sendBroadcast ticks..");
    			} else {
    				LogUtil.logDebug("ZiTEL.BootRecvr", "alarmTicks: start teleService ..");
    			}
    		}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// Unlike the tick and media branches, boot launches the service without first checking
			// whether it is running.
			launchService(ctx, null, null);
			LogUtil.logDebug("ZiTEL.BootRecvr", intent.getAction() + ": TeleService started.");
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())
			|| Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())
			|| Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
			if (!isTeleServiceRunning(ctx)) {
				launchService(ctx, null, null);
				LogUtil.logDebug("ZiTEL.BootRecvr", intent.getAction() + ": TeleService started.");
			} else {
				// pass the media change on to the dialer
				Intent msgIntent = new Intent("bratanex.dialer.ACTION");
				msgIntent.putExtra("act", "MEDIA_CHANGED");
				msgIntent.putExtra("msg", intent.getAction());
				SysUtil.sendDialerBroadcast(ctx, msgIntent);
			}
		}
	}
}
