package com.selnerio.jdbc;

/**
 * Client-side traffic counters of a connection: requests sent to the server (a cancel counts as
 * one), bytes sent to and received from it.
 */
public final class Statistics {
  private long requests;
  private long bytesSent;
  private long bytesReceived;

  /**
   * Adds one exchange; either count may be 0.
   */
  final void addBytes(int sent, int received) {
    // Only a packet sent is a request; bytes received alone are the rest of a reply.
    if (sent > 0)
      requests++;
    bytesSent += sent;
    bytesReceived += received;
  }

  final void reset() {
    requests = 0;
    bytesSent = 0;
    bytesReceived = 0;
  }

  /**
   * A copy of the counters of conn as they are now; this object keeps counting.
   */
  final Statistics snapshot(Connection conn) {
    Statistics copy = new Statistics();
    copy.requests = requests;
    copy.bytesSent = bytesSent;
    copy.bytesReceived = bytesReceived;
    return copy;
  }

  /**
   * What was counted between the snapshots earlier and later.
   */
  static Statistics difference(Statistics later, Statistics earlier) {
    Statistics diff = new Statistics();
    diff.requests = later.requests - earlier.requests;
    diff.bytesSent = later.bytesSent - earlier.bytesSent;
    diff.bytesReceived = later.bytesReceived - earlier.bytesReceived;
    return diff;
  }

  public long getRequests() {
    return requests;
  }

  public long getBytesSent() {
    return bytesSent;
  }

  public long getBytesReceived() {
    return bytesReceived;
  }

  public String toString() {
    return "Requests: " + requests + ", bytes sent: " + bytesSent + ", bytes received: " + bytesReceived;
  }
}
