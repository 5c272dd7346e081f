package com.garrobex.mobile.aim.utils;

import android.content.res.Resources;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats timestamps in milliseconds unless noted. Date getters and Calendar.getInstance() use the
 * device's default time zone.
 */
public class TimestampManager {

	// Time in the past in msecs
	private static final double SECOND = 1000;
	/**
	 * Kept as double so elapsed-time divisions keep their fraction, e.g. 90,000 ms / MINUTE = 1.5.
	 */
	private static final double MINUTE = SECOND * 60;
	private static final double HOUR = MINUTE * 60;
	private static final double DAY = HOUR * 24;

	// Resource ids for day and month names
	private static final int[] DAY_NAMES = {
		R.string.sunday,
		R.string.monday,
		R.string.tuesday,
		R.string.wednesday,
		R.string.thursday,
		R.string.friday,
		R.string.saturday,
	};
	
	/**
	 * Indexed by Date.getMonth(), 0 = January. DAY_NAMES is indexed by Date.getDay(), 0 = Sunday.
	 * Neither order may change.
	 */
	private static final int[] MONTH_NAMES = {
		R.string.january,
		R.string.february,
		R.string.march,
		R.string.april,
		R.string.may,
		R.string.june,
		R.string.july,
		R.string.august,
		R.string.september,
		R.string.october,
		R.string.november,
		R.string.december,
	};
	
	/**
	 * Builds the "offline for ..." text from the largest whole unit plus the next smaller one,
	 * then wraps it in timestamp_offline.
	 */
	public static String getOfflineTimestamp(long timeStamp){
		// Express the elapsed time in days/hours/minutes/seconds 
		
		// Local vars
		String timeSincePart = "";
		
		double millsPast = System.currentTimeMillis() - timeStamp;

		double minutesPast = Math.floor(millsPast / MINUTE);
		double hoursPast = Math.floor(millsPast / HOUR);
		double daysPast = Math.floor(millsPast / DAY);		
		
		// Load Message String Formats
		Resources res = Globals.sRes;		
		
		// If there have been any days past since the last date check start generating the timestamp
		if(daysPast >= 1)
		{
			// Keep only the hours past the whole days, e.g. 30 hours elapsed gives daysPast 1
			// and hoursPast 6.
			hoursPast = hoursPast % 24;			
			
			// If is a day ago
			if(Math.floor(daysPast) == 1)
			{
				timeSincePart = MessageFormat.format(res.getString(R.string.timestamp_offline_day),  daysPast);
			}
			// More than one day
			else
			{
				timeSincePart = MessageFormat.format(res.getString(R.string.timestamp_offline_days),  daysPast);
			}
			
			// If is an hour ago
			if(hoursPast == 1)
			{				
				timeSincePart += " " + MessageFormat.format(res.getString(R.string.timestamp_offline_hour),  hoursPast);
			}
			// More than one hour
			else if(hoursPast > 1)
			{
				timeSincePart += " " + MessageFormat.format(res.getString(R.string.timestamp_offline_hours),  hoursPast);
			}
		}
		// If there have been any hours past, put the timestamp
		else if(hoursPast >= 1)
		{			
			// Keep only the minutes past the whole hours, e.g. 150 minutes elapsed leaves 30.
			minutesPast = minutesPast % 60;
			
			// If is an hour ago
			if(hoursPast == 1)
			{				
				timeSincePart = MessageFormat.format(res.getString(R.string.timestamp_offline_hour),  hoursPast);
			}
			// More than one hour
			else
			{
				timeSincePart = MessageFormat.format(res.getString(R.string.timestamp_offline_hours),  hoursPast);
			}
			
			// If is a minute ago
			if(minutesPast == 1)
			{				
				timeSincePart += " " + MessageFormat.format(res.getString(R.string.timestamp_offline_minute),  minutesPast);
			}
			// More than one minute
			else if(minutesPast > 1)
			{
				timeSincePart += " " + MessageFormat.format(res.getString(R.string.timestamp_offline_minutes),  minutesPast);
			}
		}
		// If there have been any minutes past, put the timestamp
		else if(minutesPast >= 1)
		{
			// If is a minute ago
			if(minutesPast == 1)
			{
				// One minute
				timeSincePart = MessageFormat.format(res.getString(R.string.timestamp_offline_minute),  minutesPast);
			}
			else
			{				
				// More than one minute
				timeSincePart = MessageFormat.format(res.getString(R.string.timestamp_offline_minutes),  minutesPast);
			}		
		}
		// Time since in seconds
		else
		{
			// Under one minute there is no count, only a fixed string.
			timeSincePart = res.getString(R.string.timestamp_offline_seconds);
		}

		return MessageFormat.format(res.getString(R.string.timestamp_offline), timeSincePart);
	}

