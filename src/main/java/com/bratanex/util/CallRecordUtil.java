package com.bratanex.util;

import android.content.Context;

import com.bratanex.dialer.tele.DialerDatabase;

public class CallRecordUtil {
	//保存通话记录
	public static boolean saveCallRecord(Context context, long time, long dur, String name, String number,
			String recFile, int flag, int mmsid, int line, int conv){
		DialerDatabase db = new DialerDatabase(context);
		db.open();
		long id = db.saveSms(time, dur, name,
				(conv>90) ? number+"@sip"+(conv-90) : number, recFile, flag, mmsid, line, conv);
		db.close(); 
		
		return id > 0;
	}

	public static boolean hasCallRecord(Context context, String number, int type){
		DialerDatabase db = new DialerDatabase(context);
		db.open();
		boolean b = db.updateSmsStatus(number, type);
		db.close(); 
		return b;
	}
}
