/*
 * Stores an ordered sequence of int and UTF string values in a MIDP record store, addressed by
 * position, not key. In the default mode each write becomes its own record, numbered from 1, and
 * each read loads the next record into a shared buffer wrapped by data streams. In one-record
 * mode, writes accumulate in a byte buffer that save or close commits as record 1. The first read
 * loads record 1 whole, so later reads continue through the same stream. Callers open for READ or
 * WRITE, handle values in the same order both ways, then close.
 */
package com.vallaria.mobile.midp;

import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IPersistable;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.data.Dictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/***************************************
PersistenceStoreRMS

This class operates using relative record IDs (1 - nRecords).

NOTES:

- A record ID may not be less than 1.
- After deleting a store, it must be opened before it can be used again.
***************************************/
public class PersistenceStoreRMS implements IPersistenceStore {
	private String storeName;
	private RecordStore rs;
	/**
	 * Shared read buffer wrapped by istrmBytes; it is replaced, with the input streams, whenever a
	 * record is larger.
	 */
	private byte[] recordBuffer;
	/**
	 * Grows to the largest record seen and keeps that size for later opens.
	 */
	private int bufferSize = 1024;
	private ByteArrayInputStream istrmBytes;
	private DataInputStream istrmData;
	private ByteArrayOutputStream ostrmBytes;
	private DataOutputStream ostrmData;
	/**
	 * Id of the record most recently read, 0 before the first read; writeRecordID does the same
	 * for writes.
	 */
	private int readRecordID = 0;
	private int writeRecordID = 0;
	private int mode;
	private boolean bStoreEverythingAsOneRecord = false;
	/**
	 * Set while one-record mode holds buffered data not yet stored.
	 */
	private boolean bShouldCommitWrite = false;

