/*
 * Contract for objects that hold another object and let callers read or replace it.
 */
package com.vallaria.mobile;

public interface IWrapper {

	public Object getWrappedObject();

	public void setWrappedObject(Object objToWrap);
}
