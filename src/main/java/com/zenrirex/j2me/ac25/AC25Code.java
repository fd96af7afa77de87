/*
 * Mutable holder of two public strings, a symbology and a number.
 */
package com.zenrirex.j2me.ac25;

public class AC25Code {
   public String symbology;
   public String number;
}
