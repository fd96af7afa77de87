/*
 * Declares an index-based object list that supports appending, insertion, replacement, lookup and
 * size.
 */
package com.vallaria.mobile;

public interface IAssociatedObjectList {

	public int append(Object obj);
	public void insert(int index, Object obj);
	public void set(int index, Object obj);
	public Object getObject(int index);
	public int size();
}
