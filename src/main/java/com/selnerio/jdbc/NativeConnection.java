/*
 * Connects the driver's transport to a native communication library through JNI, loading a 32- or
 * 64-bit build of that library on demand. open loads the library, and the constructor then opens a
 * session, trying the Unicode entry point first and falling back to the byte-based one. All native
 * calls share the int array ncb. Callers zero ncb[5] before a call, a nonzero ncb[0] afterwards is
 * turned into an exception by checkError, and ncb[3] holds the byte count of reads and sends, or
 * the buffer size after opening. Reads, writes and cancels act on the session the constructor
 * opened.
 */
package com.selnerio.jdbc;

/* Native implementation of Transport */

public class NativeConnection extends Transport {
  private byte[] databaseName;
  private byte[] serverName;
  private byte[] portNumber;
  private byte[] connectionMode;

  /**
   * Control block passed to every native call; read, write, writeBoth and checkError read their
   * results back from its slots, so one call's results are overwritten by the next.
   */
  public int[] ncb = new int[7];
  /**
   * Whole seconds set by setTimeout; 0 makes read pass the no-timeout flag.
   */
  private int timeoutSeconds = 0;
  private byte[] readBuffer = null;
  /**
   * True when the open mode was "single" in any letter case; it changes how write, writeBoth and
   * sendCancel talk to the library.
   */
  private boolean singleMode;

  /**
   * Set once either build links, so later opens skip loading.
   */
  static private boolean libraryLoaded = false;

  // JNI methods.
  private native void ccom_open(int[] cb, byte[] databaseName, byte[] serverName, byte[] portNumber, byte[] mode);
  private native void ccom_open_unicode(int[] cb, byte[] databaseName, byte[] serverName, byte[] portNumber, byte[] mode);
  private native void ccom_send(int[] cb, byte[] buf, int start, int len);
  private native void ccom_send2(int[] cb, byte[] buf1, int start1, int len1, byte[] buf2, int start2, int len2);
  private native void ccom_read(int[] cb, byte[] buf, int start, int len, int timeout);
  private native void ccom_close(int[] cb);
  private native void ccom_cancel(int[] cb, int requestCode);
  private native void ccom_get_error(byte[] message, int[] errmsg_length, byte[] sqlstate, int[] cb,
                                     byte[] databaseName, byte[] serverName, byte[] mode, byte[] portNumber);
  private native void ccom_get_error_unicode(byte[] message, int[] errmsg_length, byte[] sqlstate, int[] cb,
                                             byte[] databaseName, byte[] serverName, byte[] mode, byte[] portNumber);
  private native void ccom_query(int item_index, byte[] value, int[] length);

  private static void loadNativeLibrary() {
    if( libraryLoaded )
      return;

    // A missing or unrecognised data model counts as 32 bits, so a value such as "128" still tries
    // mimcomm first.
    String dataModel = System.getProperty("sun.arch.data.model");
    int bits;
    if(dataModel == null || dataModel.equals("32"))
    	bits = 32;
    else if (dataModel.equals("64"))
    	bits = 64;
    else
    	bits = 32;


    // The build matching the JVM is tried first and the other build second; if both fail, the
    // first error is rethrown so the caller sees the failure for the matching build.
    try {
        if( bits == 32 )
          System.loadLibrary("mimcomm");
        else
          System.loadLibrary("mimcomm64");
        libraryLoaded = true;
    } catch (UnsatisfiedLinkError error1) {
        try {
            if( bits == 32 )
              System.loadLibrary("mimcomm64");
            else
              System.loadLibrary("mimcomm");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError error2) {
            // Unable to load either 64 or 32 bit library, throw first error
            throw error1;
        }
    }
  }

  static void printDiagnostics() {
    String libraryPath = System.getProperty("java.library.path");
    System.out.println("System.getProperty(\"java.library.path\"):");
    System.out.println(libraryPath);
    System.out.println();

    System.out.println("System.loadLibrary(\"mimcomm\"):");
    try {
      loadNativeLibrary();
    }
    catch (UnsatisfiedLinkError missing) {
      System.out.println(missing);
      return;
    }
    System.out.println();

    // The private no-argument constructor opens no session, so this instance serves only
    // queryString for items 1 and 2.
    NativeConnection me = new NativeConnection();
    System.out.println("mimcomm library Version: " + me.queryString(1));
    System.out.println("JNI parameter method:    " + me.queryString(2));
  }

  static NativeConnection open(String mode, String serverName, String portNumber, String databaseName)
          throws java.sql.SQLException {
    try {
      loadNativeLibrary();
    } catch (UnsatisfiedLinkError dllFail) {
      // A link failure becomes an SQLException from the driver's error factory instead of escaping
      // as an Error.
      throw SelnerioErrors.createException(-22092);
    }
    return new NativeConnection(mode, serverName, portNumber, databaseName);
  }

  final int read(byte[] buf, int offset, int length) throws java.sql.SQLException {
    ncb[5] = 0;
    // ncb[6] carries the timeout in seconds, and the last argument is a flag: 1 when a timeout is
    // set, 0 otherwise.
    ncb[6] = timeoutSeconds;         /* Timeout */
    ccom_read(ncb, buf, offset, length, (timeoutSeconds > 0) ? 1 : 0);
    // This code is raised through the driver's own factory before checkError, so it skips the
    // native error-message lookup.
    if (ncb[0] == -18594) {
    	throw SelnerioErrors.createException(-18594);
    }
    checkError();
    // ncb[3] is the number of bytes actually read, which can be less than length.
    return ncb[3];
  }

