package me.regexp;

/**
 * Stand-in for the J2ME regexp library me.regexp, which no package registry serves.
 * It holds only the members that the app calls and hands each on to jakarta-regexp's org.apache.regexp.RE.
 */
public class RE
{
	private final org.apache.regexp.RE re;

	public RE(String pattern)
	{
		re = new org.apache.regexp.RE(pattern);
	}

	public boolean match(String s)
	{
		return re.match(s);
	}

	public int getParenCount()
	{
		return re.getParenCount();
	}

	public String getParen(int which)
	{
		return re.getParen(which);
	}
}
