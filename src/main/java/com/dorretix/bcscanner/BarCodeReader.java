package com.dorretix.bcscanner;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

/**
 * Class <code>BarCodeReader</code> provides support for accessing a
 * barcode scanner attached to the serial port of a mobile device.
 *
 */
public class BarCodeReader {
    private String sdkversion = "BC300 02.01.10";

    /**
     * The connection is created in the constructor but opened only by enable(), and it is closed
     * again when enable() fails or disable() succeeds.
     */
    private BarCodeConnection connection = null;

    /*
     * A thread for reading responses from the device asynchronously.
     */
    private ReaderThread reader = null;


    private SleepThread sleepThread = null;

    /**
     * Default time, in milliseconds, to wait for a response.
     */
    private static final int REPLY_TIMEOUT = 2000;

    /**
     * Amount of time to wait for a decode to occur, in milliseconds.
     */
    private int decodeTimeout = REPLY_TIMEOUT;

    /**
     * Indicates connection is open and thread port is configured.
     */
    private boolean enabled = false;

    /**
     * Indicates SSI port of scanner is configured.
     */
    private boolean configured = false;

    /**
     * Contains the code type if the reader has been enabled.
     */
    private byte codeType = 0;

    /**
     * Code ID type; not currently updated.
     */
    private byte codeIDType = 0;

    /**
     * An <code>Alert</code>; not currently used.
     */
    private Alert alert = null;

    /**
     * Holds the byte used in writing a parameter to the barcode reader.
     * Default is 0 for not setting the ACK/NAK.
     */
    private byte packetwritestatus = 0;


    /**
     * Construction which relies on the default settings for the serial
     * port connection.
     */
    public BarCodeReader() {
        /*
         * Get a connection to the scanner device but do not open it.
         */
        connection = new BarCodeConnection();
    }

    /**
     * Construction which relies on the default settings for the serial
     * port connection.
     *
     * @param display a reference to the <code>Display</code> used
     */
    public BarCodeReader(Display display) {
        connection = new BarCodeConnection(display);
    }

