/*
 * Result of a match, giving the text captured by a numbered group.
 */
package com.vallaria.mobile;

public interface IRegularExpressionMatch {

	public String getSubMatch(int nGroup);
}
