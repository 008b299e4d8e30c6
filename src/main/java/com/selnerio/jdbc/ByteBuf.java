/*
 * Growable byte array that reads and writes 32-bit ints at absolute positions in a chosen byte
 * order. ensureCapacity replaces the array and drops its contents, while grow and reserve keep a
 * prefix of them. copy makes a duplicate trimmed to a given length, and attach links a new
 * BufferSet to it.
 */
package com.selnerio.jdbc;

final class ByteBuf {
  private byte[] buf;
  /**
   * readInt and writeInt check this on every call, so changing it changes how bytes already in the
   * array are read.
   */
  boolean bigEndian;
  BufferSet maps;

  ByteBuf(boolean bigEndian) {
    this.bigEndian = bigEndian;
  }

  ByteBuf(int size, boolean bigEndian) {
    this.buf = new byte[size];
    this.bigEndian = bigEndian;
  }

  final int capacity() {
    return this.buf.length;
  }

  /**
   * Nothing is copied, so a replaced array loses its bytes, and an array that is already large
   * enough is never shrunk.
   */
  final void ensureCapacity(int size) {
    if (this.buf == null || this.buf.length < size) {
      this.buf = new byte[size];
    }

  }

  /**
   * The new size is the larger of suggested and needed, and min(suggested, old length) bytes are
   * carried over. Example: with length 16, needed 20 and suggested 32, the result has 32 bytes and
   * the first 16 are copied.
   */
  final void grow(int needed, int suggested) {
    if (this.buf == null || needed > this.buf.length) {
      int size = Math.max(suggested, needed);
      byte[] grown = new byte[size];
      if (this.buf != null) {
         int count = Math.min(suggested, this.buf.length);
        System.arraycopy(this.buf, 0, grown, 0, count);
      }

      this.buf = grown;
    }

  }

  /**
   * Passing the current length as the suggestion makes the new size exactly needed, with the whole
   * old array copied; an array must already exist.
   */
  final void reserve(int needed) {
    this.grow(needed, this.buf.length);
  }

  final byte[] getBuf() {
    return this.buf;
  }

  /**
   * Big-endian fills pos+3 down to pos starting with the low byte, and little-endian fills pos up
   * to pos+3. Example: 0x01020304 big-endian gives bytes 01 02 03 04.
   */
  final void writeInt(int pos, int value) {
    if (this.bigEndian) {
      pos += 4;
      this.buf[--pos] = (byte)value;
      value >>= 8;
      this.buf[--pos] = (byte)value;
      value >>= 8;
      this.buf[--pos] = (byte)value;
      this.buf[--pos] = (byte)(value >> 8);
    } else {
      this.buf[pos++] = (byte)value;
      value >>= 8;
      this.buf[pos++] = (byte)value;
      value >>= 8;
      this.buf[pos++] = (byte)value;
      this.buf[pos] = (byte)(value >> 8);
    }

  }

  final int readInt(int pos) {
    int result;
    if (this.bigEndian) {
      int value = this.buf[pos++] & 255;
      value = value << 8 | this.buf[pos++] & 255;
      value = value << 8 | this.buf[pos++] & 255;
      result = value << 8 | this.buf[pos] & 255;
    } else {
      pos += 4;
      int value = this.buf[--pos] & 255;
      value = value << 8 | this.buf[--pos] & 255;
      value = value << 8 | this.buf[--pos] & 255;
      result = value << 8 | this.buf[--pos] & 255;
    }

    return result;
  }

  /**
   * The copy holds exactly length bytes in the same order; a length beyond capacity makes
   * arraycopy throw.
   */
  final ByteBuf copy(int length) {
    ByteBuf copy = new ByteBuf(length, this.bigEndian);
    System.arraycopy(this.buf, 0, copy.buf, 0, length);
    return copy;
  }

  final void attach(MimBuf buffer) {
    this.maps = new BufferSet(this);
    this.maps.buffer = buffer;
  }
}