	/**
	 * Get the archive timestamp for the given date, all parts included
	 * 
	 * @param timeStamp	Date related to the timestamp
	 * @param showOnlyTimeForToday	True: Shows just the time if less than a day has passed since the timestamp;
	 * 								False: Shows date and time
	 */
	public static String getArchiveTimestamp(long timeStamp, boolean showOnlyTimeForToday)
	{
		Resources res = Globals.sRes;

		// Date and time by default. It falls back to time only when less than 24 hours have
		// elapsed, not when the date is the same calendar day. Future timestamps have negative
		// elapsed time and also get time only.
		String pattern = res.getString(R.string.timestamp_date_time_format);
		
		// If only the time should be shown for today, get a pattern without the date
		if(showOnlyTimeForToday)
		{
			// Calculate millis distance between now and timestamp time
			double elapsedTime = System.currentTimeMillis() - timeStamp;
			
			// Calculate days since the time of the timestamp
			double daysSinceTime = Math.floor((elapsedTime / DAY));

			// If less than a day has passed the timestamp
			if(daysSinceTime < 1)
			{
				// Time of day only (no date)
				pattern = res.getString(R.string.timestamp_time_format);				
			}
		}			

		Date date = new Date(timeStamp);
		
		// Parts of the timestamp to replace
		int day;
		int month;
		int year;
		String yearFull;		
		
		// Date months are 0-based and years count from 1900, hence the +1 and +1900.
		day = date.getDate();														// dd
		month = date.getMonth() + 1;												// MM
		year = date.getYear() + 1900;												// yyyy
		yearFull = String.valueOf(year);																					
		
		// DATE and TIME
		// Convert to two digits, if needed				
		pattern = pattern.replace("MM", (month < 10) 	? "0" + month : "" + month); 	// Month
		// Each longer token is replaced before its one-letter form. Otherwise "M" would split "MM"
		// into two single months.
		pattern = pattern.replace("M",  "" + month);  	
		pattern = pattern.replace("DD", (day < 10) 		? "0" + day : "" + day);  		// Day
		pattern = pattern.replace("D", "" + day);		
		pattern = pattern.replace("YYYY", yearFull);								// Full year 
		// Last two digits only, e.g. 2009 gives "09". This runs after "YYYY" so a four-digit token
		// is never cut in half.
		pattern = pattern.replace("YY", yearFull.substring(yearFull.length() - 2));	// Year, only last two digits
		
		// TIME ONLY
		int hrs = date.getHours();
		int mins = date.getMinutes();
		String ampm;
		    
		if (hrs >= 12) {
			ampm = res.getString(R.string.timestamp_format_pm);
		} 
		else {
		    ampm = res.getString(R.string.timestamp_format_am);
		}
		
		// 24-hour tokens are filled before hrs is converted to 12-hour form below.
		pattern = pattern.replace("HH", (hrs < 10) ? "0" + hrs : "" + hrs);
		pattern = pattern.replace("H",  "" + hrs);
		
		// Converts to 12-hour form, so 0 becomes 12 and 13 becomes 1.
		hrs = hrs % 12;
		hrs = (hrs == 0) ? 12 : hrs;
		pattern = pattern.replace("hh", (hrs < 10) ? "0" + hrs : "" + hrs);
		pattern = pattern.replace("h",  "" + hrs);
		pattern = pattern.replace("mm", (mins < 10) ? "0" + mins : "" + mins);
		pattern = pattern.replace("m",  "" + mins);
		// The AM/PM text goes in last so the h and m passes cannot rewrite letters inside it.
		pattern = pattern.replace("a",  ampm);		
		    
		return pattern;
	}

