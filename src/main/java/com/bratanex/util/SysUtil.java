package com.bratanex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.bratanex.dialer.tele.TeleConfig;

import java.lang.reflect.Method;

public class SysUtil {
	//禁止 user-required 状态
	static public void disableUserRequired() {
		try {
			Method m = Class.forName("android.os.Environment").getMethod("setUserRequired", boolean.class);
			m.invoke(null, false);
		} catch (Exception e){
			LogUtil.logException("ZiTEL.SysUtil", e);
		}
    }
	//休眠
	static public void sleepQuietly(long millis){
		try {
			Thread.sleep(millis);
		} catch (Exception thrown){
		} 
	}
	//发送广播
	static public void sendDialerBroadcast(Context context, Intent intent) {
		if (android.os.Build.VERSION.SDK_INT >= 17 && TeleConfig.isTeleAvailable()) {
			context.sendBroadcastAsUser(intent, android.os.UserHandle.CURRENT_OR_SELF, "bratanex.dialer.permission.DIALER");
		} else {
			context.sendBroadcast(intent, "bratanex.dialer.permission.DIALER");
		}
	}
	//等待通知
	static public void waitOn(Object lock) {
		try {
			synchronized(lock) { lock.wait(); }
		} catch (InterruptedException e) {
			LogUtil.logException("ZiTEL.SysUtil", e);
		}
	}
	//限时等待通知
	static public void waitOnTimeout(Object lock, long millis) {
		try {
			synchronized(lock) { lock.wait(millis); }
		} catch (InterruptedException e) {
			LogUtil.logException("ZiTEL.SysUtil", e);
		}
	}

	//启动服务
	static public ComponentName startServiceCompat(Context context, Intent intent) {
		if (android.os.Build.VERSION.SDK_INT >= 17 && TeleConfig.isTeleAvailable()) {
			return context.startServiceAsUser(intent, android.os.UserHandle.CURRENT_OR_SELF);
		} else {
			return context.startService(intent);
		}
	}
	//启动Activity
	static public void startActivityCompat(Context context, Intent intent) {
		if (android.os.Build.VERSION.SDK_INT >= 17 && TeleConfig.isTeleAvailable()) {
			context.startActivityAsUser(intent, android.os.UserHandle.CURRENT_OR_SELF);
		} else {
			context.startActivity(intent);
		}
	}

}
