/*
 * Byte codes 0 to 3 for four serial speeds, 9600 through 57600 baud.
 */
package com.zenrirex.j2me.ac25;

public class AC25Protocol {
     
   public static final byte BAUD_RATE_9600 = 0;
   public static final byte BAUD_RATE_19200 = 1;
   public static final byte BAUD_RATE_38400 = 2;
   public static final byte BAUD_RATE_57600 = 3;
   
}