    /**
     * Time only within the last 24 hours, date and time otherwise.
     */
    public static String getOnlineTimestamp(long timeStamp) {
        return getArchiveTimestamp(timeStamp, true);
    }

    /**
     * Fills only the date tokens M, MM, D, DD, YY and YYYY in the caller's pattern. Time tokens
     * are left as they are.
     */
    public static String getDatestamp(long timestamp, String pattern) {
		Date date = new Date(timestamp);
		
		// Parts of the timestamp to replace
		int day;
		int month;
		int year;
		String yearFull;
		
		day = date.getDate();														// dd
		month = date.getMonth() + 1;												// MM
		year = date.getYear() + 1900;												// yyyy
		yearFull = String.valueOf(year);																					
		
		// Convert to two digits, if needed				
		pattern = pattern.replace("MM", (month < 10) ? "0" + month : "" + month); 	  	// Month
		pattern = pattern.replace("M",  "" + month);  	
		pattern = pattern.replace("DD", (day < 10) 	 ? "0" + day 	 : "" + day);  		// Day
		pattern = pattern.replace("D", "" + day);		
		pattern = pattern.replace("YYYY", yearFull);								// Full year 
		pattern = pattern.replace("YY", yearFull.substring(yearFull.length() - 2));	// Year, only last two digits
		
		return pattern;
	}
    
	public static String getTimeStampSeconds(int nSeconds) {
		// Cast to long before multiplying. 3,000,000 s * 1000 would overflow int.
		return getTimestamp((long)nSeconds * 1000L);
	}	

    /**
     * Fills the time tokens of timestamp_time_format with the same rules as getArchiveTimestamp.
     */
    public static String getTimestamp(long timestamp) {
		Resources res = Globals.sRes;
		String pattern = res.getString(R.string.timestamp_time_format);

		Date date;
		
		date = new Date(timestamp);
		
		int hrs = date.getHours();
		int mins = date.getMinutes();
		String ampm;
		    
		if (hrs >= 12) {
			ampm = res.getString(R.string.timestamp_format_pm);
		} 
		else {
		    ampm = res.getString(R.string.timestamp_format_am);
		}
		
		pattern = pattern.replace("HH", (hrs < 10) ? "0" + hrs : "" + hrs);
		pattern = pattern.replace("H",  "" + hrs);
		
		hrs = hrs % 12;
		hrs = (hrs == 0) ? 12 : hrs;
		pattern = pattern.replace("hh", (hrs < 10) ? "0" + hrs : "" + hrs);
		pattern = pattern.replace("h",  "" + hrs);
		pattern = pattern.replace("mm", (mins < 10) ? "0" + mins : "" + mins);
		pattern = pattern.replace("m",  "" + mins);
		pattern = pattern.replace("a",  ampm);		
		    
		return pattern;
    }
        
