/*
 * Turns epoch-millisecond timestamps and second counts into fixed-width text in the default time
 * zone. Most date helpers work by hand. They add the zone's raw offset, divide by the day length
 * into a 1-based day number, then walk years and months from 1970 with Gregorian leap rules
 * against DAYS_IN_MONTH. formatDateTime, formatDate and formatMonthDay repeat that walk, and
 * time-of-day fields come from the remainder modulo one day. currentHour alone uses getOffset,
 * while getCurrentTimeText and formatDateLabel rely on Calendar and SimpleDateFormat.
 */
package com.bratanex.util;

import android.content.Context;

import com.bratanex.dialer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
	/**
	 * February is stored as 28; the month walks add one day in leap years.
	 */
	private final static int[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	
	/**
	 * Hour of day, 0 to 23, from the current time plus the zone's current offset.
	 */
	public static int currentHour() {
		long now = System.currentTimeMillis();
		long day = 1000*60*60*24;
		TimeZone tz = TimeZone.getDefault();
		// getOffset includes daylight saving for this instant. With an offset of +2 h and a UTC
		// time of 23:30, the sum is 25:30, the modulo gives 1:30, and the result is hour 1.
		now += tz.getOffset(now);
		now = now % day;
		return (int)(now / (3600*1000));
	}
	
	public static String formatTimeOrDate(long ms) {
		// Anything newer than exactly 24 hours ago, including future times, shows as HH:mm; older
		// times show as MM-dd.
		if (ms > System.currentTimeMillis() - 1000*60*60*24) {
			return formatHourMinute(ms);
		} else {
			return formatMonthDay(ms);
		}
	}
	
	public static String formatDateTime(long ms, boolean includeSeparator) {
		long day = 1000*60*60*24;
		TimeZone tz = TimeZone.getDefault();
		ms += tz.getRawOffset();
        long n = ms / day;
        // Makes n 1-based, so the first local day after the epoch is day 1.
        n += 1;

        int c = 0;
        int y = 1970;

        // count whole years since 1970
        while (true) {
                int y_day;
                if (((y % 4 == 0) && (y % 100 != 0)) || (y % 400 == 0)) {
                        y_day = 366;
                } else {
                        y_day = 365;
                }
                // The strict < keeps n equal to c + y_day in the current year. In a 365-day year,
                // n=365 stays as its last day, while n=366 moves to the next year with n=1.
                if (c + y_day < n) {
                        y++;
                        c += y_day;
                } else {
                        break;
                }
        }
       
        n -= c;

        int m = 0;
        while (true) {
                int m_day;
                m_day = DAYS_IN_MONTH[m];
                if (m == 1 && (((y % 4 == 0) && (y % 100 != 0)) || y % 400 == 0) ) {
                        m_day++;
                }
                // A day count equal to the month length stays in that month. n=32 moves past
                // January to month index 1 with n=1, which prints as 02 and 01.
                if (n > m_day) {
                        n -= m_day;
                        m++;
                } else {
                        break;
                }
        }

        // Converts the 0-based month index to 1-based for output.
        m += 1;

        StringBuilder sb = new StringBuilder();
        sb.append(y);
        if (includeSeparator) {
        	sb.append('-');
        }
        if (m < 10) { sb.append('0'); }
        sb.append(m);
        if (includeSeparator) {
        	sb.append('-');
        }
        if (n < 10) { sb.append('0'); }
        sb.append(n);
       
        long now = ms;
       
        // ms is already shifted by the raw offset, so the remainder is local time of day. The
        // result reads yyyy-MM-dd HH:mm:ss, or yyyyMMdd HHmmss without separators; the space is
        // always kept.
        now = now % day;
        int t_hour = (int) (now / (60*60*1000));
        int t_min = (int) (now % (60*60*1000)) / 60000;
        int t_sec = (int) (now % 60000) / 1000;
       
        sb.append(' ');
        if (t_hour < 10) { sb.append('0'); }
        sb.append(t_hour);
        if (includeSeparator) {
        	sb.append(':');
        }
        if (t_min < 10) { sb.append('0'); }
        sb.append(t_min);
        if (includeSeparator) {
        	sb.append(':');
        }
        if (t_sec < 10) { sb.append('0'); }
        sb.append(t_sec);

        return sb.toString();
	}
  
	public static String getCurrentTimeText(Context context, boolean showweek){
		Calendar now = Calendar.getInstance();
	    now.setTimeZone(TimeZone.getDefault());

	    StringBuffer sb = new StringBuffer();
	    if(now.get(Calendar.HOUR_OF_DAY) < 10){
	    	sb.append('0');
	    }
	    sb.append(now.get(Calendar.HOUR_OF_DAY));
	    sb.append(':');
	    if(now.get(Calendar.MINUTE) < 10){
	    	sb.append('0');
	    }
	    sb.append(now.get(Calendar.MINUTE));
	    sb.append("  ");
	    
	    sb.append(now.get(Calendar.YEAR));
	    sb.append('-');
	    // MONTH is 0-based, so index < 9 means the printed month is below 10.
	    if(now.get(Calendar.MONTH) < 9){
	    	sb.append('0');
	    }
	    sb.append(now.get(Calendar.MONTH) + 1);
	    sb.append('-');
	    if(now.get(Calendar.DAY_OF_MONTH) < 10){
	    	sb.append('0');
	    }
	    sb.append(now.get(Calendar.DAY_OF_MONTH));
	    if(showweek){
	    	sb.append(' ');
	    	// DAY_OF_WEEK runs 1 (Sunday) to 7, so the array needs seven entries starting with
	    	// Sunday.
	    	sb.append(context.getResources().getStringArray(R.array.strs_week_day)[now.get(Calendar.DAY_OF_WEEK) - 1]);
	    }
		return sb.toString();
	}
	
	public static boolean isSameDay(final long t1, final long t2) {
		final long day = 1000 * 60 * 60 * 24;
		TimeZone tz = TimeZone.getDefault();
		final long delta = tz.getRawOffset();
		// Dividing by the day length after adding the offset gives local day numbers. Two instants
		// 1 ms apart across local midnight compare as different days.
		final long n1 = (t1 + delta) / day;
		final long n2 = (t2 + delta) / day;
		return n1 == n2;
	}
	
	/**
	 * duration is in seconds. 45 gives "00:45", 125 gives "02:05", and 3605 gives "01:00:05". From
	 * 60 up, minutes are always printed, and hours too from 3600 up.
	 */
	public static String formatDuration(final long duration) {
		String result = "";
		if(duration < 60) {
			result += "00:";
			result += duration < 10 ? "0" + duration : duration;
		} else {
			long ss = duration;
			if (ss >= 3600) {
				int dd = (int) ss / 3600;
				result += dd < 10 ? "0" + dd : dd;
				result += ":";
			}
			ss = ss % 3600;
			// duration >= 3600 forces the minutes field when the remainder is under a minute, so
			// 3605 prints "00" minutes instead of skipping them.
			if(ss >= 60 || duration >= 3600) {
				int dd = (int) ss / 60;
				result += dd < 10 ? "0" + dd : dd;
				result += ":";
			}
			int dd = (int) ss % 60;
			result += dd < 10 ? "0" + dd : dd;
		}
		return result;
	}

	public static String formatDate(long ms, boolean includeSeparator) {
		long day = 1000*60*60*24;
        // Same year and month walk as formatDateTime, but into a local copy, and without a time
        // part.
        long t = ms + TimeZone.getDefault().getRawOffset();
        long n = t / day;
        n += 1;

        int c = 0;
        int y = 1970;

        while (true) {
                int y_day;
                if (((y % 4 == 0) && (y % 100 != 0)) || (y % 400 == 0)) {
                        y_day = 366;
                } else {
                        y_day = 365;
                }
                if (c + y_day < n) {
                        y++;
                        c += y_day;
                } else {
                        break;
                }
        }
       
        n -= c;

        int m = 0;
        while (true) {
                int m_day;
                m_day = DAYS_IN_MONTH[m];
                if (m == 1 && (((y % 4 == 0) && (y % 100 != 0)) || y % 400 == 0) ) {
                        m_day++;
                }
                if (n > m_day) {
                        n -= m_day;
                        m++;
                } else {
                        break;
                }
        }

        m += 1;
        
        StringBuilder sb = new StringBuilder();
        sb.append(y);
        if (includeSeparator) {
        	sb.append('-');
        }
        if (m < 10) { sb.append('0'); }
        sb.append(m);
        if (includeSeparator) {
        	sb.append('-');
        }
        if (n < 10) { sb.append('0'); }
        sb.append(n);

        return sb.toString();
	}
	
	public static String formatElapsed(long ms) {
		// Rounds to the nearest second: 1499 gives 1 and 1500 gives 2. 59500 becomes 60 s, which
		// prints "01:00".
		long now = (500 + ms) / 1000;
        
        int t_hour = (int) (now / 3600);
        int t_min = (int) ((now / 60) % 60);
        int t_sec = (int) (now % 60);

        StringBuilder sb = new StringBuilder();
        // Hours appear only when nonzero, so 3661000 gives "01:01:01" and shorter spans give
        // mm:ss.
        if (t_hour > 0) {
        	if (t_hour < 10) { sb.append('0'); }
            sb.append(t_hour);
            sb.append(':');
        }
        if (t_min < 10) { sb.append('0'); }
        sb.append(t_min);
        sb.append(':');
        if (t_sec < 10) { sb.append('0'); }
        sb.append(t_sec);

        return sb.toString();
	}
	
	public static String formatElapsedRounded(long ms) {
		// halve the input, rounding up
		long now = (1 + ms) >> 1;
        
        int t_hour = (int) (now / 3600);
        int t_min = (int) ((now / 60) % 60);
        int t_sec = (int) (now % 60);

        StringBuilder sb = new StringBuilder();
        if (t_hour > 0) {
        	if (t_hour < 10) { sb.append('0'); }
            sb.append(t_hour);
            sb.append(':');
        }
        if (t_min < 10) { sb.append('0'); }
        sb.append(t_min);
        sb.append(':');
        if (t_sec < 10) { sb.append('0'); }
        sb.append(t_sec);

        return sb.toString();
	}

	/**
	 * Same date walk, but it prints only MM-dd.
	 */
	public static String formatMonthDay(long ms) {
		long day = 1000*60*60*24;
        long t = ms + TimeZone.getDefault().getRawOffset();
        long n = t / day;
        n += 1;

        int c = 0;
        int y = 1970;

        while (true) {
                int y_day;
                if (((y % 4 == 0) && (y % 100 != 0)) || (y % 400 == 0)) {
                        y_day = 366;
                } else {
                        y_day = 365;
                }
                if (c + y_day < n) {
                        y++;
                        c += y_day;
                } else {
                        break;
                }
        }
       
        n -= c;

        int m = 0;
        while (true) {
                int m_day;
                m_day = DAYS_IN_MONTH[m];
                if (m == 1 && (((y % 4 == 0) && (y % 100 != 0)) || y % 400 == 0) ) {
                        m_day++;
                }
                if (n > m_day) {
                        n -= m_day;
                        m++;
                } else {
                        break;
                }
        }

        m += 1;
        
        StringBuilder sb = new StringBuilder();
        if (m < 10) { sb.append('0'); }
        sb.append(m);
        sb.append('-');
        if (n < 10) { sb.append('0'); }
        sb.append(n);

        return sb.toString();
	}
	
	public static String formatHourMinute(long ms) {
		long day = 1000*60*60*24;
        // Local HH:mm taken from the offset-shifted remainder of one day.
        long now = (ms + TimeZone.getDefault().getRawOffset()) % day;
        
        int t_hour = (int) (now / (60*60*1000));
        int t_min = (int) (now % (60*60*1000)) / 60000;

        StringBuilder sb = new StringBuilder();
        if (t_hour < 10) { sb.append('0'); }
        sb.append(t_hour);
        sb.append(':');
        if (t_min < 10) { sb.append('0'); }
        sb.append(t_min);
        return sb.toString();
	}
	
	public static String formatTimeOfDay(long ms) {
		long day = 1000 * 60 * 60 * 24;
        long now = (ms + TimeZone.getDefault().getRawOffset()) % day;
        
        int t_hour = (int) (now / (60*60*1000));
        int t_min = (int) (now % (60*60*1000)) / 60000;
        // Same as formatHourMinute, plus seconds taken from the remainder of one minute.
        int t_sec = (int) (now % 60000) / 1000;

        StringBuilder sb = new StringBuilder();
        if (t_hour < 10) { sb.append('0'); }
        sb.append(t_hour);
        sb.append(':');
        if (t_min < 10) { sb.append('0'); }
        sb.append(t_min);
        sb.append(':');
        if (t_sec < 10) { sb.append('0'); }
        sb.append(t_sec);
        return sb.toString();
	}
	
	public static String formatDateLabel(long ms){
		
		// SimpleDateFormat uses the default locale and zone. A new instance is built on every
		// call.
		return new SimpleDateFormat("dd/MM-yyyy HH:mm").format(new Date(ms));
	}
}
