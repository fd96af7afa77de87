/*
 * Unit tests for EcUtil's string, date and search helpers, each checking exact outputs for small
 * fixed inputs. They cover splitting that keeps empty fields, and an encode/decode pair that must
 * keep the separator characters out of the text and restore it exactly. They also cover
 * month/day/year date formatting and parsing, and binary search that returns the found index or a
 * negative insertion code.
 */
package com.vallaria.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vallaria.mobile.data.Comparable;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class EcUtilTest
{
	@Test
	public void splitKeepsEmptyAndTrailingFields()
	{
		assertArrayEquals(new String[] { "a", "", "b", "" }, EcUtil.sSplit("a||b|", "|"));
		// An empty input gives no fields at all, not one empty field, while a trailing separator
		// does add an empty last field.
		assertArrayEquals(new String[0], EcUtil.sSplit("", "~"));
		assertArrayEquals(new String[] { "S0", "", "." }, EcUtil.sSplit("S0^^.", "^"));
		assertArrayEquals(new String[] { "812", "" }, EcUtil.sSplit("812!", "!"));
	}

	@Test
	public void encodeKeepsEverySeparatorOutOfTheTextAndDecodeRestoresIt()
	{
		String text = "50% off ^ A~B | C!D + E %7C";
		String encoded = EcUtil.MobileEncode(text);
		for (char separator : "^~|!+".toCharArray())
			assertEquals(encoded, -1, encoded.indexOf(separator));
		assertEquals(text, EcUtil.MobileDecode(encoded));
		// A bare trailing percent sign is left unchanged by decoding.
		assertEquals("100%", EcUtil.MobileDecode("100%"));
	}

	@Test
	public void datesRoundTripAndShortenForDisplay()
	{
		Calendar cal = Calendar.getInstance();   // today, at 07:05:03
		cal.set(Calendar.HOUR_OF_DAY, 7);
		cal.set(Calendar.MINUTE, 5);
		cal.set(Calendar.SECOND, 3);
		cal.set(Calendar.MILLISECOND, 0);
		int month = cal.get(Calendar.MONTH) + 1, day = cal.get(Calendar.DAY_OF_MONTH), year = cal.get(Calendar.YEAR);
		String mmdd = String.format("%02d/%02d", month, day);
		Date date = cal.getTime();
		String s = EcUtil.getDateTimeStr(date);
		// The full form is zero-padded MM/dd/yyyy HH:mm:ss, and parsing it gives back the same
		// Date.
		assertEquals(mmdd + "/" + year + " 07:05:03", s);
		assertEquals(date, EcUtil.parseDateTimeStr(s));
		assertEquals(mmdd + "/" + year + " 07:05", EcUtil.getDateTimeStr(date.getTime(), false));
		cal.set(Calendar.SECOND, 0);
		// Parsing also accepts an unpadded month, day and hour with no seconds part, which reads
		// as 0; that is why SECOND was zeroed just before.
		assertEquals(cal.getTime(), EcUtil.parseDateTimeStr(month + "/" + day + "/" + year + " 7:05"));
		// A blank string parses to null rather than throwing.
		assertNull(EcUtil.parseDateTimeStr(" "));
		assertEquals(mmdd, EcUtil.MMDD(s));
		assertEquals(mmdd + " 07:05", EcUtil.MMDDHHNN(s));
		assertEquals("", EcUtil.MMDDHHNN(""));
	}

	@Test
	public void binarySearchFindsOrGivesTheInsertIndex()
	{
		int[] keys = { 2, 5, 9 };
		assertEquals(1, EcUtil.binarySearch(keys, 0, 3, 5));
		// A missing key gives minus its insert index, minus one. Key 1 would go at 0, giving -1; 6
		// at 2, giving -3; 10 at 3, giving -4.
		assertEquals(-1, EcUtil.binarySearch(keys, 0, 3, 1));
		assertEquals(-3, EcUtil.binarySearch(keys, 0, 3, 6));
		assertEquals(-4, EcUtil.binarySearch(keys, 0, 3, 10));
		Vector<Seq> v = new Vector<Seq>();
		v.addElement(new Seq(1));
		v.addElement(new Seq(4));
		// The Vector overload orders elements through compareTo. Seq(3) would go at index 1,
		// giving -2.
		assertEquals(1, EcUtil.binarySearch(v, 0, 2, new Seq(4)));
		assertEquals(-2, EcUtil.binarySearch(v, 0, 2, new Seq(3)));
	}

	private static class Seq implements Comparable
	{
		final int n;

		Seq(int n)
		{
			this.n = n;
		}

		public int compareTo(Object o)
		{
			// The sign of the difference gives the order; the test values are small.
			return n - ((Seq)o).n;
		}
	}
}