    /**
     * Gives seconds, minutes or hours ago for up to a day. After that it shows month, date and
     * 12-hour time.
     */
    public static String getRelativeTimestamp(long timestamp) {		
		Resources res = Globals.sRes;
		String ret = "";
	    
	    Date nowDate = new Date();
	    double now = nowDate.getTime();

	    // Elapsed time in seconds, kept fractional.
	    double longAgo = (now - timestamp)/1000.0;

	    double hour = 0;
	    double minute = 0;
	    double date = 0;
	    	
	    Date timeDate;
	    String ampm;
	    String minutes;
	    String month;	    
	    
	    timeDate = new Date(timestamp);
	    ampm = (timeDate.getHours() >= 12) ? "PM" : "AM";

	    minutes = "" + ((timeDate.getMinutes() < 10 ) ? "0" + timeDate.getMinutes() : timeDate.getMinutes());

	    double tempHour = 0;
	    
	    // Only hours above 12 are reduced, so 12 stays 12, 13 becomes 1, and 0 is turned into 12
	    // below.
	    if (timeDate.getHours() > 12) {
		tempHour = timeDate.getHours() % 12;
	    }
	    else {
		tempHour = timeDate.getHours();
	    }
	    
	    tempHour = (tempHour == 0) ? 12 : tempHour;
	    
	    tempHour = (int)tempHour;	
		
	    // Anything under 10 seconds, including future timestamps, gets the fixed "less than 10
	    // seconds" text.
	    if (Math.floor(longAgo) < 10) {
			ret = res.getString(R.string.timestamp_less_then_10_secs);
	    }
	    else if (longAgo < 60) {
			ret = MessageFormat.format(res.getString(R.string.timestamp_relative_seconds), (long)Math.floor(longAgo));
	    }
	    else if (longAgo < 3600) {
		minute = Math.floor(longAgo/60);
		ret = minute == 1 ? res.getString(R.string.timestamp_relative_minute) :
			MessageFormat.format(res.getString(R.string.timestamp_relative_minutes), (long)minute);
	    }
	    else if (longAgo < 86400.0) {
		hour = Math.floor(longAgo/3600);
		ret = (hour == 1) ? res.getString(R.string.timestamp_relative_hour) : 
			MessageFormat.format(res.getString(R.string.timestamp_relative_hours), (long)hour);		
	    }
	    else {
		month = getMonthName(timestamp);
		date = timeDate.getDate();
		ret = MessageFormat.format(res.getString(R.string.timestamp_relative_date_time),
			    month, (long)date, (long)tempHour, minutes, ampm);
	    }
	    
	    return ret;	    
	}

	/**
	 * Up to one day, shows minutes ago, or the clock time once an hour has passed. Up to 7 days it
	 * shows the weekday, and beyond that month and date.
	 */
	public static String getRelativeTimestamp2(long timestamp) {
		Resources res = Globals.sRes;
		String dateStr = "";
		double msAgo = System.currentTimeMillis() - timestamp;
		double daysAgo = msAgo / DAY;
		double hoursAgo = msAgo / HOUR;
	    	
		// Message is from today, set to time
		if (daysAgo <= 1) {			
				double minutes = msAgo / MINUTE;
				// Anything under 2 minutes, including future times, reads as a single minute.
				if (hoursAgo < 1 && minutes < 2) {
					dateStr = res.getString(R.string.timestamp_relative_minute);
				} 
				else if (hoursAgo < 1 && minutes >= 2) {
					dateStr = MessageFormat.format(res.getString(R.string.timestamp_relative_minutes), (int)minutes);
				}
				else {
					dateStr = getTimestamp(timestamp);
				}
		}
		// Message is from within the last week, set to weekday
		else if (daysAgo <= 7) {
		
			dateStr = getDayName(timestamp);
		}
		// Message is from longer than a week, set to month/date
		else {
			Date date = new Date(timestamp);
			String pattern = res.getString(R.string.timestamp_month_date_format);
			// D is filled before N so that a "D" inside the month name is not turned into digits.
			pattern = pattern.replace("D", "" + date.getDate());
			pattern = pattern.replace("N", getMonthName(timestamp));
			dateStr = pattern;
		}

		return dateStr;
	}

    /**
     * Here timestamp is in seconds, not milliseconds. Zero means no time and gives an empty
     * string.
     */
    public static String getShortRelativeTimestamp(long timestamp) {
		Resources res = Globals.sRes;
	    String ret = "";
	    
	    Date nowDate = new Date();
	    long now = nowDate.getTime();

	    if(timestamp == 0)
	    {
	    	return ret;
	    }
	    
	    // Elapsed whole seconds. Integer division truncates, e.g. 90,000 s gives "1" day.
	    long longAgo = (now - timestamp * 1000)/1000;
	    
	    if (longAgo < 60) {
	    	ret = res.getString(R.string.timestamp_relative_now);
	    }
	    else if (longAgo < 3600) {
	    	long mins = longAgo/60;
	    	ret = mins + res.getString(R.string.timestamp_relative_m);
	    }	    
	    else if (longAgo < 86400) {
	    	long hr = longAgo/3600;
	    	ret = hr + res.getString(R.string.timestamp_relative_hr);
	    }
	    else if (longAgo < 604800) {
	    	long d = longAgo/86400;
	    	ret = d + res.getString(R.string.timestamp_relative_day);
	    }
	    else if (longAgo < 2592000) {
	    	long w = longAgo/604800;
	    	ret = w + res.getString(R.string.timestamp_relative_weeks);
	    }
	    else if (longAgo < 31536000) {
	    	long mo = longAgo/2592000;
	    	ret = mo + res.getString(R.string.timestamp_relative_month);
	    }
	    else {
	    	long y = longAgo/31536000;
	    	ret = y + res.getString(R.string.timestamp_relative_year);
	    }
	    
	    return ret;	    
	}
	
