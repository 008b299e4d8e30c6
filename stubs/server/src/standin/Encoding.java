/*
 * Stand-in for the database server: values encoded as the driver's ColumnValue reads them.
 */
package standin;

import java.math.BigDecimal;

/**
 * The value encodings of a row. Most values start with a flag byte, 0x01 for a value and 0xFF
 * for NULL. Packed decimals and booleans have no flag: their first byte is 0xFF for NULL.
 */
final class Encoding {

    static final byte PRESENT = 1;
    static final byte NULL = (byte) 0xFF;

    private Encoding() {
    }

    /**
     * A packed decimal of precision digits, precision / 2 + 2 bytes: 0.d1 d2 d3 ... times 10 to
     * the exponent e, with X = e + 3072 in the first 12 bits, then d1 in the low nibble of byte 1
     * and two digits a byte after it. Zero is 0x80 and zeros; a negative value has every byte
     * complemented.
     */
    static byte[] packed(BigDecimal value, int precision) {
        byte[] b = new byte[precision / 2 + 2];
        if (value.signum() == 0) {
            b[0] = (byte) 0x80;
            return b;
        }
        BigDecimal magnitude = value.abs().stripTrailingZeros();
        String digits = magnitude.unscaledValue().toString();
        int exponent = digits.length() - magnitude.scale();
        // The first byte must not read as NULL (0xFF) or as zero (0x80).
        if (digits.length() > precision || exponent < -1008 || exponent > 1007)
            throw new ServerError(-22003, "22003", "Numeric value out of range: " + value.toPlainString());
        int x = exponent + 3072;
        b[0] = (byte) (x >> 4);
        b[1] = (byte) ((x & 0xF) << 4 | digits.charAt(0) - '0');
        for (int i = 1; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            b[2 + (i - 1) / 2] |= (byte) ((i & 1) == 1 ? d << 4 : d);
        }
        if (value.signum() < 0)
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) ~b[i];
        return b;
    }

    /** A REAL as 5 bytes: the flag, then the IEEE bits ordered as FloatType reads them. */
    static byte[] real(float value) {
        int bits = Float.floatToIntBits(value);
        return bigEndian(bits < 0 ? ~bits : bits ^ Integer.MIN_VALUE, 4);
    }

    /** A DOUBLE PRECISION as 9 bytes, as {@link #real}. */
    static byte[] doublePrecision(double value) {
        long bits = Double.doubleToLongBits(value);
        return bigEndian(bits < 0 ? ~bits : bits ^ Long.MIN_VALUE, 8);
    }

    /** The flag, then v in bytes bytes, big-endian. */
    static byte[] bigEndian(long v, int bytes) {
        byte[] b = new byte[1 + bytes];
        b[0] = PRESENT;
        for (int i = bytes; i >= 1; i--, v >>= 8)
            b[i] = (byte) v;
        return b;
    }

    /** A BOOLEAN: one byte, 0xC0 true, 0x80 false. */
    static byte[] bool(boolean value) {
        return new byte[] {(byte) (value ? 0xC0 : 0x80)};
    }

    /** The flag and then the bytes, padded with the pad bytes to size bytes if size > 0. */
    static byte[] flagged(byte[] value, int size, byte[] pad) {
        byte[] b = new byte[1 + Math.max(value.length, size)];
        b[0] = PRESENT;
        System.arraycopy(value, 0, b, 1, value.length);
        for (int i = 1 + value.length; i < b.length; i++)
            b[i] = pad[(i - 1 - value.length) % pad.length];
        return b;
    }

    /** NULL in a field of size bytes: all 0xFF. */
    static byte[] nullValue(int size) {
        byte[] b = new byte[size];
        java.util.Arrays.fill(b, NULL);
        return b;
    }
}
