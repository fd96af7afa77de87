package com.dorretix.bcscanner;

/**
 * Wraps one frame: length, opcode, source and status bytes, then data from index 4, then the
 * checksum. The array passed in or returned is the one held here, not a copy.
 */
public class SSIPacket
{
    private static final int LENGTH_INDEX = 0;
    private static final int OPCODE_INDEX = 1;
    private static final int MESSAGE_SOURCE_INDEX = 2;
    private static final int STATUS_INDEX = 3;
    private static final int CAUSE_INDEX = 4;

    private byte write_status = 0;
    private byte[] packet = null;

    /**
     * Create a packet with the data opcode values and status
     * @param opcode
     * @param data
     * @param write_status
     */
    public SSIPacket(byte opcode, byte[] data, byte write_status)
    {
        // write_status must be set first, because createByteArray copies it into the status byte.
        this.write_status = write_status;
        createByteArray(opcode, data);
    }

    /**
     * Create a packet with the byte array 'packet'
     * @param packet
     */
    public SSIPacket(byte[] packet)
    {
        this.packet = packet;
    }

    /**
     * Get the byte array of the packet
     * @return
     */
    public byte[] getByteArray()
    {
        return packet;
    }

    /**
     * Get the packet length byte packet[0]
     * @return
     */
    public byte getLength()
    {
        return packet[LENGTH_INDEX];
    }

    /**
     * Get the packet cause byte packet[4]
     * @return
     */
    public byte getCause()
    {
        return packet[CAUSE_INDEX];
    }

    /**
     * Get the packet opcode byte packet[1]
     * @return
     */
    public byte getOpcode()
    {
        return packet[OPCODE_INDEX];
    }

    /**
     * Get the packet source byte packet[2]
     * @return
     */
    public byte getMessageSource()
    {
        return packet[MESSAGE_SOURCE_INDEX];
    }

    /**
     * Get the packet status byte packet[3]
     * @return
     */
    public byte getStatus()
    {
        return packet[STATUS_INDEX];
    }

    /**
     * Gets the barcode symbology and type from the decoded barcode
     * @return
     */
    public byte getBarCodeType()
    {
        // Returns 0 when the packet carries no data.
        byte barCodeType = 0;
        byte[] data = getData();
        if (data != null)
        {
            barCodeType = data[0];
        }

        return barCodeType;
    }

    /**
     * Gets the text within the decoded barcode
     * @return
     */
    public String getText()
    {
        byte[] data = getData();
        String barCode = null;

        if (data == null)
        {
            return barCode;
        }

        // The first data byte is the barcode type and the rest is the text, decoded with the
        // platform default charset. Data of only one byte gives null.
        byte[] text = new byte[data.length - 1];
        if (text.length > 0)
        {
            int startIndex = 1;

            System.arraycopy(data, startIndex, text, 0, text.length);
            barCode = new String(text);
        }

        return barCode;
    }

    /**
     * Get the two byte checksum at the end of the packet
     * @return
     */
    public short getChecksum()
    {
        int checkSumHighByteIndex = packet.length - Protocol.CHECKSUM_LENGTH;
        int checkSumLowByteIndex = checkSumHighByteIndex + 1;
        int checkSum = 0;

        // Masking the low byte stops its sign extension from overwriting the high byte when the
        // two are OR-ed.
        checkSum = packet[checkSumHighByteIndex] << 8 & Protocol.CHECKSUM_HIGH_BYTE
                | packet[checkSumLowByteIndex] & Protocol.BYTE_MASK;
        return (short) checkSum;
    }

    /**
     * Checks to see if the packet opcode byte = Protocol.DECODE_DATA
     * @return
     */
    public boolean isDecodeData()
    {
        boolean isTrue = false;

        if (getOpcode() == Protocol.DECODE_DATA)
        {
            isTrue = true;
        }

        return isTrue;
    }

    /**
     * Creates the packet byte array
     * @param opcode
     * @param data
     */
    private void createByteArray(byte opcode, byte[] data)
    {
        // Four header bytes plus two trailing checksum bytes. With 3 data bytes the array is 9
        // long, data sits at 4..6 and the checksum at 7..8, and the length byte leaves the
        // checksum out.
        int length = STATUS_INDEX + 3;
        if (data != null)
        {
            length += data.length;
        }

        packet = new byte[length];
        packet[LENGTH_INDEX] = (byte) (length - Protocol.CHECKSUM_LENGTH);
        packet[OPCODE_INDEX] = opcode;
        packet[MESSAGE_SOURCE_INDEX] = Protocol.SOURCE_HOST;
        packet[STATUS_INDEX] = write_status;

        if (data != null)
        {
            System.arraycopy(data, 0, packet, CAUSE_INDEX, data.length);
        }

        // The checksum slots are still zero here, so summing the whole array equals summing
        // everything before them.
        int check_sum = calculateChecksum(packet);

        int checkSumHighByte = length - Protocol.CHECKSUM_LENGTH;
        int checkSumLowByte = length - Protocol.CHECKSUM_LENGTH + 1;
        packet[checkSumHighByte] =
                (byte) ((check_sum & Protocol.CHECKSUM_HIGH_BYTE) >> 8);
        packet[checkSumLowByte] =
                (byte) (check_sum & Protocol.CHECKSUM_LOW_BYTE);
    }

