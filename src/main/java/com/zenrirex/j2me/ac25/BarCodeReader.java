/*
 * Drives a serial barcode scanner through static command methods that share one ScannerConnection,
 * chosen by the constructor. Each command opens the connection, sends a frame built by
 * sendCommand, and reads an acknowledgement whose byte is the command byte plus 0x20 (0x45 gives
 * 0x65). On any failure the connection is closed and the cached version info dropped before the
 * exception is rethrown. getVersionInfo parses the device's 12-byte reply and sets the legacy
 * flag, which decides whether scan closes the port afterwards. The symbology methods only build
 * byte buffers for configure.
 */
package com.zenrirex.j2me.ac25;

import javax.microedition.io.StreamConnection;

public class BarCodeReader {

	public final static String version = "1.1";

	/**
	 * Assigned only in the constructor, so a BarCodeReader must be constructed before any static
	 * method; until then connect() dereferences null.
	 */
	private static ScannerConnection connection = null;
	private static AC25VersionInfo versionInfo = null;
	/**
	 * Set only by a successful getVersionInfo parse and never reset, not even by closeConn.
	 */
	private static boolean legacy = false;

	/**
	 * Picks the connection implementation: if the com.mot.iden class loads,
	 * StreamScannerConnection is used; otherwise MIDP2Connection is loaded by reflection, falling
	 * back to StreamScannerConnection if that throws.
	 */
	public BarCodeReader() {
		
		boolean iden = false;

		try {
			// Only whether loading succeeds matters; any Throwable, not just
			// ClassNotFoundException, leaves iden false.
			Class.forName("com.mot.iden.util.Base64");
			iden = true;
		} catch (Throwable t) {
		}
		
		if (!iden) {
			try  {
				Class c = Class.forName("com.zenrirex.j2me.ac25.MIDP2Connection");
				connection = (ScannerConnection)c.newInstance();
			} catch (Throwable t) {
				connection = new StreamScannerConnection();
			}
		} 
		else {
			connection = new StreamScannerConnection();
		}

	}

	public static boolean detectScanner() {
		return detectScanner(true);
	}

	/**
	 * Uses a 60 timeout (seconds in MIDP2Connection) and turns any exception into false after
	 * printing it; the connection is closed afterwards only when conn is true.
	 */
	public static boolean detectScanner(boolean conn) {
		boolean ok = false;

		try {
			ok = connect(60, conn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn)
				closeConn();
		}

		return ok;
	}

	/**
	 * opens a connection if it isn't already open with streams
	 * @return true if connection opened
	 * @throws exception if connection not detected
	 */
	public static boolean openConn() throws Exception {
		// -1 asks the implementation for its default timeout, which is 1 second in
		// MIDP2Connection.
		return connect(-1, true);
	}

	public static boolean openConn(boolean openStreams) throws Exception {
		return connect(-1, openStreams);
	}

	private static boolean connect(int timeout, boolean streams)
			throws Exception {
		return connection.open(timeout, streams);
	}

