/*
 * Marks objects that can render themselves as a string for persistence.
 */
package com.vallaria.mobile;

public interface IPersistable {

	public String getPersistenceString();
}