  /**
   * Discards bytes by reading up to bufferSize of them into a scratch buffer made on first use;
   * with bufferSize 4096 and length 10000 one call reads at most 4096, so callers loop on the
   * returned count.
   */
  final long skip(long length) throws java.sql.SQLException {
    if (readBuffer == null)
      readBuffer = new byte[bufferSize];
    return read(readBuffer, 0, (bufferSize < length) ? bufferSize : (int)length);
  }

  final void write(byte[] buf, int offset, int length) throws java.sql.SQLException {
    assert((offset >= 0) && (length >= 0));
    // A native send may take only part of the data; each pass advances offset and shrinks length
    // by ncb[3] until nothing is left.
    while (length > 0) {
      assert(length >= 0);
      ncb[5] = 0;
      // In single mode the last byte goes as a separate second buffer: with length 5, 4 bytes are
      // sent from offset and 1 byte from offset + 4.
      if (!singleMode)
        ccom_send(ncb, buf, offset, length);
      else
        ccom_send2(ncb, buf, offset, length - 1, buf, offset + length - 1, 1);
      checkError();
      length -= ncb[3];
      offset += ncb[3];
    }
  }

  final void writeBoth(byte[] buf1, int start1, int len1, byte[] buf2, int start2, int len2)
                       throws java.sql.SQLException {
    assert(start1 >= 0);
    // i counts bytes sent across both buffers as if they were one run.
    int i = 0;
    while ((len1 + len2) > i) {
      assert((len1 >= 0) && (len2 >= 0));
      ncb[5] = 0;
      // While part of buf1 remains, the rest of buf1 and all of buf2 are offered together; once i
      // reaches len1, only the tail of buf2 is sent. Example: len1 10, len2 6, the first call
      // reports 12, so the next call sends buf2 from index 2 for 4 bytes.
      if (i < len1)
        ccom_send2(ncb, buf1, i, len1 - i, buf2, 0, len2);
      else {
        if (!singleMode)
          ccom_send(ncb, buf2, i - len1, len2 - (i - len1));
        else
          ccom_send2(ncb, buf2, i - len1, len2 - (i - len1) - 1, buf2, i - len1 + len2 - (i - len1) - 1, 1);
      }
      checkError();
      i += ncb[3];
    }
  }

  final void flush() throws java.sql.SQLException {
    // Nothing to flush for the native transport.
  }

  final void close() {
    ccom_close(ncb);
  }

  final void setTimeout(int millisec) throws java.sql.SQLException {
    // Rounds up to whole seconds: 1500 ms gives 2, 1 ms gives 1, 0 gives 0.
    timeoutSeconds = (millisec + 999) / 1000;
  }

  final boolean sendCancel() {
    // Outside single mode the cancel goes through ccom_cancel. Single mode sends nothing and
    // always reports false.
    if (!singleMode)
      ccom_cancel(ncb, -184);
    return !singleMode;
  }

  /*************************/

  private NativeConnection() {
    // Only used by printDiagnostics to query the library.
  }

  private NativeConnection(String mode, String serverName, String portNumber, String databaseName) throws java.sql.SQLException {
    // If the Unicode open is missing from the library, the strings are re-encoded with toBytes and
    // the plain open is used; the fields keep whichever bytes were passed, and checkError hands
    // them back to the error lookup.
    try {
      this.connectionMode = SelnerioErrors.toUnicodeBytes(mode);
      this.portNumber = SelnerioErrors.toUnicodeBytes(portNumber);
      this.serverName = SelnerioErrors.toUnicodeBytes(serverName);
      this.databaseName = SelnerioErrors.toUnicodeBytes(databaseName);
      ccom_open_unicode(ncb, this.databaseName, this.serverName, this.portNumber, this.connectionMode);
    }  catch (UnsatisfiedLinkError error) {
      this.connectionMode = SelnerioErrors.toBytes(mode);
      this.portNumber = SelnerioErrors.toBytes(portNumber);
      this.serverName = SelnerioErrors.toBytes(serverName);
      this.databaseName = SelnerioErrors.toBytes(databaseName);
      ccom_open(ncb, this.databaseName, this.serverName, this.portNumber, this.connectionMode);
    }
    checkError();
    singleMode = mode.equalsIgnoreCase("single");
    // A positive ncb[3] after opening replaces the inherited bufferSize; otherwise that value is
    // left as it was.
    if (ncb[3] > 0)
      bufferSize = ncb[3];
  }

  /**
   * The native side fills the 90-byte buffer and reports the used length, which is decoded with
   * the platform charset.
   */
  private String queryString(int item) {
    int[] length = new int[1];
    byte[] value = new byte[90];
    ccom_query(item, value, length);
    return new String(value, 0, length[0]);
  }

  private void checkError() throws java.sql.SQLException {
    // A zero ncb[0] means the last native call succeeded.
    if (ncb[0] == 0)
      return;

    byte[] message = new byte[3072];
    int[] errmsg_length = new int[1];
    byte[] sqlstate = new byte[5];

    // The SQLException thrown here is not caught by the UnsatisfiedLinkError handler and so
    // reaches the caller; only a missing Unicode error function leads to the byte-based lookup.
    try {
    	ccom_get_error_unicode(message, errmsg_length, sqlstate, ncb, databaseName, serverName, connectionMode, portNumber);
        throw new SQLException(SelnerioErrors.fromUnicodeBytes(message, 0, errmsg_length[0]),
      	                    new String(sqlstate, 0, 5), ncb[0]);
    } catch(UnsatisfiedLinkError ule) {
    	// Before the byte-based lookup, errmsg_length is set to 1024, and the message it returns
    	// is decoded with the platform charset.
    	errmsg_length[0] = 1024;
    	ccom_get_error(message, errmsg_length, sqlstate, ncb, databaseName, serverName, connectionMode, portNumber);
        throw new SQLException(new String(message, 0, errmsg_length[0]), 
        		new String(sqlstate, 0, 5), ncb[0]);

    }


  }


}