	/**
	 * Same seconds input, zero handling and thresholds as getShortRelativeTimestamp, but with
	 * singular or plural "ago" words.
	 */
	public static String getMediumRelativeTimestamp(long timestamp) {		
		Resources res = Globals.sRes;
	    String T = "";
	    
	    Date nowDate = new Date();
	    long now = nowDate.getTime();

	    if(timestamp == 0)
	    {
	    	return T;
	    }
	    
	    long longAgo = (now - timestamp * 1000)/1000;
	    
	    if (longAgo < 60) {
	    	T = res.getString(R.string.timestamp_relative_now);
	    }
	    else if (longAgo < 3600) {
	    	// The plural form is used only when the truncated count exceeds 1.
	    	T = longAgo/60 + " " + ((longAgo/60 > 1) ? res.getString(R.string.timestamp_relative_mins_ago ) : res.getString(R.string.timestamp_relative_min_ago));
	    }	    
	    else if (longAgo < 86400) {
	    	T = longAgo/3600 + " " + ((longAgo/3600 > 1) ? res.getString(R.string.timestamp_relative_hours_ago) : res.getString(R.string.timestamp_relative_hour_ago));
	    }
	    else if (longAgo < 604800) {
	    	T = longAgo/86400 + " " + ((longAgo/86400 > 1) ? res.getString(R.string.timestamp_relative_days_ago) : res.getString(R.string.timestamp_relative_day_ago));
	    }
	    else if (longAgo < 2592000) {
	    	T = longAgo/604800 + " " + ((longAgo/604800 > 1) ? res.getString(R.string.timestamp_relative_weeks_ago) : res.getString(R.string.timestamp_relative_week_ago));
	    }
	    else if (longAgo < 31536000) {
	    	T = longAgo/2592000 + " " + ((longAgo/2592000 > 1) ? res.getString(R.string.timestamp_relative_months_ago) : res.getString(R.string.timestamp_relative_month_ago));
	    }
	    else {
	    	T = longAgo/31536000 + " " + ((longAgo/31536000 > 1) ? res.getString(R.string.timestamp_relative_years_ago) : res.getString(R.string.timestamp_relative_year_ago));
	    }
	    
	    return T;		
	}
    
    // Utility functions for getting the day of the week and the month (string values)
    public static String getDayName(long timestamp) {    	
		Date date = new Date(timestamp);
    	int id = DAY_NAMES[date.getDay()];    	
    	
    	return Globals.sRes.getString(id);
    }
    
    public static String getMonthName(long timestamp) {
		Date date = new Date(timestamp);
    	int id = MONTH_NAMES[date.getMonth()];
    	
    	return Globals.sRes.getString(id);
    }

    /**
     * Returns local midnight of the given millisecond time as whole seconds since the epoch, in an
     * int.
     */
    public static int getDateAtMidnight(long time) {
    	int result = 0;
    	
    	Calendar dCal = Calendar.getInstance();
		dCal.setTime(new Date(time));
		dCal.set(Calendar.HOUR_OF_DAY, 00);
		dCal.set(Calendar.MINUTE, 00);
		dCal.set(Calendar.SECOND, 00);
		dCal.set(Calendar.MILLISECOND, 000);
		Date midnight = dCal.getTime();
		
		result = (int)(midnight.getTime()/1000);
		
		return result;
    }

}