	public PersistenceStoreRMS(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * Names starting with prefix, or all names when prefix is null or empty; a null platform list
	 * becomes an empty array.
	 */
	public static String[] listStoreNames(IApplication app, String prefix) {
		String[] names = RecordStore.listRecordStores();
		if (names == null) {
			names = new String[0];
		} else {
			if (prefix != null && prefix.length() > 0) {
				Vector v = new Vector(names.length);
				for (int i = 0; i < names.length; i++) {
					if (names[i].startsWith(prefix))
						v.addElement(names[i]);
				}
				names = new String[v.size()];
				for (int i = 0; i < names.length; i++) {
					names[i] = v.elementAt(i).toString();
				}
				v.removeAllElements();
			}
		}
		return names;
	}

	public String getStoreName() {
		return storeName;
	}

	public boolean supportsKeys() {
		return false;
	}

	public static boolean exists(String storeName) {
		boolean ret = false;
		if (storeName != null) {
			String[] storeNames = RecordStore.listRecordStores();
			if (storeNames != null) {
				for (int i = 0; i < storeNames.length; i++) {
					if (storeName.equals(storeNames[i]))
						return true;
				}
			}
		}
		return ret;
	}

	public boolean isOpen() {
		return rs != null;
	}

	public boolean checkOpen() {
		if (rs == null)
			System.out.println(new StringBuffer("PersistenceStoreRMS: Store '").append(storeName).append("' is not open!").toString());
		return rs != null;
	}

	public boolean open(int mode, boolean write) {
		return open(mode, write, false);
	}

	/**
	 * Opens or creates the store, keeping any open handle, and resets the stream side chosen by
	 * mode. In READ one-record mode no input stream is built here; the first read builds it over
	 * record 1.
	 */
	public boolean open(int mode, boolean write, boolean bStoreEverythingAsOneRecord) {
		boolean ret = false;
		this.mode = mode;
		this.bStoreEverythingAsOneRecord = bStoreEverythingAsOneRecord;
		bShouldCommitWrite = false;

		try {
			if (rs == null)
				rs = RecordStore.openRecordStore(storeName, true); // Create if necessary.
			recordBuffer = new byte[bufferSize];
			// The old streams wrap the previous array, so they must be dropped before new ones are
			// made.
			closeInputStreams();	// Streams read the buffer they were made on
			if (mode == READ && !bStoreEverythingAsOneRecord)
				initInputStreams();
			else if (mode == WRITE)
				initOutputStreams();

			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Commits pending one-record data first. Returns false if that commit fails, though the store
	 * is still closed and all state cleared.
	 */
	public boolean close() {
		boolean ret = false;
		boolean bCommitted = true;
		try {
			if (isOpen()) {
				if (bShouldCommitWrite)
					bCommitted = commitWrite() > -1;
				rs.closeRecordStore();
			}
			rs = null;
			recordBuffer = null;
			bShouldCommitWrite = false;
			bStoreEverythingAsOneRecord = false;
			closeStreams();
			ret = bCommitted;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Walks records 1 to n as UTF strings with its own counter, sharing recordBuffer and the input
	 * streams with readStringRecord. It needs a per-record READ open, which creates the istrmBytes
	 * lock. A zero-length record yields null.
	 */
	public Enumeration getEnumeration() {
		return new Enumeration() {
			private int index = 0;

			public boolean hasMoreElements() {
				boolean ret = false;
				if (checkOpen()) {
					try {
						ret = index < rs.getNumRecords();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return ret;
			}

			public Object nextElement() {
				Object ret = null;
				if (checkOpen()) {
					try {
						index++;
						if (index <= rs.getNumRecords()) {
							synchronized (istrmBytes) {
								// Note that DataInputStream has a 65535 byte limit for readUTF()
								checkRecBufSize(index);
								if (rs.getRecord(index, recordBuffer, 0) > 0)
									ret = istrmData.readUTF();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return ret;
			}
		};
	}

	/**
	 * Grows recordBuffer to the record's size and rebuilds the input streams while keeping
	 * readRecordID, then rewinds to the buffer start. A 1500-byte record with a 1024-byte buffer
	 * makes both 1500.
	 */
	private void checkRecBufSize(int index) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		if (index <= rs.getNumRecords()) {
			synchronized (istrmBytes) {
				int recordSize = rs.getRecordSize(index);
				if (recordSize > recordBuffer.length) {
					System.out.println(new StringBuffer("PersistenceStoreRMS.checkRecBufSize(): Resizing recordBuffer[] from ").append(recordBuffer.length).append(" to ").append(recordSize).append(" bytes").toString());
					closeInputStreams(false);	// Retain current readRecordID
					bufferSize = recordSize;
					recordBuffer = new byte[recordSize];
					initInputStreams(false);	// Retain current readRecordID
				}
				istrmBytes.reset();
			}
		}
	}

	/**
	 * Per-record mode moves to the next record on each call. One-record mode loads record 1 only
	 * when readRecordID is 0, then reads on from the same stream. Past the last record, with fewer
	 * than 4 bytes, or when the stream runs out, defaultValue is returned.
	 */
	public int readIntRecord(String key, int defaultValue) {
		int value = defaultValue;
		if (checkOpen()) {
			try {
				boolean bRead = istrmData != null;
				if (readRecordID == 0 || !bStoreEverythingAsOneRecord) {
					readRecordID++;
					if (readRecordID <= rs.getNumRecords()) {
						if (bStoreEverythingAsOneRecord) {
							closeInputStreams(false);	// Retain current readRecordID
							recordBuffer = rs.getRecord(readRecordID);
							// The returned array is exactly the record's size and becomes the
							// buffer the new streams wrap.
							bRead = recordBuffer.length >= 4;//sizeof(int);
							initInputStreams(false);	// Retain current readRecordID
						} else {
							synchronized (istrmBytes) {
								checkRecBufSize(readRecordID);
								bRead = rs.getRecord(readRecordID, recordBuffer, 0) >= 4;//sizeof(int);
							}
						}
					} else
						bRead = false;
				}
				if (bRead) {
					synchronized (istrmBytes) {
						value = istrmData.readInt();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Same sequence as readIntRecord, but 2 bytes suffice, the length prefix of a UTF string.
	 */
	public String readStringRecord(String key, String defaultValue) {
		String value = defaultValue;
		if (checkOpen()) {
			try {
				boolean bRead = istrmData != null;
				if (readRecordID == 0 || !bStoreEverythingAsOneRecord) {
					readRecordID++;
					if (readRecordID <= rs.getNumRecords()) {
						if (bStoreEverythingAsOneRecord) {
							closeInputStreams(false);	// Retain current readRecordID
							recordBuffer = rs.getRecord(readRecordID);
							bRead = recordBuffer.length >= 2;
							initInputStreams(false);	// Retain current readRecordID
						} else {
							// Note that DataInputStream has a 65535 byte limit for readUTF()
							synchronized (istrmBytes) {
								checkRecBufSize(readRecordID);
								bRead = rs.getRecord(readRecordID, recordBuffer, 0) >= 2;
							}
						}
					} else
						bRead = false;
				}
				if (bRead) {
					synchronized (istrmBytes) {
						value = istrmData.readUTF();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Returns the new record id in per-record mode, -1 in one-record mode where the value is only
	 * buffered, and -2 on failure. Per-record mode empties the buffer first so each record holds
	 * one value.
	 */
	public int writeIntRecord(String key, int value) {
		int ret = -1; // This implementation doesn't use keys
		try {
			if (!bStoreEverythingAsOneRecord)
				ostrmBytes.reset();
			ostrmData.writeInt(value);
			if (bStoreEverythingAsOneRecord)
				bShouldCommitWrite = true;
			else
				ret = commitWrite();
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = -2;
		}
		return ret;
	}

	public int writeStringRecord(String key, String value) {
		int ret = -1; // This implementation doesn't use keys
		try {
			if (!bStoreEverythingAsOneRecord)
				ostrmBytes.reset();
			// Note that DataInputStream has a 65535 byte limit for readUTF()
			ostrmData.writeUTF(value);
			if (bStoreEverythingAsOneRecord)
				bShouldCommitWrite = true;
			else
				ret = commitWrite();
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = -2;
		}
		return ret;
	}

	/**
	 * Per-record mode targets the record after the last one written; one-record mode always
	 * targets record 1.
	 */
	private int commitWrite() {
		if (bStoreEverythingAsOneRecord)
			writeRecordID = 1;
		else
			writeRecordID++;
		return commitWrite(writeRecordID);
	}

	/**
	 * Stores the buffered bytes at index and returns that id, or -2 on failure. If the store is
	 * empty and index is 3, empty records 1 and 2 are added first so the data lands as record 3.
	 */
	private int commitWrite(int index) {
		int ret;
		if (checkOpen()) {
			try {
				if (bStoreEverythingAsOneRecord)
					index = 1;
				// If we're writing ahead by more than 1 record then we need to add empty records to get row IDs right.
				for (int id = rs.getNextRecordID(); id < index; id = rs.getNextRecordID())
					rs.addRecord(null, 0, 0);
				ostrmData.flush();
				byte[] buf = ostrmBytes.toByteArray();
				// An id below the next id already exists and is overwritten in place; otherwise
				// addRecord assigns the id.
				if (index < rs.getNextRecordID())	// Rewrite existing record.
					rs.setRecord(index, buf, 0, buf.length);
				else								// Add a new record.
					index = rs.addRecord(buf, 0, buf.length);
				bShouldCommitWrite = false;
				ostrmBytes.reset();
				ret = index;
			} catch (Exception ex) {
				ex.printStackTrace();
				ret = -2;
			}
		} else
			ret = -2;
		return ret;
	}

	/**
	 * Stops at the first -2, then commits any one-record buffer. An empty vector with nothing
	 * pending leaves id 0 and returns true.
	 */
	public boolean save(Vector persistables) {
		int id = 0;
		for (int i = 0; i < persistables.size(); i++) {
			id = writeStringRecord("", ((IPersistable)persistables.elementAt(i)).getPersistenceString());
			if (id == -2)
				break;
		}
		if (bShouldCommitWrite)
			id = commitWrite();	// Final commit

		return id > -1;
	}

	/**
	 * Each step accepts -1, the result of a buffered write in one-record mode.
	 */
	public boolean save(Dictionary values, Vector persistables) {
		boolean ok;

		// Dictionary sections 0 - 5 are written in order, followed by the persistables.
		ok = writeStringRecord("", values.persist(Dictionary.NAME)) > -2;
		if (ok)
			ok = writeStringRecord("", values.persist(Dictionary.ADDRESS)) > -2;
		if (ok)
			ok = writeStringRecord("", values.persist(Dictionary.CITY)) > -2;
		if (ok)
			ok = writeStringRecord("", values.persist(Dictionary.ZIP)) > -2;
		if (ok)
			ok = writeStringRecord("", values.persist(Dictionary.DISPATCH_ZONE)) > -2;
		if (ok)
			ok = writeStringRecord("", values.persist(Dictionary.SERVICE)) > -2;
		if (ok)
			ok = save(persistables);

		return ok;
	}

	/**
	 * Closes, committing pending data, deletes, then reopens an empty store with the same mode and
	 * one-record setting.
	 */
	public boolean deleteAllRecords() {
		boolean ret = false;
		if (checkOpen()) {
			ret = delete();
			if (ret) // Re-open after delete.
				ret = open(mode, false, bStoreEverythingAsOneRecord);
		}
		return ret;
	}

	/**
	 * A store that does not exist counts as deleted; the object stays closed until open is called
	 * again.
	 */
	public boolean delete() {
		boolean ret = false;
		try {
			if (isOpen())
				ret = close();
			else
				ret = true;
			if (ret) {
				RecordStore.deleteRecordStore(storeName);
				ret = true;
			}
		} catch (RecordStoreNotFoundException ex) {
			ret = true; // Allow until reading or writing is performed.
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	private void initInputStreams() {
		initInputStreams(true);
	}

	/**
	 * Streams are built only when none exist, so a new buffer needs closeInputStreams first. reset
	 * rewinds to position 0, the default mark.
	 */
	private void initInputStreams(boolean bResetRecordID) {
		if (istrmBytes == null) {
			istrmBytes = new ByteArrayInputStream(recordBuffer);
			istrmData = new DataInputStream(istrmBytes);
		}
		istrmBytes.reset();
		if (bResetRecordID)
			readRecordID = 0;
	}

	private void initOutputStreams() {
		if (ostrmBytes == null) {
			ostrmBytes = new ByteArrayOutputStream();
			ostrmData = new DataOutputStream(ostrmBytes);
		}
		ostrmBytes.reset();
		// Makes the first per-record commit target record 1.
		writeRecordID = 0;
		bShouldCommitWrite = false; // No need to write if there's nothing in the buffer.
	}

	private void closeInputStreams() {
		closeInputStreams(true);
	}

	private void closeInputStreams(boolean bResetRecordID) {
		try {
			if (istrmData != null)
				istrmData.close();
			if (istrmBytes != null)
				istrmBytes.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Nulled in finally so the next init wraps the current buffer even if a close threw.
			istrmData = null;
			istrmBytes = null;
			if (bResetRecordID)
				readRecordID = 0;
		}
	}

	private void closeOutputStreams() {
		try {
			if (ostrmData != null)
				ostrmData.close();
			if (ostrmBytes != null)
				ostrmBytes.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ostrmData = null;
			ostrmBytes = null;
			writeRecordID = 0;
			bShouldCommitWrite = false;
		}
	}

	private void closeStreams() {
		closeInputStreams();
		closeOutputStreams();
	}
}
