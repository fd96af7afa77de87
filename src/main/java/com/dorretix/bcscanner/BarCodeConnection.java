package com.dorretix.bcscanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 *
 * The BarCodeConnection objects facilitates the use of barcode
 * scanners which communicate via RS232
 *
 */
public class BarCodeConnection {
    private InputStream is = null;   	// Input stream from the barcode scanner
	private OutputStream os = null;  	// Output stream to barcode scanner
    private CommConnection cc = null; 	// Communications Connection to barcode port
	private Display display = null;     // Display of the midlet using this scanner
    private boolean portopened = false;	// Flag indicating port opened OK
    private Alert alert = null;
    private String parameters = "comm:com0;" +    // Com port
                        "baudrate=9600;" +          // Baudrate of scanner
                        "bitsperchar=8;" +          // Bits per char
                        "stopbits=1;" +             // Stop bits
                        "parity=none;" +            // Parity setting
                        "blocking=off;" +           // Blocking reads disabled
                        "autocts=off;" +            // Auto CTS disabled
                        "autorts=off";              // Auto RTS disabled

	/**
	* Constructs a BarCodeConnection object without a Display parameter.
    * 
    * @see Display
	*/
    public BarCodeConnection( ) {
	}
    
    /**
	* Constructs a BarCodeConnection object.
    * 
	* @param display display to show alerts when errors occur
    * 
    * @see Display
	*/
    public BarCodeConnection(Display display) {
        this.display = display;
	}

	/*
     * Open the serial connection
    */
    public void open() throws IOException {
        if (!portopened) {
           	try {
           	    cc = (CommConnection)Connector.open(parameters,Connector.READ_WRITE,false);    
            } catch(IOException e) {
                throw e;
            }
           	try {
                os = cc.openOutputStream();
                is = cc.openInputStream();
                os.flush();
                // Set only once both streams are open, so a failed open leaves the flag false and
                // a later open() can try again.
                portopened = true;
            } catch(IOException e) {
                // release the port and whatever stream was opened on it
                try {
                    // Either stream may still be null here, depending on which open call failed.
                    if (is != null) {
                        is.close();
                    }
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } finally {
                        cc.close();
                    }
                }
                throw e;
            }
        }
	}


	public void close() throws IOException {
        if (portopened) {
            try {
                // each is closed even if one before it fails
                try {
                    is.close();
                } finally {
                    try {
                        os.close();
                    } finally {
                        // Cleared in a finally, so the connection counts as closed even when a
                        // stream close throws.
                        portopened = false;
                        cc.close();
                    }
                }
            } catch(IOException e) {
                System.err.println(e);
                System.err.println("close failed");
                throw e;
            }
        }
	}


	/**
	 * Requires open() to have succeeded, since os is set there.
	 */
	public void write(SSIPacket packet) throws IOException {
		try {
		    os.write(packet.getByteArray());
		} catch(IOException e) {
			System.err.println(e);
			System.err.println("write packet failed");
            throw e;
		}
	}


    public SSIPacket read() throws IOException {
        int i;
        int b;
        byte bytes[];
        SSIPacket packet = null;
        
        try {
            // Read packet from scanner
            // read first byte which will be the length (0 to 255)
            b = is.read();
            if (b < 0) {
                throw new IOException("no data from scanner");
            }
            // The first byte is the length and is stored at index 0; the checksum bytes follow the
            // length-counted bytes, so the loop fills from index 1.
            bytes = new byte[b+Protocol.CHECKSUM_LENGTH];
            bytes[0] = (byte)b;

            // read remaining packet info
            for (i = 1; i < b+Protocol.CHECKSUM_LENGTH; i++) {
                int c = is.read();
                // With blocking reads off, a -1 anywhere in the packet aborts it rather than
                // waiting for more bytes.
                if (c < 0) {
                    throw new IOException("packet from scanner cut short");
                }
                bytes[i] = (byte)c;
            }
            // construct the packet and return
            packet = new SSIPacket(bytes);
            return packet;

        } catch (IOException e) {
            // Only a connection built with a Display sounds the alarm on a failed read; the
            // exception is rethrown either way.
            if (display != null ) {
                AlertType.ALARM.playSound(display);
            }
            throw e;
        }

    }


    public int flush() throws IOException {
        int i = -2;
        try {            
            // Discards whatever the scanner has already sent and returns the count reported by
            // available(), 0 when nothing is waiting.
            i = is.available();
            if (i > 0) {
                byte b[] = new byte[i];
                is.read(b,0,i);
            }
        } catch (IOException e) {
            throw e;
        }
        return i;
    }
    
    
    //   Flushes the port, writes a single zero byte to the scanner
    //   and then busy-waits for a short while.
    public void wakeup() throws IOException {
        // Flushing first keeps stale bytes from being read as the reply to the wake-up byte.
        int i;
        //  Flush the open port
        flush();   
        byte[] b = new byte[1];
        b[0] = Protocol.WAKEUP;

        // Write the wake-up byte
        try {
            os.write(b,0,b.length);
        } catch(IOException e) {
            throw e;
        }
    
        // Short pause before the next write; its length is a loop count, not a time.
        for (i = 0; i != 10000; i++) {
        ;
        }
    }
    
    
    /**
     * Used only by the next open(); has no effect while the port is already open.
     */
    public void setCommParameters(String s){
        this.parameters = s;
    }
}
