/*
 * Defines only static final constants and no behaviour. They cover one-byte opcodes, packet source
 * values, checksum and status bit masks, parameter identifiers with their option values, and
 * symbology parameter codes for a barcode scanner link. Nothing here holds mutable state or needs
 * calls in any order. Many values repeat across groups: 0x01 is UPC_A, TRANSMIT_MASK,
 * CHECKSUM_FAILURE and several option flags. A value therefore means something only in the field
 * where it is read or written.
 */
package com.dorretix.bcscanner;

/**
 * Every field is a compile-time constant, which Java inlines into the classes that use it, so
 * changing a value here requires recompiling every caller.
 */
public class Protocol
{
    /**
     * OPCODE Definitions
     */
    public static final byte WAKEUP = 0b00000000;

    /**
     * Values above 0x7F need the (byte) cast because Java bytes are signed: 0b11010000 is 208,
     * stored as -48, so compare against an unsigned int only after masking with BYTE_MASK.
     */
    public static final byte CMD_ACK = (byte) 0b11010000;
    public static final byte CMD_NAK = (byte) 0b11010001;
    public static final byte PARAM_DEFAULTS = (byte) 0b11001000;
    public static final byte PARAM_REQUEST = (byte) 0b11000111;
    public static final byte PARAM_SEND = (byte) 0b11000110;
    public static final byte AIM_ON = (byte) 0b11000101;
    public static final byte AIM_OFF = (byte) 0b11000100;
    public static final byte BEEP = (byte) 0b11100110;
    public static final byte LED_ON = (byte) 0b11100111;
    public static final byte LED_OFF = (byte) 0b11101000;
    public static final byte SCAN_ENABLE = (byte) 0b11101001;
    public static final byte SCAN_DISABLE = (byte) 0b11101010;
    public static final byte SLEEP = (byte) 0b11101011;
    public static final byte START_DECODE = (byte) 0b11100100;
    public static final byte STOP_DECODE = (byte) 0b11100101;
    public static final byte EVENT = (byte) 0b11110110;
    public static final byte DECODE_DATA = (byte) 0b11110011;
    public static final byte REPLY_REVISION = (byte) 0b10100100;
    public static final byte REQUEST_REVISION = (byte) 0b10100011;

    /**
     * Source Target Definitions
     */
    // Packet originated from decoder
    public static final byte SOURCE_DECODER = 0x00;
    // Packet originated from host
    public static final byte SOURCE_HOST = 0x04;

    /**
     * Checksum Stuff
     */

    public static final int CHECKSUM_LENGTH = 2;
    /**
     * Keeps the upper eight bits of a 16-bit value: 0x1234 & CHECKSUM_HIGH_BYTE is 0x1200, which
     * shifted right by 8 gives the byte 0x12.
     */
    public static final int CHECKSUM_HIGH_BYTE = 0xFF00;
    /**
     * 0x1234 & CHECKSUM_LOW_BYTE is 0x34, the low byte.
     */
    public static final int CHECKSUM_LOW_BYTE = 0x00FF;
    /**
     * Turns a signed byte into its unsigned int value: (byte) 0xF3 is -13, and -13 & 0x00FF is
     * 243.
     */
    public static final int BYTE_MASK = 0x00FF;
    /**
     * Keeps the low 16 bits of an int, e.g. 0x10002 & CHECKSUM_MASK is 0x0002, cutting any wider
     * value back to the two bytes that CHECKSUM_LENGTH counts.
     */
    public static final int CHECKSUM_MASK = 0xFFFF;

    /**
     * BIT Masks
     */

    public static final int TRANSMIT_MASK = 0x01;
    /**
     * TRANSMIT_MASK and CHANGE_MASK are single bits, 0x01 and 0x08, so both can be tested in one
     * byte with &. CHECKSUM_FAILURE shares 0x01 with TRANSMIT_MASK, so the byte being read decides
     * the meaning.
     */
    public static final int CHANGE_MASK = 0x08;
    public static final int CHECKSUM_FAILURE = 0x01;
    public static final int BAD_CONTEXT = 0x02;
    /**
     * HOST_DENIED is 0x06, which is BAD_CONTEXT (0x02) with bit 0x04 also set, so an equality test
     * and a bit test against BAD_CONTEXT give different answers for it.
     */
    public static final int HOST_DENIED = 0x06;