	private static void closeIf(boolean force) {
		try {
			// only close when forced or when old firmware is in use
			if (force ||legacy)
				connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void closeConn() {
		closeIf(true);
		// Clearing the cache makes the next scan() query the version again before scanning.
		versionInfo = null;
	}

	/**
	 * Frames are 0x06, 0x02, cmd, optional length byte plus payload, 0x00, 0x03; with no payload
	 * that is 5 bytes, and a 1-byte payload gives 7.
	 */
	private static void sendCommand(byte cmd, byte[] payload) throws Exception {
		int len = 5;

		if (payload != null)
			len += (1 + payload.length);

		byte cmdTxBytes[] = new byte[len];
		int byteCount = 0;

		cmdTxBytes[byteCount++] = (byte) 0x6;
		cmdTxBytes[byteCount++] = (byte) 0x2;
		cmdTxBytes[byteCount++] = cmd;

		if (payload != null) {
			// The cast keeps payload.length mod 256, so a 200-byte payload is sent with the byte
			// value -56 (0xC8).
			cmdTxBytes[byteCount++] = (byte) payload.length;
			for (int i = 0; i < payload.length; i++)
				cmdTxBytes[byteCount++] = payload[i];
		}

		cmdTxBytes[byteCount++] = (byte) 0x00;
		cmdTxBytes[byteCount++] = (byte) 0x3;

		connection.write(cmdTxBytes, false);

	}

	/**
	 * Acknowledgement 0x65 is 0x45 plus 0x20, the pairing every framed command here uses.
	 */
	public static void enable() throws Exception {
		try {
			openConn();
			sendCommand((byte)0x45, null);
			connection.read((byte)0x65, true);
		} catch (Exception e) {
			closeConn();
			throw e;
		}
	}

	public static void disable() throws Exception {
		try {
			openConn();
			sendCommand((byte)0x44, null);
			connection.read((byte)0x64, true);
		} catch (Exception e) {
			closeConn();
			throw e;
		}
	}

	public static AC25Code scan() throws Exception {
		AC25Code code = null;

		try {
			// Fetching version info first ensures legacy is known before closeIf(false) runs
			// below.
			if (versionInfo == null) {
				getVersionInfo(true);
			}
			if (openConn()) {
				sendCommand((byte)0x53, null);
				// 0-3 header 4=symbology 5+ payload
				byte[] resultBytes = connection.readResponse((byte)0x73, true, true);
				if (resultBytes != null && resultBytes.length > 0) {
					code = new AC25Code();
					
					// Stored as the signed decimal of the byte, so 0x0A gives "10" and 0xC8 gives
					// "-56"; a reply of 1 to 4 bytes throws here and reaches the catch block.
					code.symbology = String.valueOf(resultBytes[4]);
					
					StringBuffer sbData = new StringBuffer();
					for (int x = 5; x < resultBytes.length; x++) {
						// Bytes are widened as signed, so 0xE9 becomes char U+FFE9 rather than
						// U+00E9.
						sbData.append((char) resultBytes[x]);
					}
	
					code.number = sbData.toString();
				}
				
				// Closes only for legacy firmware; otherwise the connection is left to the
				// implementation.
				closeIf(false);
			}
		} catch (Exception e) {
			closeConn();
			throw e;
		}

		return code;
	}

	public static AC25VersionInfo getVersionInfo() throws Exception {
		return getVersionInfo(true);
	}

	public static AC25VersionInfo getVersionInfo(boolean refresh)
			throws Exception {
		if (refresh || versionInfo == null) {
			// Cleared before the query, so a failed refresh leaves null cached instead of stale
			// data.
			versionInfo = null;
			try {
				openConn();
				sendCommand((byte)0x56, null);
				byte[] payload = connection.readResponse((byte)0x76, true, true); // 12 bytes fs
				if (payload != null && payload.length == 12) {
					versionInfo = new AC25VersionInfo();
				
					byte[] fs = payload;
					int nVersion = 0;
					// Bytes 0 to 3 form a big-endian int: 00 01 E2 40 gives serial "123456".
					nVersion |= fs[3] & 0xFF;
					nVersion |= (fs[2] & 0xFF) << 8;
					nVersion |= (fs[1] & 0xFF) << 16;
					nVersion |= (fs[0] & 0xFF) << 24;
	
					versionInfo.serialNumber = (new StringBuffer()).append("")
							.append(nVersion).toString();
					versionInfo.firmwareVersion = (new StringBuffer())
							.append(fs[4]).append(".").append(fs[5]).append(".")
							.append(fs[6]).append(".").append(fs[7]).toString();
	
					// determine if there's an old firmware version in use
					legacy = fs[4] < 3 || (fs[4] == 3 && fs[5] < 2);
	
					versionInfo.hardwareVersion = (new StringBuffer())
							.append(fs[8]).append(".").append(fs[9]).toString();
				} 
				else {
					if (payload != null) {
						throw new Exception(
								"getVersionInfo: invalid number of bytes, "
										+ payload.length);
					} 
					else {
						throw new Exception("getVersionInfo: payload null");
					}
				}
				
			} catch (Exception e) {
				closeConn();
				throw e;
			}
		}
		return versionInfo;
	}

	public static void enterAccessoryMode() throws Exception {

		try {
			openConn();
			sendCommand((byte)0x41, null);
			connection.read((byte)0x61, true);
		} catch (Exception e) {
			closeConn();
			throw e;
		}
	}

	/**
	 * Sent unframed and one byte at a time via write(..., true), with 0x62 expected back.
	 */
	public static void leaveAccessoryMode() throws Exception {
		byte[] unlockBytes = { (byte) 0x03, (byte) 0xF7, (byte) 0xB4, (byte) 0xB1,
				(byte) 0x38, (byte) 0xDD, (byte) 0x12, (byte) 0x45,
				(byte) 0x92, (byte) 0xCB, (byte) 0x22, (byte) 0x5D,
				(byte) 0x82, (byte) 0xA3, (byte) 0x63, (byte) 0xF7,
				(byte) 0x9F, (byte) 0x1E, (byte) 0xB0, (byte) 0x8C };

		try {
			openConn();
			
			connection.write(unlockBytes, true);
			connection.read((byte)0x62, true);
		} catch (Exception e) {
			closeConn();
			throw e;
		}
	}

	public static void setBaudRate(byte baudRate) throws Exception {

		try {
			openConn();
			byte[] payload = new byte[1];
			payload[0] = baudRate;
			sendCommand((byte)0x4C, payload);
			connection.read((byte)0x6C, true);
		} catch (Exception e) {
			closeConn();
			throw e;
		}
	}

	/**
	 * Rejects an empty buffer before opening, yet the catch block still calls closeConn on that
	 * path.
	 */
	public static void configure(byte[] buf) throws Exception {

		try {
			if (buf == null || buf.length == 0)
				throw new Exception(
						"configure(): bytes array was null or had length zero");

			openConn();
			sendCommand((byte)0x4D, buf);
			connection.read((byte)0x6D, true);
		} catch (Exception e) {
			closeConn();
			throw e;
		}
	}

	public static void playMelody() throws Exception {

		try {
			openConn();
			sendCommand((byte)0x50, null);
			connection.read((byte)0x70, true);
		} catch (Exception e) {
			closeConn();
			throw e;
		}
	}

	
	/**
	 * An enabled buffer is the symbology byte, 0x01, then two code/value pairs carrying minLength
	 * and maxLength; disabling sends the same first byte with 0x00 and no lengths.
	 */
	public static void codabar(boolean enable, byte minLength, byte maxLength)
		throws Exception {
		byte[] buf = null;
		
		if (enable) {
			buf = new byte[6];
			buf[0] = (byte) 0x07;
			buf[1] = (byte) 0x01;
			buf[2] = (byte) 0x18;
			buf[3] = minLength;
			buf[4] = (byte) 0x19;
			buf[5] = maxLength;
		} 
		else {
			buf = new byte[2];
			buf[0] = (byte) 0x07;
			buf[1] = (byte) 0x00;
		}

		configure(buf);
	
	}

	/**
	 * Same layout as codabar plus a third pair whose value is 1 or 0 from checksum.
	 */
	public static void code39(boolean enable, byte minLength, byte maxLength,
		boolean checksum)
		throws Exception {
		byte[] buf = null;
		
		if (enable) {
			buf = new byte[8];
			buf[0] = (byte) 0x00;
			buf[1] = (byte) 0x01;
			buf[2] = (byte) 0x12;
			buf[3] = minLength;
			buf[4] = (byte) 0x13;
			buf[5] = maxLength;
			buf[6] = (byte) 0x30; // checksum
			if (checksum)
				buf[7] = 1;
			else 
				buf[7] = 0;
		} 
		else {
			buf = new byte[2];
			buf[0] = (byte) 0x00;
			buf[1] = (byte) 0x00;
		}

		configure(buf);
	
	}

	
	public static void code93(boolean enable, byte minLength, byte maxLength)
		throws Exception {
		byte[] buf = null;
		
		if (enable) {
			buf = new byte[6];
			buf[0] = (byte) 0x09;
			buf[1] = (byte) 0x01;
			buf[2] = (byte) 0x1a;
			buf[3] = minLength;
			buf[4] = (byte) 0x1b;
			buf[5] = maxLength;
		} 
		else {
			buf = new byte[2];
			buf[0] = (byte) 0x09;
			buf[1] = (byte) 0x00;
		}

		configure(buf);

	}


	public static void interleaved2of5(boolean enable, byte minLength, byte maxLength)
		throws Exception {
		byte[] buf = null;
		
		if (enable) {
			buf = new byte[6];
			buf[0] = (byte) 0x06;
			buf[1] = (byte) 0x01;
			buf[2] = (byte) 0x16;
			buf[3] = minLength;
			buf[4] = (byte) 0x17;
			buf[5] = maxLength;
		} 
		else {
			buf = new byte[2];
			buf[0] = (byte) 0x06;
			buf[1] = (byte) 0x00;
		}

		configure(buf);
	
	}

	public static void discrete2of5(boolean enable, byte minLength, byte maxLength)
		throws Exception {
		byte[] buf = null;

		if (enable) {
			buf = new byte[6];
			buf[0] = (byte) 0x05;
			buf[1] = (byte) 0x01;
			buf[2] = (byte) 0x14;
			buf[3] = minLength;
			buf[4] = (byte) 0x15;
			buf[5] = maxLength;
		} 
		else {
			buf = new byte[2];
			buf[0] = (byte) 0x05;
			buf[1] = (byte) 0x00;
		}

		configure(buf);
	
	}

	public static void msiPlessy(boolean enable, byte minLength, byte maxLength)
		throws Exception {
		byte[] buf = null;

		if (enable) {
			buf = new byte[6];
			buf[0] = (byte) 0x0b;
			buf[1] = (byte) 0x01;
			buf[2] = (byte) 0x1e;
			buf[3] = minLength;
			buf[4] = (byte) 0x1f;
			buf[5] = maxLength;
		} 
		else {
			buf = new byte[2];
			buf[0] = (byte) 0x0b;
			buf[1] = (byte) 0x00;
		}

		configure(buf);
	
	}
	

	/**
	 * Returns whatever the implementation holds, which for MIDP2Connection is null once closed.
	 */
	public StreamConnection getConnection() {
		if (connection != null)
			return connection.getStreamConnection();
		else
			return null;
	}

}
