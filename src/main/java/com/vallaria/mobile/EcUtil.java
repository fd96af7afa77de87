package com.vallaria.mobile;

import com.vallaria.mobile.data.Comparable;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Utility routines shared by the whole application: field splitting, escaping of free text
 * for the wire, date/time strings, and searches.
 *
 * Date/time strings are "MM/DD/YYYY HH:NN:SS" (or "MM/DD/YYYY HH:NN" without seconds),
 * in the device's local time zone.
 */
public class EcUtil
{
	/** Characters that separate sections, records, fields and sub-fields on the wire, and the escape itself. */
	private static final String ENCODED_CHARS = "%^~|!+";

	/**
	 * Splits a string at each occurrence of the separator. Empty fields are kept, also a trailing one,
	 * so "a||b|" gives {"a", "", "b", ""}; an empty string has no fields (an empty list of manifests).
	 */
	public static String[] sSplit(String s, String separator)
	{
		if (s == null || s.length() == 0)
			return new String[0];
		Vector parts = new Vector();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(separator, start)) >= 0)
		{
			parts.addElement(s.substring(start, pos));
			start = pos + separator.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static boolean isNullEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * Escapes free text so that it can't break the separators: each of % ^ ~ | ! + becomes %XX (hex).
	 */
	public static String MobileEncode(String s)
	{
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (ENCODED_CHARS.indexOf(c) >= 0)
			{
				sb.append('%');
				sb.append(Integer.toHexString(c).toUpperCase());
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Reverses MobileEncode. A '%' that is not followed by two hex digits is kept as it is.
	 */
	public static String MobileDecode(String s)
	{
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length())
			{
				try
				{
					sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				}
				catch (NumberFormatException e)
				{
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Returns the date and time as "MM/DD/YYYY HH:NN:SS". */
	public static String getDateTimeStr(Date date)
	{
		return getDateTimeStr(date.getTime(), true);
	}

	/** Returns the time in milliseconds as "MM/DD/YYYY HH:NN:SS", or "MM/DD/YYYY HH:NN" without seconds. */
	public static String getDateTimeStr(long millis, boolean bSeconds)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(millis));
		StringBuffer sb = new StringBuffer();
		sb.append(pad2(cal.get(Calendar.MONTH) + 1)).append('/').append(pad2(cal.get(Calendar.DAY_OF_MONTH))).append('/')
			.append(cal.get(Calendar.YEAR)).append(' ').append(pad2(cal.get(Calendar.HOUR_OF_DAY))).append(':')
			.append(pad2(cal.get(Calendar.MINUTE)));
		if (bSeconds)
			sb.append(':').append(pad2(cal.get(Calendar.SECOND)));
		return sb.toString();
	}

	/**
	 * Reads "M/D/YYYY H:N[:S]", as getDateTimeStr writes it and as the server sends ScheduledDate + " " + ScheduledTime.
	 * Returns null when the string is not a date.
	 */
	public static Date parseDateTimeStr(String s)
	{
		if (s == null || s.trim().length() == 0)
			return null;
		String[] dateTime = sSplit(s.trim(), " ");
		String[] date = sSplit(dateTime[0], "/");
		String[] time = dateTime.length > 1 ? sSplit(dateTime[1], ":") : new String[] { "0", "0" };
		if (date.length != 3 || time.length < 2)
			return null;
		try
		{
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(date[2]));
			cal.set(Calendar.MONTH, Integer.parseInt(date[0]) - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[1]));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			cal.set(Calendar.SECOND, time.length > 2 ? Integer.parseInt(time[2]) : 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** Shortens a date/time string to "MM/DD" for display; a string that is not a date is returned as it is. */
	public static String MMDD(String s)
	{
		Date date = parseDateTimeStr(s);
		if (date == null)
			return s == null ? "" : s;
		return getDateTimeStr(date).substring(0, 5);
	}

	/** Shortens a date/time string to "MM/DD HH:NN" for display; a string that is not a date is returned as it is. */
	public static String MMDDHHNN(String s)
	{
		Date date = parseDateTimeStr(s);
		if (date == null)
			return s == null ? "" : s;
		String str = getDateTimeStr(date.getTime(), false);
		return str.substring(0, 5) + str.substring(10);
	}

	/** Returns the integer value of the string, or 0 when it is not a number. */
	public static int intValue(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Searches the sorted range [from, to) of an int array. Returns the index of the key, or
	 * -(insertion point + 1) when it is not there.
	 */
	public static int binarySearch(int[] a, int from, int to, int key)
	{
		int low = from;
		int high = to - 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			if (a[mid] < key)
				low = mid + 1;
			else if (a[mid] > key)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}

	/**
	 * Searches the sorted range [from, to) of a Vector of Comparable items. Returns the index of an item
	 * that compares equal to the key, or -(insertion point + 1) when there is none.
	 */
	public static int binarySearch(Vector v, int from, int to, Comparable key)
	{
		int low = from;
		int high = to - 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			int cmp = ((Comparable)v.elementAt(mid)).compareTo(key);
			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}

	/** Returns the time of day with milliseconds, "HH:NN:SS.mmm", for debug output. */
	public static String DebugTime()
	{
		long now = System.currentTimeMillis();
		String ms = String.valueOf(1000 + now % 1000).substring(1);
		return getDateTimeStr(now, true).substring(11) + "." + ms;
	}

	/** True when the class is not null and implements the interface, directly or through a superclass. */
	public static boolean classImplementsInterface(Class c, Class iface)
	{
		return c != null && iface.isAssignableFrom(c);
	}

	private static String pad2(int n)
	{
		return n < 10 ? "0" + n : String.valueOf(n);
	}
}