    /**
     * PARAMETER DEFINITIONS
     */
    // Beep Options
    public static final byte PARAM_BEEPER_TONE = (byte) 0b10010001;
    // Timing Options
    public static final byte PARAM_LASER_ON_TIME = (byte) 0b10001000;
    /**
     * Parameter identifiers share the byte range of opcodes and symbol codes; PARAM_POWER_MODE,
     * for example, is 0x80, stored as -128.
     */
    public static final byte PARAM_AIM_DURATION = (byte) 0b11101101;
    // Laser and Decode Options
    public static final byte PARAM_POWER_MODE = (byte) 0b10000000;
    public static final byte PARAM_TRIGGER_MODE = (byte) 0b10001010;
    public static final byte PARAM_TIMEOUT_SAME = (byte) 0b10001001;
    public static final byte PARAM_BEEP_DECODE = (byte) 0b00111000;
    public static final byte PARAM_NO_READ_MESSAGE = (byte) 0b01011110;
    public static final byte PARAM_PARAMETER_SCAN = (byte) 0b11101100;
    // Application Options
    public static final byte PARAM_LINEAR_SECURITY = (byte) 0b01001110;
    public static final byte PARAM_BIDIR_REDUNDANCY = (byte) 0b01000011;
    // communication Options
    public static final byte PARAM_BAUD_RATE = (byte) 0b10011100;
    public static final byte PARAM_DECODE_DATA_PACKET = (byte) 0b11101110;
    public static final byte PARAM_SOFTWARE_HANDSHAKE = (byte) 0b10011111;
    public static final byte PARAM_INTERCHAR_DELAY = (byte) 0b01101110;

    /**
     * Each code is one above the previous while the rate doubles, from 300 at 0x01 to 19200 at
     * 0x07.
     */
    public static final byte BAUD_RATE_300 = 0x01;
    public static final byte BAUD_RATE_600 = 0x02;
    public static final byte BAUD_RATE_1200 = 0x03;
    public static final byte BAUD_RATE_2400 = 0x04;
    public static final byte BAUD_RATE_4800 = 0x05;
    public static final byte BAUD_RATE_9600 = 0x06;
    public static final byte BAUD_RATE_19200 = 0x07;

    /**
     * BEEP_NO is 0xFF, stored as -1, outside the 0x00 to 0x19 range used by the other beep codes.
     */
    public static final byte BEEP_NO = (byte) 0xFF;
    /**
     * Codes come in runs of five consecutive values: short high 0x00-0x04, short low 0x05-0x09,
     * long high 0x0A-0x0E, long low 0x0F-0x13. The n-th entry of a run is its first code plus n
     * minus 1, e.g. BEEP_LONG_HIGH_3 = 0x0A + 2 = 0x0C.
     */
    public static final byte BEEP_SHORT_HIGH_1 = 0x00;
    public static final byte BEEP_SHORT_HIGH_2 = 0x01;
    public static final byte BEEP_SHORT_HIGH_3 = 0x02;
    public static final byte BEEP_SHORT_HIGH_4 = 0x03;
    public static final byte BEEP_SHORT_HIGH_5 = 0x04;

    public static final byte BEEP_SHORT_LOW_1 = 0x05;
    public static final byte BEEP_SHORT_LOW_2 = 0x06;
    public static final byte BEEP_SHORT_LOW_3 = 0x07;
    public static final byte BEEP_SHORT_LOW_4 = 0x08;
    public static final byte BEEP_SHORT_LOW_5 = 0x09;

    public static final byte BEEP_LONG_HIGH_1 = 0x0A;
    public static final byte BEEP_LONG_HIGH_2 = 0x0B;
    public static final byte BEEP_LONG_HIGH_3 = 0x0C;
    public static final byte BEEP_LONG_HIGH_4 = 0x0D;
    public static final byte BEEP_LONG_HIGH_5 = 0x0E;

    public static final byte BEEP_LONG_LOW_1 = 0x0F;
    public static final byte BEEP_LONG_LOW_2 = 0x10;
    public static final byte BEEP_LONG_LOW_3 = 0x11;
    public static final byte BEEP_LONG_LOW_4 = 0x12;
    public static final byte BEEP_LONG_LOW_5 = 0x13;

    /**
     * After the runs of five, each remaining pattern takes a single code, 0x14 through 0x19.
     */
    public static final byte BEEP_FAST_WARBLE_4 = 0x14;
    public static final byte BEEP_SLOW_WARBLE_4 = 0x15;

    public static final byte BEEP_HIGH_LOW = 0x16;
    public static final byte BEEP_LOW_HIGH = 0x17;

    public static final byte BEEP_HIGH_LOW_HIGH = 0x18;
    public static final byte BEEP_LOW_HIGH_LOW = 0x19;

    public static final byte POWER_MODE_CONTINUOUS = 0x00;
    public static final byte POWER_MODE_LOW_POWER = 0x01;

    /**
     * Barcode Symbols
     */
    public static final byte UPC_A = 0x01;
    /**
     * Symbol codes are not in name order: UPC_EAN13 is 0x03 while UPC_EAN8 is 0x04, and UPC_E1 is
     * 0x0C, so look values up by name rather than by sequence.
     */
    public static final byte UPC_E = 0x02;
    public static final byte UPC_E1 = 0x0C;
    public static final byte UPC_EAN8 = 0x04;
    public static final byte UPC_EAN13 = 0x03;
    public static final byte UPC_BOOKLAND = 0x53;
    public static final byte UPC_SUPPLEMENTAL = 0x10;
    public static final byte UPC_SUPPL_REDUNDANCY = 0x50;
    public static final byte UPC_UPCA_CD = 0x28;
    public static final byte UPC_UPCE_CD = 0x29;
    public static final byte UPC_UPCE1_CD = 0x2A;
    public static final byte UPC_UPCA_PREAMBLE = 0x22;
    public static final byte UPC_UPCE_PREAMBLE = 0x23;
    public static final byte UPC_UPCE1_PREAMBLE = 0x24;
    public static final byte UPC_UPCE_TO_A = 0x25;
    public static final byte UPC_UPCE1_TO_A = 0x26;
    public static final byte UPC_EAN8_ZERO_EXTEND = 0x27;
    /**
     * 0xE0 exceeds 0x7F and so is cast, stored as -32.
     */
    public static final byte UPC_EAN8_TO_EAN13 = (byte) 0xE0;
    public static final byte UPC_SECURITY_LEVEL = 0x4D;
    public static final byte UPC_COUPON_CODE = 0x55;

