/*
 * Four public strings: a serial number and three version texts.
 */
package com.zenrirex.j2me.ac25;

public class AC25VersionInfo {
     
   public String serialNumber;
   public String firmwareVersion;
   public String bootloaderVersion;
   public String hardwareVersion;
}
