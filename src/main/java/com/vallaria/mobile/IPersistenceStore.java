/*
 * Contract for a named record store that is opened in an access mode, optionally created, read and
 * written by key as int or string records, saved in bulk, and then closed or deleted.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.Dictionary;

import java.util.Enumeration;
import java.util.Vector;

public interface IPersistenceStore {

	/**
	 * Access mode codes for the accessMode argument of open.
	 */
	public static final int DELETE = -1,
	                        READ   =  0,
	                        WRITE  =  1;

	public String getStoreName();
	public boolean supportsKeys();

	public boolean open(int accessMode, boolean bCreate);
	public boolean close();
	public Enumeration getEnumeration();

	public int readIntRecord(String key, int defaultValue);
	public String readStringRecord(String key, String defaultValue);

	public int writeIntRecord(String key, int value);
	public int writeStringRecord(String key, String value);

	public boolean save(Vector vNewItems);
	public boolean save(Dictionary dictOldItems, Vector vDeletedItems);

	public boolean deleteAllRecords();
	public boolean delete();
}
