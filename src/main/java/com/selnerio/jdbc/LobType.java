/*
 * Column metadata for large-object columns of binary, character or national character kind, fixed
 * by lobType from the constructor's kind. The type-specific getters and setters first check the
 * kind and raise -22006 on a mismatch. After that check they pass streams and readers to the *Long
 * setters, or build a BlobLocator or ClobLocator from a 12-byte locator read from the row value.
 * checkLength limits data to the declared length times getMultiplier.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

abstract class LobType extends AbstractColumn {
  /**
   * Declared length from the column description; BLOB(n) and similar type names print it as is.
   */
  protected long length;
  /**
   * Read with getLong to get a value's stored length before a locator is built.
   */
  protected ColumnTypeBase lengthCodec;
  /**
   * 0 is binary, 1 is character, and any other kind becomes 3; the value also acts as the length
   * multiplier.
   */
  protected int lobType;

  final long getDeclaredLength() {
    return this.length;
  }

  LobType(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex, int kind) {
    super(source, nameSegment, offset, descrSize, nullable, columnIndex);
    assert descrSize >= 3;
    // Read as a long two slots past the descriptor's offset, which the assert requires to be at
    // least three slots long.
    this.length = source.getLong(offset + 1 + 1);
    if (kind == 0 || kind == 1) this.lobType = kind;
    else this.lobType = 3;
  }

  /**
   * The size comes from the digit count of the declared length passed through encodedSize, plus
   * 12.
   */
  public int getSizeValue() {
    int size = SelnerioErrors.precision(this.length);
    size = SelnerioErrors.encodedSize(size);
    size += 12;
    return size;
  }

  /**
   * Lengths past the int range are clamped to Integer.MAX_VALUE.
   */
  final int getDisplaySize() {
    return this.length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)this.length;
  }

  final int getSqlType() {
    // NCLOB also reports CLOB.
    return this.lobType != 0 ? Types.CLOB : Types.BLOB;
  }

  final String computeTypeName() {
    StringBuffer name = null;
    switch (this.lobType) {
      case 0:
        name = new StringBuffer().append("BLOB(").append(this.length).append(")");
        break;
      case 1:
        name = new StringBuffer().append("CLOB(").append(this.length).append(")");
        break;
      default:
        name = new StringBuffer().append("NCLOB(").append(this.length).append(")");
    }

    return name.toString();
  }

  /**
   * "[B" is the JVM name for byte[].
   */
  final String getClassName() throws SQLException {
    return this.lobType == 0 ? "[B" : "java.lang.String";
  }

  final boolean isCaseSensitive() {
    return this.lobType != 0;
  }

  final boolean isSigned() {
    return false;
  }

  abstract int getRowLength(ColumnValue value);

  /**
   * Binary streams are accepted only for the binary kind; the ASCII, Unicode and character setters
   * only for character kinds.
   */
  final void setBinaryStream(StatementContext context, ColumnValue value, InputStream stream, int length) throws SQLException {
    if (this.lobType != 0) {
      throw this.wrapSetException(SelnerioErrors.createException(-22006));
    } else this.setBinaryStreamLong(context, value, stream, length);
  }

  BlobBase getBlob(StatementContext context, ColumnValue value) throws SQLException {
    if (this.lobType != 0) {
      throw this.wrapException(false, SelnerioErrors.createException(-22006));
    } else {
      // The stored length is read before the locator, and a locator is built only when readLocator
      // returns true; otherwise the result is null.
      long size = this.lengthCodec.getLong(value);
      byte[] locator = new byte[12];
      return value.readLocator(this, locator, 0) ? new BlobLocator(value.getConnection(), context, this.columnIndex, locator, size) : null;
    }
  }

  final void setBlob(StatementContext context, ColumnValue value, Blob blob) throws SQLException {
    if (this.lobType != 0) {
      throw this.wrapSetException(SelnerioErrors.createException(-22006));
    } else {
      if (blob == null) {
        value.setNullValue(this);
      } else {
        // The stream is closed after its contents are written, or fail to be; a close failure is
        // reported as -22077.
        InputStream stream = blob.getBinaryStream();
        try {
          this.setBinaryStreamLong(context, value, stream, blob.length());
        } finally {
          try {
            stream.close();
          } catch (IOException e) {
            throw this.wrapSetException(SelnerioErrors.createException(-22077, e.getMessage()));
          }
        }
      }

    }
  }

  final void setAsciiStream(StatementContext context, ColumnValue value, InputStream stream, int length) throws SQLException {
    if (this.lobType == 0) {
      throw this.wrapSetException(SelnerioErrors.createException(-22006));
    } else this.setAsciiStreamLong(context, value, stream, length);
  }

  final void setUnicodeStream(StatementContext context, ColumnValue value, InputStream stream, int length) throws SQLException {
    if (this.lobType == 0) {
      throw this.wrapSetException(SelnerioErrors.createException(-22006));
    } else this.setUnicodeStreamLong(context, value, stream, length);
  }

  final void setCharacterStream(StatementContext context, ColumnValue value, Reader reader, int length) throws SQLException {
    if (this.lobType == 0) {
      throw this.wrapSetException(SelnerioErrors.createException(-22006));
    } else this.setCharacterStreamLong(context, value, reader, length);
  }

  final void setString(StatementContext context, ColumnValue value, String text) throws SQLException {
    if (this.lobType == 0) {
      throw this.wrapSetException(SelnerioErrors.createException(-22006));
    } else {
      // A length of -1 goes to the stream setter, and null text stores SQL NULL instead.
      if (text != null) this.setCharacterStream(context, value, new StringReader(text), -1);
      else value.setNullValue(this);

    }
  }

  ClobBase getClob(StatementContext context, ColumnValue value) throws SQLException {
    if (this.lobType == 0) {
      throw this.wrapException(false, SelnerioErrors.createException(-22006));
    } else {
      long size = this.lengthCodec.getLong(value);
      byte[] locator = new byte[12];
      // The size given to ClobLocator is the stored length times lobType, so it is tripled for
      // NCLOB, and the final flag is true only for NCLOB.
      return value.readLocator(this, locator, 0) ? new ClobLocator(value.getConnection(), context, this.columnIndex, locator, size * this.lobType, this.lobType == 3) : null;
    }
  }

  final void setClob(StatementContext context, ColumnValue value, Clob clob) throws SQLException {
    if (this.lobType == 0) {
      throw this.wrapSetException(SelnerioErrors.createException(-22006));
    } else {
      if (clob == null) {
        value.setNullValue(this);
      } else {
        Reader reader = clob.getCharacterStream();
        try {
          // The reader is closed in finally whether or not the write succeeds; an IOException from
          // close is raised as -22077.
          this.setCharacterStreamLong(context, value, reader, clob.length());
        } finally {
          try {
            reader.close();
          } catch (IOException e) {
            throw this.wrapSetException(SelnerioErrors.createException(-22077, e.getMessage()));
          }
        }
      }

    }
  }

  final Object getObject(StatementContext context, ColumnValue value) throws SQLException {
    // The result is a Clob for both character kinds and a Blob only for binary, and each may be
    // null when no locator is read.
    return this.lobType != 0 ? this.getClob(context, value) : this.getBlob(context, value);
  }

  protected final void throwLimitExceeded() throws SQLException {
    // Binary overflow raises -22110 and character overflow raises -22048.
    throw SelnerioErrors.createException(this.lobType == 0 ? -22110 : -22048);
  }

  /**
   * The limit is length times the multiplier, with binary's 0 raised to 1. Example: declared 100
   * allows 100 bytes for BLOB, 100 for CLOB and 300 for NCLOB, and 101 for CLOB throws.
   */
  final void checkLength(long size) throws SQLException {
    if (size > this.length * Math.max(1, this.getMultiplier())) {
      this.throwLimitExceeded();
    }

  }

  /**
   * Only checks the count against the limit; subclasses can override it to store the bytes.
   */
  void writeBytes(byte[] bytes, int offset, int count) throws SQLException {
    this.checkLength(count);
  }

  int getMultiplier() {
    return this.lobType;
  }
}
