/*
 * Talks to a device over a serial connection from Connector. open must run with streams true
 * before write or readResponse, which use the streams unchecked. Each write first drains pending
 * input; readResponse then parses a command byte, a length byte and that many payload bytes, with
 * an optional echo.
 */
package com.zenrirex.j2me.ac25;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class StreamScannerConnection implements ScannerConnection {

	private InputStream input = null;
	private OutputStream output = null;
	private StreamConnection conn = null;
	
	private boolean opened = false;
	
	public String statusText = "-";
	public String errorText = "-";
	private String url = "comm:0;baudrate=57600";
	

	public boolean open(int timeout, boolean streams) 
		throws Exception {
	    
		// Later calls return true without reopening.
		if (!opened) {
			conn = (StreamConnection) Connector.open(url,
											Connector.READ_WRITE, true);
			
			if (streams) {
				output  = conn.openOutputStream();
				input = conn.openInputStream();
				output.flush();
			}
			
			opened = true;
		}
		
		return opened;
	}


	public void close() {
		
		// Each close swallows its own errors so the rest still run; opened then resets.
		try {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {}
				input = null;
			} 
			
			if (output != null) {
				try {
					output.close();
				} 
				catch (Exception e) {}
				output = null;
			} 
			
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {}
				conn = null;
			}
		} 
		catch (Exception e) {
			
		}
		
		opened = false;
	}

	
	public void discardInput() {
		try {
			// Drops only what available() reports now; errors are ignored.
			int avail = input.available();
			if (avail > 0) {
				byte[] b = new byte[avail];
				input.read(b, 0, avail);
			}
		} catch (Exception ignore) {}
	}
	

	
	public void write(byte[] buf, boolean old) throws Exception {
		
		discardInput();
		
		if (!old) {
			output.write(buf);
			output.flush();
		} 
		else {
			// Slow mode: a 2 ms sleep and a flush after each byte.
			for (int i = 0; i < buf.length; i++) {
				output.write(buf[i]);
				Thread.currentThread().sleep(2);
				output.flush();
			}
		}
	}
	
	public byte[] read(byte cmdFlag, boolean echo) 
		throws Exception {
		
		return readResponse(cmdFlag, echo, false);
	}
	
	public byte[] readResponse(byte cmdFlag, boolean echo, boolean throwAway) 
		throws Exception {
		
		byte[] payload = null;
		int firstByte = -1;
		boolean cmdEcho = false;

		if (echo) {
			firstByte = input.read();

			// 0x7 means error; another non-matching byte is an echo, so one more is skipped; a
			// match is the response header.
			if (firstByte == 0x7) {
				throw new Exception("Error processing command or unknown command");
			}
			else if (firstByte != cmdFlag)
				input.read();
			else
				cmdEcho = true;
		}
		if (!cmdEcho)
			firstByte = input.read();
		if (firstByte == 0x15)
			throw new Exception("Error processing command or unknown command");
		else if (firstByte != cmdFlag)
			throw new Exception("Incorrect response byte: " + firstByte);
		else {
			firstByte = input.read();
			if (firstByte != -1) {
				int payloadLen = firstByte;
				// throwAway drops the last counted byte: length 3 gives a 2-byte payload; length 0
				// gives -1, so no payload or discard is read.
				if (throwAway)
					payloadLen--;
				if (payloadLen > 0) {
					byte[] buf = new byte[payloadLen];
					for (int i = 0; i < buf.length; i++) {
						int b = input.read();
						if (b == -1)
							throw new Exception("End of stream encountered early");
						
						buf[i] = (byte) b;
					}
					
					payload = buf;
				}
				
				if (throwAway && payloadLen >= 0)
					input.read();
				// After a skipped echo, one trailing byte is read, plus another if it is 0x15.
				if (echo && !cmdEcho) {
					if (input.read() == 0x15)
						input.read();
				}
			} else {
				throw new Exception("End of stream encountered early");
			}
		}
		
		// Null when no payload bytes were read.
		return payload;
	}
	
	public StreamConnection getStreamConnection() {
		return conn;
	}

	
}
