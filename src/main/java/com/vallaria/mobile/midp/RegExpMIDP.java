/*
 * Wraps one RE so a single object serves as both compiled pattern and match result: compile must
 * run before match, and getSubMatch reads the groups left by the latest match call.
 */
package com.vallaria.mobile.midp;

import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;

import me.regexp.RE;

public class RegExpMIDP implements IRegularExpression, IRegularExpressionMatch
{
	private RE regExp;
	private String pattern;

	public void compile(String pattern)
	{
		this.pattern = pattern;
		regExp = new RE(pattern);
	}

	public IRegularExpressionMatch match(String compareString)
	{
		IRegularExpressionMatch ret = null;
		// Returns null before compile or when nothing matches; on success it returns this object
		// rather than a separate match.
		if (regExp != null && regExp.match(compareString))
			ret = this;
		return ret;
	}

	public String getSubMatch(int subStringPos)
	{
		String ret = null;
		try
		{
			// A negative or too large index gives null, and any exception from the library is
			// printed and also gives null.
			if (0 <= subStringPos && subStringPos <= regExp.getParenCount())
				ret = regExp.getParen(subStringPos);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	public String getPattern()
	{
		return pattern;
	}
}
