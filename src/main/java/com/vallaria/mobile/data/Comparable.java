package com.vallaria.mobile.data;

/**
 * Comparable interface.
 */

public interface Comparable
{

	/**
	 * Compares this object with the specified object for order.
	 *
	 * @param obj the Object to be compared.
	 * @return  a negative integer, zero, or a positive integer as this object
	 *		is less than, equal to, or greater than the specified object.
	 */
	public int compareTo(Object obj);

}
