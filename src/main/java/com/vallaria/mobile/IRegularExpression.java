/*
 * Contract for a regular expression that is compiled from a pattern and matched against input
 * text.
 */
package com.vallaria.mobile;

public interface IRegularExpression {

	public void compile(String strPattern);
	public IRegularExpressionMatch match(String strInput);
	public String getPattern();
}