    /**
     * Enable the scanner. This is required before the scanner can be used to
     * scan. This must be called before calling <code>startDecode</code>.
     *
     * @return true if scanner could be enabled, otherwise false
     */
    public boolean enable() {
        boolean isOK = false;

        // Calling enable() on a reader that is already enabled returns false, not true, and sends
        // nothing.
        if (!enabled) {
            try {
                /*
                 * Open this immediately in case it needs to be
                 * written to.
                 */
                connection.open();
                isOK = configure(); //if configure completes successfully return true
            } catch (IOException ioe) {
            }

            // On any failure, including an IOException from open, the reader ends up with enabled
            // false, no running reader thread and a closed connection.
            if (!isOK) { //if it's not ok, stop the reader thread & close connection
                enabled = false;

                // The reader thread is created only by the exchange methods. It stays null when
                // open() threw before configure() could send anything.
                if (reader != null) { // null if the port could not be opened
                    reader.stopThread();
                }

                try {
                    connection.close();
                } catch (IOException ioe) {
                }
            } else {
                enabled = true;
            }

            return isOK;
        }

        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Configures the SSI port of the scanner. In some cases, the SSI port of the
     * scanner needs to be configured when the scanner is reset to factory defaults.
     *
     * @return true if configuration was successful, otherwise false
     */
    private boolean configure() {
        // The result is cached. Once the SSI packet has been acknowledged, later calls send
        // nothing until configured is cleared, as disable() and resetScanner() do.
        if (!configured) {
            /*
             * Send a parameter packet configuring the SSI port.
             */

            byte[] data = new byte[19];
            SSIPacket packet = null;

            data[0] = (byte) 0x11;
            data[1] = Protocol.PARAM_SEND;
            data[2] = Protocol.SOURCE_HOST;
            // The current write status is placed in the header, so setWriteStatus must be called
            // before enable() for it to apply to this packet.
            data[3] = packetwritestatus;
            data[4] = Protocol.BEEP_NO;
            data[5] = Protocol.PARAM_BAUD_RATE;
            data[6] = Protocol.BAUD_RATE_9600;
            data[7] = Protocol.PARAM_SOFTWARE_HANDSHAKE;
            data[8] = (byte) 0x01;
            data[9] = Protocol.PARAM_TRIGGER_MODE;
            data[10] = (byte) 0x08;
            data[11] = Protocol.PARAM_NO_READ_MESSAGE;
            data[12] = (byte) 0x01;
            data[13] = Protocol.PARAM_PARAMETER_SCAN;
            data[14] = (byte) 0x00;
            data[15] = Protocol.PARAM_DECODE_DATA_PACKET;
            data[16] = (byte) 0x01;

            packet = new SSIPacket(data);
            // The checksum is computed only after every byte is in place. Changing a field after
            // this line would send a packet the scanner rejects.
            packet.updateChecksum();

            packet = writeAndACK(packet, REPLY_TIMEOUT);

            if (packet == null) {
                return false;
            }

            // configured is set only after the scanner acknowledged the packet. A failed attempt
            // leaves it false, so the next enable() tries again.
            configured = true;
        }

        return configured;
    }

    /**
     * Disable the scanner. This ceases the scanner from being used unless its
     * <code>enable</code> method is called again.
     *
     * @return true if the scanner was enabled and some how is successfully disabled
     */
    public boolean disable() {
        if (enabled) {
            // This line relies on reader being non-null: enabled becomes true only after
            // configure() has run writeAndACK, which assigns it.
            reader.stopThread();

            // The scanner must acknowledge a two-beep packet for the disable to go ahead. Without
            // that ACK the reader stays enabled and false is returned.
            if (beep((byte) 2)) { //inorder to succeed packet != null
                int busyCount = 0;

                // The wait is counted in loop turns, not in time: it ends when the thread beep()
                // started has finished or after 10000 turns. By this point that thread has already
                // been told to stop.
                while (reader.isAlive() && busyCount < 10000)
                    ++busyCount;

                // If flush or close throws, false is returned and enabled stays true, so the
                // caller may try disable() again.
                try {
                    connection.flush();
                    connection.close();
                } catch (IOException ioe) {
                    return false;
                }

                enabled = false;
                // Clearing configured makes the next enable() resend the SSI port setup.
                configured = false;

                return true;
            } else { //else packet == null
                return false;
            }
        }

        return false;
    }

    /**
     * Beep the scanner a specified number of times.
     *
     * @param beepCount a value from 0 to 15. A zero will turn the beep off. A one value
     *                  will cause the scanner to beep once. A three value will cause the
     *                  scanner to beep three times.
     * @return true if the beep was successful, otherwise false
     */
    public boolean beep(byte beepCount) {
        byte[] data = new byte[1];
        data[0] = beepCount;
        SSIPacket packet = null;
        packet = new SSIPacket(Protocol.BEEP, data, packetwritestatus);

        packet = writeAndACK(packet, REPLY_TIMEOUT);

        if (packet == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Start a decode. The decode can be aborted by calling disable().
     *
     * @return the barcode as a String if the barcode was decoded,
     * otherwise null
     * @see #disable()
     */
    public String startDecode() {
        SSIPacket packet = null;
        // There is no check of enabled here. Sending without an open connection makes the write
        // fail, and null is returned.
        packet = new SSIPacket(Protocol.START_DECODE, null, packetwritestatus);

        packet = writeAndACK(packet, REPLY_TIMEOUT);

        // The request first has to be acknowledged within the normal reply timeout. Only then does
        // the wait for the decoded data start, using the decode wait set by setLaserOnTime.
        if (packet != null) {
            /*
             * The timeout is based on the value passed to setLaserOnTime, to
             * allow enough time for the decode to occur.
             */
            packet = readAndACK(decodeTimeout);
            if (packet != null) {
                // codeType changes only when a decode succeeds. A failed or timed-out decode keeps
                // the previous type.
                codeType = packet.getBarCodeType();

                return packet.getText();
            }
        }

        return null;
    }

    /**
     * Set the time the laser beam stays on. If the <code>BarCodeReader</code>
     * is enabled, the timeout will be changed.
     *
     * @param seconds  time, in seconds, the laser stays on between 0 and 9 seconds.
     * @param fraction fraction of a second, between 0 and 9, added to the seconds value
     */
    public void setLaserOnTime(int seconds,
                               int fraction) {
        if (seconds < 0 || seconds > 9)
            throw new IllegalArgumentException("Seconds must be between 0 and 9");

        if (fraction < 0 || fraction > 9)
            throw new IllegalArgumentException("Fraction value must be between 0 and 9");

        // With zero whole seconds the fraction must be at least 5, which makes the shortest
        // allowed time 0.5 seconds.
        if (seconds == 0 && fraction < 5)
            throw new IllegalArgumentException("Valid range is 0.5 to 9.9");

        // The value sent is the two digits joined as a decimal number, which is the time in tenths
        // of a second. For example, 2 and 5 become "25" and then 25. The checks above keep it
        // between 5 and 99, so it always fits in a byte.
        if (setParameter(Protocol.PARAM_LASER_ON_TIME, (byte)
                Integer.parseInt(Integer.toString(seconds) + Integer.toString(fraction)), Protocol.BEEP_NO)) {
            // The decode wait is the laser-on time plus one extra second, in milliseconds. For
            // example, seconds 2 and fraction 5 give 2000 + 500 + 1000 = 3500 ms. It changes only
            // if the scanner acknowledged the new value, so a failed write keeps the old wait.
            decodeTimeout = seconds * 1000 + fraction * 100 + 1000;
        }
    }

    /**
     * Set the value associated with one of the scanner's parameters.
     *
     * @param number            parameter number
     * @param value             value to which the parameter is to be set
     * @param beepCode          beep code placed before the parameter number
     * @return true if the parameter was set, otherwise false
     */
    public boolean setParameter(byte number,
                                byte value, byte beepCode) {
        byte[] data = null;
        SSIPacket packet = null;

        // The payload order is beep code, then parameter number, then value. Any reply that
        // writeAndACK accepts, an ACK or a longer reply, counts as success. This method does not
        // check enabled.
        data = new byte[3];
        data[0] = beepCode;
        data[1] = number;
        data[2] = value;
        packet = new SSIPacket(Protocol.PARAM_SEND, data, this.packetwritestatus);

        packet = writeAndACK(packet, REPLY_TIMEOUT);
        if (packet != null) {
            return true;
        }
        return false;

    }

    /**
     * Write a packet to the scanner and wait for a response. The packet is assumed
     * to have been properly initialized in every case besides the retransmit bit.
     * The retransmit bit is set to 1 after the first try.
     *
     * @param packet  a <code>SSIPacket</code> containing the information to be sent to the scanner
     * @param timeout time, in milliseconds, to wait for a response to the request
     * @return a <code>SSIPacket</code> containing a response packet on success,
     * otherwise null
     */

    private SSIPacket writeAndACK(SSIPacket packet, int timeout) {
        // Each try writes the packet once, so the scanner gets the request at most three times. A
        // try is used up by a NAK, by an invalid reply, or by a reply that is neither an ACK nor a
        // NAK.
        int numTries = 3;
        SSIPacket responseFromWrite = null;

        /*
         * Start a thread which will be used to read packets and queue them for processing.
         * <code>ReaderThread</code> also handles response timeouts.
         */
        reader = new ReaderThread(connection);
        // A new reader thread is started for every exchange and replaces the field, so disable()
        // and later calls see only the most recent one. Every return path below stops it before
        // leaving.
        reader.start();

        /*
         * While we have tries left, write the packet and check for a response packet.
         */
        synchronized (reader) {
            // The whole exchange runs while holding the monitor of this reader.
            do {
                try {
                    /*
                     * Write the request.
                     */
                    connection.wakeup();
                    connection.write(packet);
                } catch (IOException ioe) {
                    /*
                     * Stop the thread and return now.
                     */
                    reader.stopThread();
                    return (null);
                }

                /*
                 * Try to get a SSI packet (response) from the SSI reader blocking queue.
                 */
                responseFromWrite = reader.getPacket(timeout);
                // After the first write the retransmit bit is set, so every retry goes out marked
                // as a retransmission.
                --numTries;
                packet.setRetransmitBit(true);

                // A timeout is not retried: when no reply arrives within the timeout, the call
                // ends at once with null, whatever tries are left.
                if (responseFromWrite == null) {
                    /*
                     * No response.
                     */
                    reader.stopThread();
                    return null;
                }

                /*
                 * Only responses with a length from 1 to 255 are checked further.
                 */
                int len = responseFromWrite.getLength() & Protocol.BYTE_MASK;
                boolean valid = false;
                if (len > 0) {
                    valid = responseFromWrite.verifyChecksum();
                }

                /*
                 * Only a packet with an accepted length and a valid checksum is processed.
                 */
                if (valid) {
                    /*
                     * Is this a ACK?
                     */
                    byte opcode = responseFromWrite.getOpcode();

                    /*
                     * Indicate this is a ACK, or a longer reply carrying the data asked for
                     * (revision, parameters), which comes instead of an ACK.
                     */
                    if (opcode == Protocol.CMD_ACK || len > 5) {
                        /*
                         * Stop the thread now. There is no response for an ACK or a reply!
                         */
                        reader.stopThread();
                        // This return covers an ACK and also any checked reply longer than five
                        // bytes, whatever its opcode. Callers such as getSoftwareRevision depend
                        // on getting the data reply back here.
                        return responseFromWrite;
                    } else if (opcode == Protocol.CMD_NAK) {
                        /*
                         * Then its a NAK so we have to get the cause of the NAK.
                         */
                        byte cause = responseFromWrite.getCause();

                        /*
                         * We can resend the request unless we get a transmission restart or packet error.
                         */
                        switch (cause) {
                            case Protocol.CHECKSUM_FAILURE:
                                // Inside the do-while, continue jumps to the numTries test, so the
                                // packet is resent with the retransmit bit set while tries remain.
                                // NAK causes not listed in this switch also fall through to
                                // another try.
                                continue;
                            case Protocol.BAD_CONTEXT:
                                /*
                                 * In this case we need to resend the packet all over again. We need to leave
                                 * this loop at this point before we lose the packet to resend.
                                 */
                                reader.stopThread();
                                return null;
                            case Protocol.HOST_DENIED:
                                /*
                                 * In this case, the scanner has a backlog of responses and we cannot
                                 * process any more requests, so leave the loop now.
                                 */
                                reader.stopThread();
                                return null;
                        }
                    } else {
                        // A valid reply that is neither an ACK, a long reply nor a NAK makes the
                        // connection flush and the request go out again on the next try.
                        try {
                            connection.flush();
                        } catch (java.io.IOException ioe) {
                            /*
                             * We cannot flush the buffer so take a dive out of this method.
                             */
                            reader.stopThread();
                            return null;
                        }
                    }
                } else {
                    // A reply with a bad checksum or a zero length is flushed in the same way
                    // before the next try.
                    try {
                        connection.flush();
                    } catch (java.io.IOException ioe) {
                        /*
                         * We cannot flush the buffer so take a dive out of this method.
                         */
                        reader.stopThread();
                        return null;
                    }
                }
            } while (numTries > 0);
        }

        /*
         * Reaches here if the we try 3 times and still no valid data received so need to interrupt
         * and end the thread and return null.
         */
        reader.stopThread();

        return null;
    }

    /**
     * Read a packet and ACK it.
     *
     * @param timeout time, in milliseconds, to wait for a packet
     * @return the received <code>SSIPacket</code> if it was valid and the ACK was sent, otherwise null
     */
    private SSIPacket readAndACK(int timeout) {
        // The loop below reads at most three times. A read that times out uses up a try instead of
        // ending the call, so the wait can reach three times the timeout. With a decode wait of
        // 3500 ms that is up to 10500 ms.
        int numTries = 3;
        SSIPacket responseFromRead = null;

        /*
         * Start a thread which will be used to read packets and queue them for processing.
         * <code>ReaderThread</code> also handles response timeouts.
         */
        reader = new ReaderThread(connection);
        reader.start();

        /*
         * While we have tries left, read the packet.
         */
        synchronized (reader) {
            do {
                /*
                 * Try to get a SSI packet (response) from the SSI reader blocking queue.
                 */
                responseFromRead = reader.getPacket(timeout);
                if (responseFromRead != null) {
                    // The ACK goes out before the packet is returned. If writing the ACK fails,
                    // the loop breaks and the call returns null even though a valid packet was
                    // received.
                    if (responseFromRead.verifyChecksum()) {
                        /*
                         * Write a packet containing an ACK.
                         */
                        SSIPacket ackPacket = new SSIPacket(Protocol.CMD_ACK, null, packetwritestatus);

                        try {
                            connection.write(ackPacket);
                        } catch (IOException ioe) {
                            /*
                             * The ACK could not be sent; give up.
                             */
                            break;
                        }

                        /*
                         * Stop the thread and return the received packet.
                         */
                        reader.stopThread();
                        // The reader thread is stopped on every way out of this method, so no
                        // reader is left running after it returns.
                        return responseFromRead;
                    } else {
                        // A packet with a bad checksum is answered with a NAK whose cause is
                        // CHECKSUM_FAILURE, which uses up a try. The next pass of the loop reads
                        // the scanner's resend.
                        byte[] data = new byte[1];
                        data[0] = Protocol.CHECKSUM_FAILURE;
                        SSIPacket packet = null;

                        /*
                         * Need to construct a NAK saying to retransmit.
                         */
                        packet = new SSIPacket(Protocol.CMD_NAK, data, packetwritestatus);

                        /*
                         * Send the NAK.
                         */
                        try {
                            connection.write(packet);
                        } catch (IOException ioe) {
                            /*
                             * An error occurred.
                             */
                            break;
                        }
                    }
                }
            } while (--numTries > 0);
        }

        /*
         * Reaches here if no valid data was received so need to interrupt
         * and end the thread and return null.
         */
        reader.stopThread();

        return null;
    }

    /**
     * Return the type of the last decoded barcode.
     *
     * @return the barcode type as a byte if the reader has been enabled,
     * otherwise zero
     */
    public byte getCodeType() {
        byte type = 0;

        // Zero is returned whenever the reader is not enabled, even if an earlier decode stored a
        // type.
        if (enabled) {
            type = codeType;
        }

        return type;
    }

    /**
     * Return the software revision of the scanner's software. This information
     * is stored as a <code>String</code>. The information includes a code which
     * specifies the model followed by a revision number. If the revision could
     * not be retrieved from the scanner, null is returned.
     *
     * @return a string containing the software revision information,
     * otherwise null
     */
    public String getSoftwareRevision() {
        SSIPacket packet = null;
        packet = new SSIPacket(Protocol.REQUEST_REVISION, null, packetwritestatus);

        packet = writeAndACK(packet, REPLY_TIMEOUT);

        // This depends on writeAndACK returning the data reply in place of a plain ACK. If no data
        // is attached, null is returned.
        if (packet != null && packet.getData() != null) {
            // The bytes are turned into text with the platform's default character encoding.
            return (new String(packet.getData()));
        }

        return null;
    }

    /**
     * Sets the controlling of the scanner either from MIDlet code and onscreen
     * pushbuttons' or from internal controls.
     *
     * @param integrate true if the MIDlet should controller the scanner's trigger,
     *                  otherwise false
     */
    public void enableHostTriggering(boolean integrate) {
        // The result of setParameter is ignored, so the caller cannot tell whether the trigger
        // mode changed.
        if (integrate) {
            setParameter(Protocol.PARAM_TRIGGER_MODE, (byte) 0x08, (byte) 0x8A);
        } else {
            setParameter(Protocol.PARAM_TRIGGER_MODE, (byte) 0x00, (byte) 0x8A);
        }
    }

    /**
     * Resets the scanner back to its factory defaults. If the reader is not enabled,
     * this method does nothing and returns false.
     *
     * @return true if the scanner was reset and reconfigured, otherwise false
     */
    public boolean resetScanner() {
        boolean reset = false;

        if (enabled) {
            reset = setParameterDefaultValues();

            if (reset) {
                // configured is cleared first because configure() would otherwise return the
                // cached true without sending the SSI port setup again after the defaults were
                // restored.
                configured = false;
                reset = configure();
            }
        }

        return reset;
    }

    /**
     * Sets the boolean if the reader wants to wait for and ACK.
     *
     * @param packetwritestatus parameter setwritestatus
     * @return true if a correct byte is entered, otherwise false
     */
    public boolean setWriteStatus(byte packetwritestatus) {
        boolean pass = false;
        // Only 0 and 1 are accepted. Any other value returns false and leaves the current status
        // unchanged.
        if (packetwritestatus == 0 || packetwritestatus == 1) {
            // A 1 is stored as Protocol.CHANGE_MASK, so the stored byte is either 0 or that mask.
            // Every packet built after this call carries it.
            if (packetwritestatus == 1)
                packetwritestatus = Protocol.CHANGE_MASK;

            this.packetwritestatus = packetwritestatus;
            pass = true;
        }

        return pass;
    }

    /**
     * Initializes all Parameter Settings back to the Factory Default settings.
     *
     * @return true if the reset was successful, otherwise false
     */
    public boolean setParameterDefaultValues() {
        SSIPacket packet = null;
        packet = new SSIPacket(Protocol.PARAM_DEFAULTS, null, packetwritestatus);

        packet = writeAndACK(packet, REPLY_TIMEOUT);

        if (packet != null) {
            return true;
        }

        return false;
    }

    /**
     * Request all the parameter settings from the scanner.
     */
    public boolean getAllParam() {
        SSIPacket packet = null;
        packet = new SSIPacket((byte) 0xC9, null, packetwritestatus);

        packet = writeAndACK(packet, REPLY_TIMEOUT);
        // Only whether a reply came back is reported. The parameter data in that reply is not
        // passed on to the caller.
        if (packet != null) {
            return true;
        }

        return false;
    }

    /**
     * Sets the communication parameters of the reader
     *
     * @param commOptions A set of parameters for serial port configuration.
     * @see BarCodeConnection#setCommParameters
     */
    public void setCommParameters(String commOptions) {
        connection.setCommParameters(commOptions);
    }

    /**
     * Sleeps once for the given number of milliseconds and then ends. An interrupt cuts the sleep
     * short and is printed to standard error.
     */
    static class SleepThread extends Thread {
        private final BarCodeReader owner;
        private long sleepTime = 0;

        public SleepThread(BarCodeReader parent, long sleepTime) {
            this.owner = parent;
            this.sleepTime = sleepTime;
        }

        public void run() {
            try {
                sleep(sleepTime);
            } catch (InterruptedException ie) {
                System.err.println(ie);
            }
        }
    }

    public String getSDKVersion() {
        return sdkversion;
    }

    /**
     * Enables/disables Linear Security Level mode.
     *
     * @param setVal Security level against misdecodes in linear codes, from 1 to 4.
     * @see #setParameter
     */
    public boolean setLinearSecurity(byte setVal) {
        if (!enabled)
            return false;
        boolean retVal = false;

        // Only levels 1 to 4 are sent. Any other value returns false without contacting the
        // scanner.
        if (setVal > 0x00 && setVal < 0x05)
            retVal = setParameter(Protocol.PARAM_LINEAR_SECURITY, setVal, (byte) 0x01);

        return retVal;
    }

    /**
     * Controls whether a Prefix is transmitted before each message.
     *
     * @param setVal The given prefix; this is inserted before each decoded message
     * @see #setParameter
     */
    public boolean setPrefix(byte setVal) {
        if (!enabled)
            return false;
        boolean retVal = false;

        if (setVal <= 0xFF)
            retVal = setParameter(Protocol.PARAM_SCAN_PREFIX, setVal, (byte) 0x01);

        return retVal;
    }

    /**
     * Controls whether a Suffix (stream 1) is transmitted after each message.
     *
     * @param setVal The given suffix1; this is inserted after each decoded message
     * @see #setParameter
     */
    public boolean setSuffix1(byte setVal) {
        if (!enabled)
            return false;
        boolean retVal = false;

        if (setVal <= 0xFF)
            retVal = setParameter(Protocol.PARAM_SCAN_SUFFIX1, setVal, (byte) 0x01);

        return retVal;
    }

    /**
     * Controls whether a Suffix (stream 2) is transmitted after each message.
     *
     * @param setVal The given suffix2; this is inserted after each decoded message
     * @see #setParameter
     */
    public boolean setSuffix2(byte setVal) {
        if (!enabled)
            return false;
        boolean retVal = false;

        if (setVal <= 0xFF)
            retVal = setParameter(Protocol.PARAM_SCAN_SUFFIX2, setVal, (byte) 0x01);

        return retVal;
    }

    /**
     * Controls which data fields and format are sent with barcode data.
     * Accepted values range from 0x00 to 0x07.
     *
     * @param setVal The specific format to use for sending barcode data
     * @see #setParameter
     */
    public boolean setDataTransFormat(byte setVal) {
        if (!enabled)
            return false;
        boolean retVal = false;

        if ((setVal >= (byte) 0x00) && (setVal <= (byte) 0x07))
            retVal = setParameter(Protocol.PARAM_DATA_TRANS_FORMAT, setVal, (byte) 0x01);

        return retVal;
    }

    /**
     * Controls transmission and/or replacement of characters in the Code ID.
     * Accepted values range from 0x00 to 0x02.
     *
     * @param setVal The specific Code ID to use
     * @see #setParameter
     */
    public boolean transmitCodeId(byte setVal) {
        if (!enabled)
            return false;
        boolean retVal = false;

        if ((setVal >= (byte) 0x00) && (setVal <= (byte) 0x02))
            retVal = setParameter(Protocol.PARAM_TRANSMIT_CODE_ID, setVal, (byte) 0x01);

        return retVal;
    }

    /**
     * Contains various UPC-A options.
     *
     * @param enable   Enables scanning of UPCA
     * @param transmit Enables transmission of UPCA Check Digit.
     * @param convert  Conversion option for UPCA barcode data, from 0x00 to 0x02.
     * @see #setParameter
     */
    public boolean upcA(boolean enable, boolean transmit,
                        byte convert) {
        if (!enabled)
            return false;
        boolean retVal = false;

        int enableValue, transmitValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        retVal = setParameter(Protocol.UPC_A, (byte) enableValue,
                (byte) 0x01);

        if (transmit)
            transmitValue = 1;
        else
            transmitValue = 0;

        // Each setting is sent only if the previous one was acknowledged. The first failure stops
        // the rest, and the settings already sent stay in effect on the scanner.
        if (retVal)
            retVal = setParameter(Protocol.UPC_UPCA_CD, (byte) transmitValue,
                    (byte) 0x01);

        // The range check on convert comes after the enable and check-digit settings have already
        // been sent. An out-of-range convert still leaves those two applied, and false is
        // returned.
        if (convert > (byte) 0x02)
            retVal = false;

        if (retVal)
            retVal = setParameter(Protocol.UPC_UPCA_PREAMBLE, convert, (byte) 0x01);

        return retVal;
    }

    /**
     * Contains various UPC-E options.
     *
     * @param enable    Enables scanning of UPCE
     * @param transmit  Enables transmission of UPCE Check Digit
     * @param convert   Conversion option for UPCE data, from 0x00 to 0x02
     * @param addLeadin Enables the UPCE lead-in option
     * @see #setParameter
     */
    public boolean upcE(boolean enable, boolean transmit,
                        byte convert, boolean addLeadin) {
        if (!enabled)
            return false;
        boolean retVal = false;

        int enableValue, transmitValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        retVal = setParameter(Protocol.UPC_E, (byte) enableValue,
                (byte) 0x00);

        if (transmit)
            transmitValue = 1;
        else
            transmitValue = 0;

        if (retVal)
            retVal = setParameter(Protocol.UPC_UPCE_CD, (byte) transmitValue,
                    (byte) 0x00);

        // As in upcA, the range check on convert comes after two settings have already been sent
        // to the scanner.
        if (convert > (byte) 0x02)
            retVal = false;

        if (retVal)
            retVal = setParameter(Protocol.UPC_UPCE_PREAMBLE, convert, (byte) 0x00);

        int leadinValue;

        if (addLeadin)
            leadinValue = 1;
        else
            leadinValue = 0;

        if (retVal)
            retVal = setParameter(Protocol.UPC_UPCE_TO_A, (byte) leadinValue,
                    (byte) 0x00);

        return retVal;
    }

    /**
     * Enables/disables scanning of UPCE1
     *
     * @param enable         Enable scanning of UPCE1
     * @param transmitCDigit The check character will be included or suppressed in data transmission.
     * @param convertA       Conversion option for UPCE1 data, from 0x00 to 0x02
     * @param addLeadin      Enables the UPCE1 lead-in option
     * @see #setParameter
     */
    public boolean upcE1(boolean enable, boolean transmitCDigit,
                         byte convertA, boolean addLeadin) {
        if (!enabled)
            return false;
        boolean retVal = false;

        int enableValue, transmitValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        retVal = setParameter(Protocol.UPC_E1,
                (byte) enableValue, (byte) 0x00);

        if (transmitCDigit)
            transmitValue = 1;
        else
            transmitValue = 0;

        if (retVal)
            retVal = setParameter(Protocol.UPC_UPCE1_CD,
                    (byte) transmitValue, (byte) 0x00);

        // As in upcA, the range check on convertA comes after two settings have already been sent
        // to the scanner.
        if (convertA > (byte) 0x02)
            retVal = false;

        if (retVal)
            retVal = setParameter(Protocol.UPC_UPCE1_PREAMBLE, convertA, (byte) 0x00);

        int leadinValue;

        if (addLeadin)
            leadinValue = 1;
        else
            leadinValue = 0;

        if (retVal)
            retVal = setParameter(Protocol.UPC_UPCE1_TO_A, (byte) leadinValue,
                    (byte) 0x00);

        return retVal;
    }

    /**
     * Enables/disables scanning of EAN8
     *
     * @param enable              Enable scanning of EAN8
     * @param enableTwoDigitAddOn Enables two digit add-on to EAN8 data
     * @see #setParameter
     */
    public boolean ean8(boolean enable,
                        boolean enableTwoDigitAddOn) {
        if (!enabled)
            return false;
        boolean retVal = false;
        int enableValue, twoValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        retVal = setParameter(Protocol.UPC_EAN8, (byte) enableValue,
                (byte) 0x00);

        if (enableTwoDigitAddOn)
            twoValue = 1;
        else
            twoValue = 0;

        if (retVal)
            retVal = setParameter(Protocol.UPC_EAN8_ZERO_EXTEND, (byte) twoValue,
                    (byte) 0x00);

        return retVal;
    }

    /**
     * Enables/disables scanning of EAN13
     *
     * @param enable Enable scanning of EAN13
     * @see #setParameter
     */
    public boolean ean13(boolean enable) {
        if (!enabled)
            return false;
        int enableValue;
        boolean retVal;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        retVal = setParameter(Protocol.UPC_EAN13, (byte) enableValue,
                (byte) 0x00);

        return retVal;
    }

    /**
     * @param enable Enable scanning of ISBN Translate
     * @see #setParameter
     */
    public boolean booklandEAN(boolean enable) {
        if (!enabled)
            return false;
        int enableValue;
        boolean retVal;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        retVal = setParameter(Protocol.UPC_BOOKLAND, (byte) enableValue,
                (byte) 0x00);

        return retVal;
    }

    /**
     * Controls the number of supplemental (EAN2 and EAN5) digits that are required.
     * Values above 0x02 are rejected.
     *
     * @param setVal Supplemental required preference
     * @see #setParameter
     */
    public boolean upcEANSupplemental(byte setVal) {
        if (!enabled)
            return false;
        boolean retVal = false;

        if (setVal <= (byte) 0x02)
            retVal = setParameter(Protocol.UPC_SUPPLEMENTAL, setVal, (byte) 0x00);

        return retVal;
    }

    /**
     * Controls the number of times a UPC/EAN/JAN code must be read before decode recognition.
     * The values range from 2 to 0x14.
     *
     * @param setVal A byte containing the number of times a code must be read before decode recognition
     * @see #setParameter
     */
    public boolean upcEANSupplRedundancy(byte setVal) {
        if (!enabled)
            return false;
        boolean retVal = false;

        // The accepted range is 2 to 20 inclusive. Values outside it return false without sending
        // anything.
        if ((setVal >= (byte) 0x02) && (setVal <= (byte) 0x14))
            retVal = setParameter(Protocol.UPC_SUPPL_REDUNDANCY, setVal, (byte) 0x00);

        return retVal;
    }

    /**
     * The scan framework will not report the decoded barcode data unless specified read levels are satisfied, either 0, 1, 2, 3.
     *
     * @param setVal Security level setting
     * @see #setParameter
     */
    public boolean upcEANSecurity(byte setVal) {
        if (!enabled)
            return false;
        boolean retVal;

        if (setVal > 0x03)
            retVal = false;
        else
            retVal = setParameter(Protocol.UPC_SECURITY_LEVEL, setVal, (byte) 0x00);

        return retVal;
    }

    /**
     * Controls whether UPC coupon codes are concatenated as one symbol.
     *
     * @param setVal Coupon code preference setting
     * @see #setParameter
     */
    public boolean upcEANCouponCode(boolean setVal) {
        if (!enabled)
            return false;
        int setValInt;

        if (setVal)
            setValInt = 1;
        else
            setValInt = 0;

        return setParameter(Protocol.UPC_COUPON_CODE, (byte) setValInt,
                (byte) 0x00);
    }

    /**
     * Enable scanning of Code 128.
     *
     * @param enable Enable Code 128
     * @see #setParameter
     */
    public boolean code128(boolean enable) {
        if (!enabled)
            return false;
        int enableValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        return setParameter(Protocol.USS_128, (byte) enableValue,
                (byte) 0x00);
    }

    /**
     * Enable/disable scanning GS1-128 (formerly known as EAN-128).
     *
     * @param enable Enable EAN128
     * @see #setParameter
     */
    public boolean ean128(boolean enable) {
        if (!enabled)
            return false;
        int enableValue;
        boolean retVal;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        retVal = setParameter(Protocol.UCC_EAN_128, (byte) enableValue,
                (byte) 0x00);

        return retVal;
    }

    /**
     * Enables/Disables scanning of ISBT 128
     *
     * @param enable Enables ISBT 128
     * @see #setParameter
     */
    public boolean isbt128(boolean enable) {
        if (!enabled)
            return false;
        int enableValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        return setParameter(Protocol.ISBT_128, (byte) enableValue,
                (byte) 0x00);
    }

    /**
     * Encompasses all Code 39 related parameters.
     *
     * @param enable               Enables scanning of Code 39
     * @param transmitCheckDigit   Enables transmission of Code 39 check digit.
     * @param featureStartStopChar Contains other Code39 feature options
     * @param minimumMessageLength The minimum number of characters that can be encoded by the symbol in the range from 0x00 to 0xFF.
     * @param maximumMessageLength The maximum number of characters that can be encoded by the symbol in the range from 0x00 to 0xFF.
     * @see #setParameter
     */
    public boolean code39(boolean enable, boolean transmitCheckDigit,
                          byte featureStartStopChar, byte minimumMessageLength,
                          byte maximumMessageLength) {
        if (!enabled)
            return false;
        // The feature byte is checked before anything is sent, so a bad value leaves the scanner
        // unchanged.
        if (featureStartStopChar > 0x0F)
            return false;
        int enableValue, transmitValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        boolean retVal;

        retVal = setParameter(Protocol.CODE39, (byte) enableValue,
                (byte) 0x00);


        if (transmitCheckDigit)
            transmitValue = 1;
        else
            transmitValue = 0;

        if (retVal)
            retVal = setParameter(Protocol.CODE39_CDV, (byte) transmitValue,
                    (byte) 0x00);

        if (retVal)
            retVal = setParameter(Protocol.CODE39_LEN1, minimumMessageLength,
                    (byte) 0x00);

        if (retVal)
            retVal = setParameter(Protocol.CODE39_LEN2, maximumMessageLength,
                    (byte) 0x00);

        if (retVal) {
            // Each flag bit in the feature byte maps to its own parameter. It is sent as 1 when
            // the whole mask is set and as 0 otherwise, so a clear bit actively turns that option
            // off.
            if ((featureStartStopChar & Protocol.CONVERT39_TO_CODE32) == Protocol.CONVERT39_TO_CODE32)
                retVal = setParameter(Protocol.CODE39_TO_CODE32, (byte) 1,
                        (byte) 0x00);
            else
                retVal = setParameter(Protocol.CODE39_TO_CODE32, (byte) 0,
                        (byte) 0x00);
        }

        if (retVal) {
            if ((featureStartStopChar & Protocol.C32_PREFIX) == Protocol.C32_PREFIX)
                retVal = setParameter(Protocol.CODE32_PREFIX, (byte) 1,
                        (byte) 0x00);
            else
                retVal = setParameter(Protocol.CODE32_PREFIX, (byte) 0,
                        (byte) 0x00);
        }

        if (retVal) {
            if ((featureStartStopChar & Protocol.C39_XMIT_CD) == Protocol.C39_XMIT_CD)
                retVal = setParameter(Protocol.CODE39_XMIT_CD, (byte) 1,
                        (byte) 0x00);
            else
                retVal = setParameter(Protocol.CODE39_XMIT_CD, (byte) 0,
                        (byte) 0x00);
        }

        if (retVal) {
            if ((featureStartStopChar & Protocol.C39_FULL_ASCII) == Protocol.C39_FULL_ASCII)
                retVal = setParameter(Protocol.CODE39_FULL_ASCII, (byte) 1,
                        (byte) 0x00);
            else
                retVal = setParameter(Protocol.CODE39_FULL_ASCII, (byte) 0,
                        (byte) 0x00);
        }

        return retVal;
    }

    /**
     * Enable scanning of Trioptic Code 39.
     *
     * @param enable Enable Trioptic Code 39
     * @see #setParameter
     */
    public boolean code39Trioptic(boolean enable) {
        if (!enabled)
            return false;
        int enableValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        return setParameter(Protocol.CODE39_TRIOPTIC, (byte) enableValue,
                (byte) 0x00);
    }

    /**
     * Enables/disables scanning of Code 93
     *
     * @param enable               Enable Code 93
     * @param minimumMessageLength Loads the minimum number of characters that can be encoded by the symbology in the range from 0x00 to 0xFF.
     * @param maximumMessageLength Loads the maximum number of characters that can be encoded by the symbology in the range from 0x00 to 0xFF.
     * @see #setParameter
     */
    public boolean code93(boolean enable, byte minimumMessageLength,
                          byte maximumMessageLength) {
        if (!enabled)
            return false;
        int enableValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        boolean retVal;

        retVal = setParameter(Protocol.CODE93, (byte) enableValue,
                (byte) 0x00);

        if (retVal)
            retVal = setParameter(Protocol.CODE93_LEN1, minimumMessageLength,
                    (byte) 0x00);

        if (retVal)
            retVal = setParameter(Protocol.CODE93_LEN2, maximumMessageLength,
                    (byte) 0x00);

        return retVal;
    }

    /**
     * Contains various interleaved 2 of 5 options.
     *
     * @param enable               Enable interleaved 2 of 5
     * @param featureLengthOptions Will determine whether or not to check for fixed length codes
     * @param featureCheckChar     Type of check digit used on codes
     * @param minimumMessageLength Sets minimum length allowed for this code
     * @param maximumMessageLength Sets Maximum message length allowed for this code
     * @see #setParameter
     */
    public boolean interleaved2of5(boolean enable,
                                   byte featureLengthOptions, byte featureCheckChar,
                                   byte minimumMessageLength, byte maximumMessageLength) {
        if (!enabled)
            return false;
        // Both option bytes are checked before anything is sent, so out-of-range values leave the
        // scanner unchanged.
        if (featureLengthOptions > 2)
            return false;
        if (featureCheckChar > 3)
            return false;
        int enableValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        boolean retVal;

        // All interleaved 2 of 5 settings use Protocol.BEEP_NO as the beep code, unlike the 0x00
        // used by the other symbology setters.
        retVal = setParameter(Protocol.I2OF5, (byte) enableValue,
                Protocol.BEEP_NO);

        if (retVal)
            retVal = setParameter(Protocol.I20F5_CDV, featureLengthOptions,
                    Protocol.BEEP_NO);

        if (retVal)
            retVal = setParameter(Protocol.I2OF5_LEN1, minimumMessageLength,
                    Protocol.BEEP_NO);

        if (retVal)
            retVal = setParameter(Protocol.I20F5_LEN2, maximumMessageLength,
                    Protocol.BEEP_NO);

        if (retVal) {
            if ((featureCheckChar & Protocol.CONVERT2OF5_TO_EAN13) == Protocol.CONVERT2OF5_TO_EAN13)
                retVal = setParameter(Protocol.I20F5_TO_EAN13, (byte) 1,
                        Protocol.BEEP_NO);
            else
                retVal = setParameter(Protocol.I20F5_TO_EAN13, (byte) 0,
                        Protocol.BEEP_NO);
        }

        if (retVal) {
            if ((featureCheckChar & Protocol.XMIT_2OF5_CD) == Protocol.XMIT_2OF5_CD)
                retVal = setParameter(Protocol.I20F5_XMIT_CD, (byte) 1,
                        Protocol.BEEP_NO);
            else
                retVal = setParameter(Protocol.I20F5_XMIT_CD, (byte) 0,
                        Protocol.BEEP_NO);
        }

        return retVal;
    }

    /**
     * Enables/disables scanning of Discrete 2 of 5.
     *
     * @param enable               Enable Discrete 2 of 5
     * @param minimumMessageLength Loads the minimum number of characters that can be encoded by the symbol in the range from 0 to 255
     * @param maximumMessageLength Loads the maximum number of characters that can be encoded by the symbol in the range from 0 to 255
     * @see #setParameter
     */
    public boolean discrete2of5(boolean enable,
                                byte minimumMessageLength, byte maximumMessageLength) {
        if (!enabled)
            return false;
        int enableValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        boolean retVal = false;

        retVal = setParameter(Protocol.DISCRETE_20F5, (byte) enableValue,
                (byte) 0x00);

        if (retVal)
            retVal = setParameter(Protocol.DISCRETE_2OF5_LEN1, minimumMessageLength,
                    (byte) 0x00);

        if (retVal)
            retVal = setParameter(Protocol.DISCRETE_2OF5_LEN2, maximumMessageLength,
                    (byte) 0x00);

        return retVal;
    }

    /**
     * Enables CODABAR scanning.
     *
     * @param enable               Enable CODABAR
     * @param featureStartStop     Start/stop character options, from 0x00 to 0x03
     * @param minimumMessageLength Loads the minimum number of characters that can be encoded by the symbol in the range 0x00 to 0xFF.
     * @param maximumMessageLength Loads the maximum number of characters that can be encoded by the symbol in the range 0x00 to 0xFF.
     * @see #setParameter
     */
    public boolean codabar(boolean enable,
                           byte featureStartStop, byte minimumMessageLength,
                           byte maximumMessageLength) {
        if (!enabled)
            return false;
        // The start/stop option byte is checked before anything is sent, so a bad value leaves the
        // scanner unchanged.
        if (featureStartStop > 0x03)
            return false;
        int enableValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        boolean retVal;

        retVal = setParameter(Protocol.CODABAR, (byte) enableValue,
                (byte) 0x00);

        if (retVal)
            retVal = setParameter(Protocol.CODABAR_LEN1, minimumMessageLength,
                    (byte) 0x00);

        if (retVal)
            retVal = setParameter(Protocol.CODABAR_LEN2, maximumMessageLength,
                    (byte) 0x00);

        if (retVal) {
            // Each bit of the start/stop option byte maps to its own parameter: 1 when the mask is
            // set, 0 otherwise.
            if ((featureStartStop & Protocol.NOTIS_EDIT) == Protocol.NOTIS_EDIT)
                retVal = setParameter(Protocol.CODABAR_NOTIS, (byte) 1,
                        (byte) 0x00);
            else
                retVal = setParameter(Protocol.CODABAR_NOTIS, (byte) 0,
                        (byte) 0x00);
        }

        if (retVal) {
            if ((featureStartStop & Protocol.CLSI_EDIT) == Protocol.CLSI_EDIT)
                retVal = setParameter(Protocol.CODABAR_CLSI, (byte) 1,
                        (byte) 0x00);
            else
                retVal = setParameter(Protocol.CODABAR_CLSI, (byte) 0,
                        (byte) 0x00);
        }

        return retVal;
    }

    /**
     * Contains various MSI Plessey options.
     *
     * @param enable               Enable MSI Plessey
     * @param transmitCheckDigit   Transmits MSI check digit data.
     * @param featureCheckDigit    Contains other features MSI Plessey options
     * @param minimumMessageLength Loads the minimum number of characters that can be encoded by the symbol in the range 0x00 to 0xFF
     * @param maximumMessageLength Loads the maximum number of characters that can be encoded by the symbol in the range 0x00 to 0xFF
     */
    public boolean msiPlessey(boolean enable, byte transmitCheckDigit,
                              byte featureCheckDigit, byte minimumMessageLength,
                              byte maximumMessageLength) {
        if (!enabled)
            return false;
        // The feature byte is checked before anything is sent, so a bad value leaves the scanner
        // unchanged.
        if (featureCheckDigit > 0x03)
            return false;
        int enableValue;

        if (enable)
            enableValue = 1;
        else
            enableValue = 0;

        boolean retVal;

        retVal = setParameter(Protocol.MSI_PLESSEY, (byte) enableValue,
                (byte) 0x00);

        // The check-digit byte is sent as given, without a range check.
        if (retVal)
            retVal = setParameter(Protocol.MSI_PLESSEY_CDS, transmitCheckDigit,
                    (byte) 0x00);

        if (retVal) {
            if ((featureCheckDigit & Protocol.PLESSEY_CD_XMIT) == Protocol.PLESSEY_CD_XMIT)
                retVal = setParameter(Protocol.MSI_PLESSEY_XMIT_CD, (byte) 1,
                        (byte) 0x00);
            else
                retVal = setParameter(Protocol.MSI_PLESSEY_XMIT_CD, (byte) 0,
                        (byte) 0x00);
        }

        if (retVal) {
            // The algorithm parameter gets 1 when any bit of the mask is set, unlike the other
            // flags, which need the whole mask.
            if ((featureCheckDigit & Protocol.PLESSEY_CD_ALGOR_BIT) == 0)
                retVal = setParameter(Protocol.MSI_PLESSEY_CD_ALGOR, (byte) 0,
                        (byte) 0x00);
            else
                retVal = setParameter(Protocol.MSI_PLESSEY_CD_ALGOR, (byte) 1,
                        (byte) 0x00);
        }

        if (retVal)
            retVal = setParameter(Protocol.MSI_PLESSEY_LEN1, minimumMessageLength,
                    (byte) 0x00);

        if (retVal)
            retVal = setParameter(Protocol.MSI_PLESSEY_LEN2, maximumMessageLength,
                    (byte) 0x00);

        return retVal;
    }

}