    /**
     * Calculate the checksum for the entire byte array
     * @param byteArray
     * @return
     */
    public int calculateChecksum(byte[] byteArray)
    {
        return calculateChecksum(byteArray, 0, byteArray.length);
    }

    /**
     * Calculates the checksum for the byte array from / to
     * @param byteArray
     * @param from
     * @param to
     * @return
     */
    public int calculateChecksum(byte[] byteArray, int from, int to)
    {
        // to is exclusive. Returns the two's complement of the unsigned byte sum, so the bytes
        // plus the checksum total zero in the low 16 bits. For example, a sum of 0x18 gives 0xFFE8
        // as a short.
        int accum = 0;
        for (int x = from; x < to; x++)
        {
            int data = byteArray[x] & Protocol.BYTE_MASK;
            accum += data;
        }
        accum = ~accum + 1;
        return accum;
    }

    /**
     * Calculates the checksum for the entire packet and updates last two bytes
     */
    public void updateChecksum()
    {
        int length = packet.length;
        int check_sum = calculateChecksum(packet, 0, length - Protocol.CHECKSUM_LENGTH);
        int checkSumHighByte = length - Protocol.CHECKSUM_LENGTH;
        int checkSumLowByte = length - Protocol.CHECKSUM_LENGTH + 1;

        packet[checkSumHighByte] = (byte) ((check_sum & Protocol.CHECKSUM_HIGH_BYTE) >> 8);
        packet[checkSumLowByte] = (byte) (check_sum & Protocol.CHECKSUM_LOW_BYTE);
    }

    /**
     * Returns the data portion of the packet if it exists, else returns null
     * @return
     */
    public byte[] getData()
    {
        byte[] data = null;

        // The length byte, read unsigned, sets the data range, not the array size. A length of 4
        // or less means no data and gives null.
        int dataLength = (getLength() & Protocol.BYTE_MASK) - CAUSE_INDEX;
        if (dataLength > 0)
        {
            data = new byte[dataLength];

            System.arraycopy(packet, CAUSE_INDEX, data, 0, dataLength);
        }

        return data;
    }

    /**
     * Set the status flag for this packet to retransmit
     * @param turnOn
     */
    public void setRetransmitBit(boolean turnOn)
    {
        byte status = getStatus();
        if (turnOn)
        {
            packet[STATUS_INDEX] = (byte) (status | Protocol.TRANSMIT_MASK);
        } else
        {
            packet[STATUS_INDEX] = (byte) (status & ~Protocol.TRANSMIT_MASK);
        }
        // Changing the status byte makes the stored checksum stale, so it is rewritten.
        updateChecksum();
    }

    /**
     * Set the status flag for this packet to be permanent change
     * @param turnOn
     */
    public void setPermanentChangeBit(boolean turnOn)
    {
        byte status = getStatus();
        if (turnOn)
        {
            packet[STATUS_INDEX] = (byte) (status | Protocol.CHANGE_MASK);
        } else
        {
            packet[STATUS_INDEX] = (byte) (status & ~Protocol.CHANGE_MASK);
        }
        updateChecksum();
    }

    /**
     * Returns true if the checksum value in the packet is valid
     * @return
     */
    public boolean verifyChecksum()
    {
        boolean isTrue = false;

        int size = packet.length - Protocol.CHECKSUM_LENGTH;
        // Both sides are cut to 16 bits, because calculateChecksum returns an int.
        short checksum = (short) calculateChecksum(packet, 0, size);
        if (getChecksum() == checksum)
        {
            isTrue = true;
        }

        return isTrue;
    }

    public boolean isRetransmit()
    {
        return isStatusBitOn((byte) Protocol.TRANSMIT_MASK);
    }

    public boolean isPermanentChange()
    {
        return isStatusBitOn((byte) Protocol.CHANGE_MASK);
    }

    public boolean isChecksumFailure()
    {
        boolean isTrue = false;

        // A NAK carries its reason code in the first data byte.
        if (getOpcode() == Protocol.CMD_NAK)
        {
            byte[] data = getData();
            if (data != null && data[0] == Protocol.CHECKSUM_FAILURE)
            {
                isTrue = true;
            }
        }

        return isTrue;
    }

    public boolean isBadContext()
    {
        boolean isTrue = false;

        if (getOpcode() == Protocol.CMD_NAK)
        {
            byte[] data = getData();
            if (data != null && data[0] == Protocol.BAD_CONTEXT)
            {
                isTrue = true;
            }
        }

        return isTrue;
    }

    public boolean isHostDenied()
    {
        boolean isTrue = false;

        if (getOpcode() == Protocol.CMD_NAK)
        {
            byte[] data = getData();
            if (data != null && data[0] == Protocol.HOST_DENIED)
            {
                isTrue = true;
            }
        }

        return isTrue;
    }

    /**
     * True only when every bit of flag is set.
     */
    private boolean isStatusBitOn(byte flag)
    {
        boolean isTrue = false;

        byte status = getStatus();
        if ((status & flag) == flag)
        {
            isTrue = true;
        }

        return isTrue;
    }
}
