/*
 * Stand-in for the serial barcode scanner behind comm: (a device this machine lacks): MicroEmulator
 * 2.0.4 opens "comm:..." with this class, which plays the scanner at the other end of the serial
 * line, byte for byte as the app's drivers expect (Dorretix: SSI; Zenrirex: AC25).
 * Put it on the JVM -cp (not --appclasspath). Settings: JVM system properties
 *   scanner.mode      dorretix: answers comm:com0 (SSI), refuses every other port.
 *                     zenrirex: answers comm:COM0 (and comm:0) (AC25), refuses comm:com0 at once.
 *                     unset: refuses every comm: port (no scanner: the app uses its dummy reader).
 *   scanner.barcodes  text file; each decode/scan request takes its next unread line (re-read each
 *                     time, so lines may be appended while the app runs; a file newly named is read
 *                     from its top). A blank line or no line waiting is a no-read: SSI sends decode
 *                     text "NR" (Transmit No Read, which the driver turns on), AC25 replies 73 00 (no
 *                     barcode: the driver returns null).
 *   scanner.trace     true: log every byte exchanged on System.err.
 */
package org.microemu.cldc.comm;

import java.io.*;
import javax.microedition.io.CommConnection;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
    // SSI replies come LINE_MS late, as over a real line; a scan takes READ_MS, a no-read NOREAD_MS; a long
    // reply comes over the line FIFO bytes at a time, LINE_MS apart
    static final int LINE_MS = 20, READ_MS = 300, NOREAD_MS = 1000, FIFO = 32;
    private static int consumed;                        // lines of scanner.barcodes already scanned
    private static String file;                         // the scanner.barcodes file they were read from

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String m = System.getProperty("scanner.mode", "").trim().toLowerCase();
        int semi = name.indexOf(';');
        String port = name.substring(name.indexOf(':') + 1, semi < 0 ? name.length() : semi);
        boolean ssi = m.equals("dorretix");
        if (ssi ? !port.equals("com0") : !(m.equals("zenrirex") && (port.equals("COM0") || port.equals("0"))))
            throw new IOException("no barcode scanner on " + name + " (scanner.mode=" + m + ")");
        int i = name.indexOf("baudrate="), e = name.indexOf(';', i + 1), baud = ssi ? 9600 : 57600;
        if (i > 0) try { baud = Integer.parseInt(name.substring(i + 9, e < 0 ? name.length() : e)); } catch (RuntimeException x) { }
        trace("open " + name);
        return new Port(ssi, timeouts, baud);
    }

    /** The next unread line of scanner.barcodes, or null for a no-read (blank line, none waiting). */
    static synchronized String nextBarcode() {
        String f = System.getProperty("scanner.barcodes");
        String line = null;
        if (f != null && !f.equals(file)) { file = f; consumed = 0; }   // another file: start at its top
        if (f != null) {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
                try {
                    for (int n = 0; (line = r.readLine()) != null && n < consumed; n++) { }
                } finally { r.close(); }
            } catch (IOException x) { trace("cannot read " + f + ": " + x); }
        }
        if (line == null) { trace("no line waiting: no-read"); return null; }
        trace("line " + ++consumed + ": " + (line.trim().length() == 0 ? "blank: no-read" : line.trim()));
        return line.trim().length() == 0 ? null : line.trim();
    }

    static void trace(String s) {
        if (Boolean.getBoolean("scanner.trace")) System.err.println("[scanner] " + s);
    }

    static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) s.append(Integer.toHexString(0x100 | b[i] & 0xFF).substring(1)).append(' ');
        return s.toString().toUpperCase();
    }

    /** One open serial line with the scanner at its far end. */
    static class Port implements CommConnection {
        final boolean ssi, timeouts;
        int baud, decode;                   // decode: id of the pending decode reply
        boolean closed;
        byte[] q = new byte[0], last;       // bytes waiting for the host; last SSI decode packet
        final ByteArrayOutputStream cmd = new ByteArrayOutputStream(); // host command so far

        Port(boolean ssi, boolean timeouts, int baud) { this.ssi = ssi; this.timeouts = timeouts; this.baud = baud; }

        synchronized void push(byte[] b) {
            byte[] n = new byte[q.length + b.length];
            System.arraycopy(q, 0, n, 0, q.length);
            System.arraycopy(b, 0, n, q.length, b.length);
            q = n;
            trace("<- " + hex(b));
            notifyAll();
        }

        /** Blocks for the first byte: for ever, or 2 s if opened with timeouts (AC25 is). */
        synchronized int take(byte[] b, int off, int len) throws IOException {
            long end = System.currentTimeMillis() + 2000;
            try {
                while (q.length == 0 && !closed) {
                    long left = end - System.currentTimeMillis();
                    if (!timeouts) wait();
                    else if (left > 0) wait(left);
                    else throw new InterruptedIOException("serial read timed out");
                }
            } catch (InterruptedException x) { throw new InterruptedIOException(); }
            if (q.length == 0) return -1;
            int n = Math.min(len, q.length);
            System.arraycopy(q, 0, b, off, n);
            byte[] r = new byte[q.length - n];
            System.arraycopy(q, n, r, 0, r.length);
            q = r;
            return n;
        }

        synchronized int available() { return q.length; }

        /** Queues a reply after ms, FIFO bytes at a time; a decode reply (cancel) is dropped by STOP_DECODE. */
        void later(final byte[] b, final long ms, boolean cancel) {
            final int id = cancel ? ++decode : -1;
            Thread t = new Thread() {
                public void run() {
                    for (int off = 0; off < b.length; off += FIFO) {
                        try { Thread.sleep(off == 0 ? ms : LINE_MS); } catch (InterruptedException x) { }
                        byte[] p = new byte[Math.min(FIFO, b.length - off)];
                        System.arraycopy(b, off, p, 0, p.length);
                        synchronized (Port.this) { if ((id < 0 || id == decode) && !closed) push(p); }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        void reply(byte[] b) { later(b, LINE_MS, false); }

        /** A byte from the host. */
        synchronized void feed(int b) throws IOException {
            if (closed) throw new IOException("connection closed");
            if (ssi && cmd.size() == 0 && b == 0) { trace("-> 00 (wake-up)"); return; }
            cmd.write(b);
            byte[] c = cmd.toByteArray();
            int n = c.length, len = c[0] & 0xFF;
            if (ssi) {
                if (len < 4) cmd.reset();
                else if (n == len + 2) { cmd.reset(); trace("-> " + hex(c)); ssi(c, len); }
            } else if (c[0] == 3) {          // leaveAccessoryMode's unlock sequence
                if (n == 20) { cmd.reset(); trace("-> " + hex(c)); push(new byte[] { 0x62, 0 }); }
            } else if (c[0] != 6 || n > 1 && c[1] != 2) cmd.reset();
            else if (n >= 5 && c[n - 2] == 0 && c[n - 1] == 3 && (n == 5 || n == (c[3] & 0xFF) + 6)) {
                cmd.reset(); trace("-> " + hex(c)); ac25(c[2]);
            } else if (n > 5 && n > (c[3] & 0xFF) + 6) cmd.reset();
        }

        /** SSI packet L op src status [data] ckH ckL from the host. */
        void ssi(byte[] c, int len) throws IOException {
            int sum = 0;
            for (int i = 0; i < len; i++) sum += c[i] & 0xFF;
            if (((c[len] & 0xFF) << 8 | c[len + 1] & 0xFF) != (-sum & 0xFFFF)) { reply(pkt(0xD1, new byte[] { 1 })); return; }
            int op = c[1] & 0xFF;
            if (op == 0xD0) return;                                   // host ACKs our decode packet
            if (op == 0xD1) { if (last != null && len > 4 && c[4] == 1) reply(last); return; }
            if (op == 0xA3) { reply(pkt(0xA4, "SIM0100 0 0 ".getBytes("ISO-8859-1"))); return; }
            reply(pkt(0xD0, null));                                    // ACK every other command (parameters too)
            if (op == 0xE5) decode++;                                  // STOP_DECODE
            if (op == 0xE4) {                                          // START_DECODE
                String bc = nextBarcode();
                byte[] t = (bc == null ? "NR" : bc).getBytes("ISO-8859-1");
                byte[] d = new byte[1 + Math.min(t.length, 250)];      // L = 5 + barcode length, one byte
                d[0] = (byte) (bc == null ? 0x01 : 0x03);              // NR comes as Code 39, barcodes as Code 128
                System.arraycopy(t, 0, d, 1, d.length - 1);
                later(last = pkt(0xF3, d), bc == null ? NOREAD_MS : READ_MS, true);
            }
        }

        static byte[] pkt(int op, byte[] data) {
            int len = 4 + (data == null ? 0 : data.length), sum = 0;
            byte[] p = new byte[len + 2];
            p[0] = (byte) len;
            p[1] = (byte) op;                                          // source 0 = decoder, status 0
            if (data != null) System.arraycopy(data, 0, p, 4, data.length);
            for (int i = 0; i < len; i++) sum += p[i] & 0xFF;
            p[len] = (byte) (-sum >> 8);
            p[len + 1] = (byte) -sum;
            return p;
        }

        /** AC25 command 06 02 cmd [n payload] 00 03 from the host; a scan's reply comes as over a line (later). */
        void ac25(byte cmd) throws IOException {
            switch (cmd) {
            case 0x41: case 0x44: case 0x45: case 0x4C: case 0x4D:   // accessory, disable, enable, baud, configure
                push(new byte[] { (byte) (cmd + 0x20), 0 }); break;
            case 0x50: push(new byte[] { 0x70, 0 }); break;          // melody
            case 0x56:                                                // version: serial, fw 3.2.0.0, hw 1.0
                push(new byte[] { 0x76, 13, 0, 0, 0x30, 0x39, 3, 2, 0, 0, 1, 0, 0, 0, 0 }); break;
            case 0x53: {                                              // scan
                String bc = nextBarcode();
                if (bc == null) { later(new byte[] { 0x73, 0 }, NOREAD_MS, true); break; }
                byte[] t = bc.getBytes("ISO-8859-1");
                int n = Math.min(t.length, 249);
                byte[] r = new byte[n + 8];
                r[0] = 0x73;
                r[1] = (byte) (n + 6);                                // 4 header bytes, symbology, barcode, 1 trailer
                r[6] = 3;
                System.arraycopy(t, 0, r, 7, n);
                later(r, READ_MS, true);
                break;
            }
            default: push(new byte[] { 7 });                        // unknown command
            }
        }

        public InputStream openInputStream() throws IOException {
            return new InputStream() {
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return take(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
                }
                public int read(byte[] b, int off, int len) throws IOException { return len == 0 ? 0 : take(b, off, len); }
                public int available() { return Port.this.available(); }
            };
        }

        public OutputStream openOutputStream() throws IOException {
            return new OutputStream() {
                public void write(int b) throws IOException { feed(b & 0xFF); }
            };
        }

        public DataInputStream openDataInputStream() throws IOException { return new DataInputStream(openInputStream()); }
        public DataOutputStream openDataOutputStream() throws IOException { return new DataOutputStream(openOutputStream()); }
        public int getBaudRate() { return baud; }
        public int setBaudRate(int b) { int o = baud; baud = b; return o; }
        /**
         * Unlike the GCF Connection contract, this stops open streams at once (reads return -1
         * once the queue is empty, writes throw), and other methods called afterwards never throw
         * IOException.
         */
        public synchronized void close() { closed = true; decode++; notifyAll(); }
    }
}
