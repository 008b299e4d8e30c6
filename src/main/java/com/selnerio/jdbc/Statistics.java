package com.selnerio.jdbc;

/**
 * Client-side traffic counters of a connection: bytes sent to and received from the server.
 */
public final class Statistics {
  private long bytesSent;
  private long bytesReceived;

  /**
   * Adds one exchange; either count may be 0.
   */
  final void addBytes(int sent, int received) {
    bytesSent += sent;
    bytesReceived += received;
  }

  final void reset() {
    bytesSent = 0;
    bytesReceived = 0;
  }

  /**
   * A copy of the counters of conn as they are now; this object keeps counting.
   */
  final Statistics snapshot(Connection conn) {
    Statistics copy = new Statistics();
    copy.bytesSent = bytesSent;
    copy.bytesReceived = bytesReceived;
    return copy;
  }

  /**
   * What was counted between snapshot b and the later snapshot a.
   */
  static Statistics difference(Statistics a, Statistics b) {
    Statistics diff = new Statistics();
    diff.bytesSent = a.bytesSent - b.bytesSent;
    diff.bytesReceived = a.bytesReceived - b.bytesReceived;
    return diff;
  }

  public String toString() {
    return "Bytes sent: " + bytesSent + ", bytes received: " + bytesReceived;
  }
}
