/*
 * Scanner link contract: open, write command bytes, read responses framed by an expected command
 * byte, close; the raw stream connection stays exposed.
 */
package com.zenrirex.j2me.ac25;

import javax.microedition.io.StreamConnection;

public interface ScannerConnection {
  
   public boolean open(int timeout, boolean streams) throws Exception;
   public void close();
   public void write(byte[] buf, boolean old) throws Exception;
   public byte[] read(byte cmdFlag, boolean echo) throws Exception;
   public byte[] readResponse(byte cmdFlag, boolean echo, boolean throwAway) throws Exception;
   public StreamConnection getStreamConnection();
   
}
