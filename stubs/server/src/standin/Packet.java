/*
 * Stand-in for the database server: one packet of the driver's wire protocol.
 */
package standin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A packet as the driver lays it out: 32-bit words numbered from 1 (word n at byte 4(n-1)),
 * word 1 the length in bytes and word 2 the request code, in the session's byte order. Text is
 * ISO-8859-1 (one byte a char), NCHAR (three bytes a char, a big-endian 24-bit code point) or
 * UTF-8.
 */
final class Packet {

    /** The largest request read; the driver's buffers are far smaller. */
    private static final int MAX_LENGTH = 64 << 20;

    final byte[] data;
    final boolean bigEndian;

    Packet(int size, boolean bigEndian) {
        this.data = new byte[size];
        this.bigEndian = bigEndian;
    }

    /**
     * A reply of the given size in bytes, rounded up to whole words, for the request code.
     */
    static Packet reply(int code, int size, boolean bigEndian) {
        Packet p = new Packet(4 * words(Math.max(size, 12)), bigEndian);
        p.setInt(1, p.data.length);
        p.setInt(2, code);
        return p;
    }

    /**
     * Reads one request, or returns null when the stream ends before its first byte.
     */
    static Packet read(InputStream in, boolean bigEndian) throws IOException {
        Packet head = new Packet(4, bigEndian);
        int n = in.readNBytes(head.data, 0, 4);
        if (n == 0)
            return null;
        if (n < 4)
            throw new EOFException("request cut short");
        int length = head.getIntAt(0);
        if (length < 8 || length > MAX_LENGTH)
            throw new IOException("bad request length " + length);
        Packet p = new Packet(length, bigEndian);
        System.arraycopy(head.data, 0, p.data, 0, 4);
        if (in.readNBytes(p.data, 4, length - 4) < length - 4)
            throw new EOFException("request cut short");
        return p;
    }

    /** Writes the packet's bytes; word 1 must already hold the length. */
    void write(OutputStream out) throws IOException {
        out.write(data, 0, getInt(1));
        out.flush();
    }

    int length() {
        return data.length;
    }

    // -- Words --

    int getInt(int word) {
        return getIntAt((word - 1) << 2);
    }

    void setInt(int word, int value) {
        setIntAt((word - 1) << 2, value);
    }

    int getIntAt(int pos) {
        check(pos, 4);
        if (bigEndian)
            return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
        return (data[pos + 3] & 0xFF) << 24 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | data[pos] & 0xFF;
    }

    void setIntAt(int pos, int value) {
        if (bigEndian) {
            data[pos] = (byte)(value >> 24);
            data[pos + 1] = (byte)(value >> 16);
            data[pos + 2] = (byte)(value >> 8);
            data[pos + 3] = (byte)value;
        } else {
            data[pos] = (byte)value;
            data[pos + 1] = (byte)(value >> 8);
            data[pos + 2] = (byte)(value >> 16);
            data[pos + 3] = (byte)(value >> 24);
        }
    }

    // -- Bytes and text --

    byte[] getBytes(int pos, int len) {
        check(pos, len);
        byte[] b = new byte[len];
        System.arraycopy(data, pos, b, 0, len);
        return b;
    }

    /** Copies the bytes to pos and returns their count. */
    int putBytes(int pos, byte[] b) {
        System.arraycopy(b, 0, data, pos, b.length);
        return b.length;
    }

    String getLatin1(int pos, int len) {
        check(pos, len);
        return new String(data, pos, len, StandardCharsets.ISO_8859_1);
    }

    static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The text of chars 3-byte units at pos. */
    String getNchar(int pos, int chars) {
        check(pos, 3 * chars);
        return getNchar(data, pos, chars);
    }

    /** The text of chars 3-byte units at b[pos]. */
    static String getNchar(byte[] b, int pos, int chars) {
        StringBuilder sb = new StringBuilder(chars);
        for (int i = 0; i < chars; i++, pos += 3)
            sb.appendCodePoint((b[pos] & 0xFF) << 16 | (b[pos + 1] & 0xFF) << 8 | b[pos + 2] & 0xFF);
        return sb.toString();
    }

    /** The NCHAR bytes of s: one 3-byte unit a code point. */
    static byte[] nchar(String s) {
        int[] cps = s.codePoints().toArray();
        byte[] b = new byte[3 * cps.length];
        for (int i = 0; i < cps.length; i++) {
            b[3 * i] = (byte)(cps[i] >> 16);
            b[3 * i + 1] = (byte)(cps[i] >> 8);
            b[3 * i + 2] = (byte)cps[i];
        }
        return b;
    }

    String getUtf8(int pos, int len) {
        check(pos, len);
        return new String(data, pos, len, StandardCharsets.UTF_8);
    }

    /** The UTF-8 bytes of s; null for null. */
    static byte[] utf8(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /** Whole words needed for the bytes. */
    static int words(int bytes) {
        return (bytes + 3) >> 2;
    }

    private void check(int pos, int len) {
        if (pos < 0 || len < 0 || pos + len > data.length)
            throw new ServerError(ServerError.BAD_REQUEST, "08P01",
                    "Malformed request: bytes " + pos + ".." + (pos + len) + " of a " + data.length + "-byte packet");
    }
}