    public static final byte USS_128 = 0x08;
    public static final byte UCC_EAN_128 = 0x0E;
    public static final byte ISBT_128 = 0x54;

    /**
     * CODE39 is 0, the same value as WAKEUP and SOURCE_DECODER.
     */
    public static final byte CODE39 = 0;
    public static final byte CODE39_TRIOPTIC = 0x0D;
    public static final byte CODE39_TO_CODE32 = 0x56;
    public static final byte CODE32_PREFIX = (byte) 0xE7;
    public static final byte CODE39_LEN1 = 0x12;
    public static final byte CODE39_LEN2 = 0x13;
    public static final byte CODE39_CDV = 0x30;
    public static final byte CODE39_XMIT_CD = 0x2B;
    public static final byte CODE39_FULL_ASCII = 0x11;
    /**
     * These four are distinct single bits (0x01, 0x02, 0x04, 0x08), so ORing them never overlaps;
     * 0x01 | 0x08 gives 0x09, which also equals CODE93, so context decides the meaning.
     */
    public static final byte CONVERT39_TO_CODE32 = 0x01;
    public static final byte C32_PREFIX = 0x02;
    public static final byte C39_XMIT_CD = 0x04;
    public static final byte C39_FULL_ASCII = 0x08;

    public static final byte CODE93 = 0x09;
    public static final byte CODE93_LEN1 = 0x1A;
    public static final byte CODE93_LEN2 = 0x1B;

    public static final byte I2OF5 = 0x06;
    public static final byte I2OF5_LEN1 = 0x16;
    public static final byte I20F5_LEN2 = 0x17;
    public static final byte I20F5_CDV = 0x31;
    public static final byte I20F5_XMIT_CD = 0x2C;
    public static final byte I20F5_TO_EAN13 = 0x52;

    public static final byte DISCRETE_20F5 = 0x05;
    public static final byte DISCRETE_2OF5_LEN1 = 0x14;
    public static final byte DISCRETE_2OF5_LEN2 = 0x15;
    /**
     * CONVERT2OF5_TO_EAN13 and XMIT_2OF5_CD are bits 0x01 and 0x02 and combine the same way.
     */
    public static final byte CONVERT2OF5_TO_EAN13 = 0x01;
    public static final byte XMIT_2OF5_CD = 0x02;

    public static final byte CODABAR = 0x07;
    public static final byte CODABAR_LEN1 = 0x18;
    public static final byte CODABAR_LEN2 = 0x19;
    public static final byte CODABAR_CLSI = 0x36;
    public static final byte CODABAR_NOTIS = 0x37;
    /**
     * NOTIS_EDIT and CLSI_EDIT are bits 0x01 and 0x02, unrelated numerically to CODABAR_CLSI
     * (0x36) and CODABAR_NOTIS (0x37).
     */
    public static final byte NOTIS_EDIT = 0x01;
    public static final byte CLSI_EDIT = 0x02;

    public static final byte MSI_PLESSEY = 0x0B;
    public static final byte MSI_PLESSEY_LEN1 = 0x1E;
    public static final byte MSI_PLESSEY_LEN2 = 0x1F;
    public static final byte MSI_PLESSEY_CDS = 0x32;
    public static final byte MSI_PLESSEY_XMIT_CD = 0x2E;
    public static final byte MSI_PLESSEY_CD_ALGOR = 0x33;
    /**
     * PLESSEY_MOD10_11 and PLESSEY_MOD10_10 are a 0 or 1 choice, while PLESSEY_CD_XMIT and
     * PLESSEY_CD_ALGOR_BIT are separate bits 0x01 and 0x02; PLESSEY_MOD10_10 and PLESSEY_CD_XMIT
     * share the value 0x01.
     */
    public static final byte PLESSEY_MOD10_11 = 0x00;
    public static final byte PLESSEY_MOD10_10 = 0x01;
    public static final byte PLESSEY_CD_XMIT = 0x01;
    public static final byte PLESSEY_CD_ALGOR_BIT = 0x02;

    public static final byte PARAM_TRANSMIT_CODE_ID = 0x2D;
    public static final byte PARAM_SCAN_PREFIX = 0x69;
    public static final byte PARAM_SCAN_SUFFIX1 = 0x68;
    public static final byte PARAM_SCAN_SUFFIX2 = 0x6A;
    /**
     * 0xEB is the same byte as the SLEEP opcode, so the two are told apart only by where they
     * appear.
     */
    public static final byte PARAM_DATA_TRANS_FORMAT = (byte) 0xEB;

}
