/*
 * Implements the scanner link over a CommConnection opened on a fixed port string at 57600 baud.
 * open runs openStreams on a helper thread and polls it against a timeout, so a hanging
 * Connector.open cannot block the caller past it. write drops pending input before sending, and
 * readResponse parses the echo, response byte, length and payload. The finally in readResponse
 * closes everything, so every command needs a fresh open.
 */
package com.zenrirex.j2me.ac25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class MIDP2Connection implements ScannerConnection {

	private InputStream input = null;
	private OutputStream output = null;
	private CommConnection conn = null;
	
	private boolean opened = false;
	/**
	 * Used when open receives -1.
	 */
	private static int defaultTimeoutSeconds = 1;
	private static boolean ready = true;
	private static boolean abort = false;
	
	public String statusText = "-";
	public String errorText = "-";
	private String url = "comm:COM0;baudrate=57600;";
	

	/**
	 * Carries the result of openStreams back to open through public fields that open polls.
	 */
	static class ConnThread extends Thread {

		public boolean done = false;
		public boolean connected = false;
		public boolean withStreams = true;
		public Exception error = null;
		
		private MIDP2Connection owner = null;

		public ConnThread(MIDP2Connection owner) {
			this.owner = owner;
		}

		public void run() {
			try {
				connected = owner.openStreams(withStreams);
			} catch (Exception e) {
				e.printStackTrace();
				error = e;
			}
			done = true;
		}
	}

	/**
	 * The timeout is in seconds: 60 becomes 60000 ms, polled every 100 ms; a thread still running
	 * at the deadline leaves connected false, so the call throws.
	 */
	public boolean open(int timeout, boolean streams) 
		throws Exception {

		if (timeout == -1)
			timeout = defaultTimeoutSeconds;
		
		// timeout is given in seconds; open in a separate thread and wait for it
		timeout *= 1000;
		abort = false;
		ConnThread c = new ConnThread(this);
		c.withStreams = streams;
		c.start();
		long start = System.currentTimeMillis();
		boolean timedOut = false;
		while (!c.done && !timedOut && !abort) {
			if (System.currentTimeMillis() > start + timeout) {
				timedOut = true;
				continue;
			}
			try {
				Thread.currentThread().sleep(100);
			} catch (InterruptedException ignore) {
			}
		}
		// Rethrows the thread's own exception when it had one, otherwise a generic one.
		if (!c.connected) 
			throw c.error != null ? c.error : new Exception("Could not Connect to Scanner");
		
		return c.connected;
	}
	
	public boolean openStreams(boolean streams) throws Exception {
		
		// Makes repeated opens no-ops until close() resets the flag.
		if (!opened) {
			// Releases any leftover streams before a new Connector.open.
			close();
			conn = (CommConnection) Connector.open(url,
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


	/**
	 * Closes input, output, then the connection, ignoring IOExceptions and nulling each field so a
	 * later close or open starts clean.
	 */
	public void close() {
	
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {}
			input = null;
		} 
		
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {}
			output = null;
		} 
		
		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {}
			conn = null;
		}
		
		opened = false;
	}
	
	/**
	 * Polls every 50 ms for timeoutSeconds*1000/50 rounds, 100 for 5 seconds; 0 seconds returns
	 * false at once, and an exception also yields false.
	 */
	private boolean waitAvailable(int timeoutSeconds) {
		int sleep = 50;
		int msTimeout = timeoutSeconds * 1000;
		int count = (msTimeout / sleep);
		int bytes = 0;
		
		try {
			for (int i = 0; i < count; i++) {
				bytes = input.available();
				if (bytes != 0) {
					break;
				}
				Thread.currentThread().sleep(sleep);
			}
		} catch (Exception e) {}
		
		return bytes != 0;
	}

	/**
	 * Drops stale bytes so they are not parsed as the reply to the next command.
	 */
	public void discardInput() {
		try {
			int avail = input.available();
			if (avail > 0) {
				byte[] b = new byte[avail];
				input.read(b, 0, avail);
			}
		} catch (Exception ignore) {}
	}
	
	public void write(byte[] buf, boolean old) throws Exception {
		
		discardInput();
		
		// The old path writes and flushes one byte at a time with a 2 ms pause.
		if (!old) {
			output.write(buf);
			output.flush();
		} else {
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
	
	/**
	 * Expects within 5 seconds a response byte equal to cmdFlag, a length byte, then that many
	 * bytes; throwAway drops one byte from the count and consumes it after the payload.
	 */
	public byte[] readResponse(byte cmdFlag, boolean echo, boolean throwAway) 
		throws Exception {
		
		byte[] payload = null;
		int firstByte = -1;
		boolean cmdEcho = false;

		try {
			if (!waitAvailable(5)) {
				throw new Exception("Timeout waiting for response");
			}
			
			// A first byte equal to cmdFlag is taken as the response itself; any other byte except
			// 0x7 is followed by one more discarded byte before the real response byte.
			if (echo) {
				firstByte = input.read();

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
				throw new Exception("Error processing command or unknown cmd");
			else if (firstByte != cmdFlag)
				throw new Exception("Incorrect response byte: " + firstByte);
			else {
				firstByte = input.read();
				if (firstByte != -1) {
					// Length comes from read(), so 0 to 255; with throwAway a length of 13 gives
					// the 12 bytes getVersionInfo requires, and a length of 0 gives -1 and no
					// payload.
					int payloadLen = firstByte;
					if (throwAway)
						payloadLen--;
					if (payloadLen > 0) {
						byte[] buf = new byte[payloadLen];
						int pos = 0;
						int chunk = 0;
						while (pos < payloadLen) {
							// none available yet: block for the rest
							chunk = input.available();
							// Reads what is available, capped at the remaining length, or blocks
							// for the whole rest when nothing is buffered.
							if (chunk <= 0 || pos + chunk > payloadLen)
								chunk = payloadLen - pos;

							chunk = input.read(buf, pos, chunk);
							if (chunk < 0)
								throw new Exception("End of stream encountered early");
							pos += chunk;
						}
						payload = buf;
					}
					// The -1 case from a zero length skips this extra read.
					if (throwAway && payloadLen >= 0)
						input.read();
					// On the echo path one trailing byte is read, and if it is 0x15 one more.
					if (echo && !cmdEcho) {
						if (input.read() == 0x15)
							input.read();
					}
				} else {
					throw new Exception("End of stream encountered early");
				}
			}
		} finally {
			// Runs on success and error alike, so the port never stays open after a response.
			close();
		}
		
		return payload;
	}
	
	public StreamConnection getStreamConnection() {
		return conn;
	}

	
}
