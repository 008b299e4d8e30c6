/*
 * Mutable long count lowered by consume; nothing stops it going negative.
 */
package com.selnerio.jdbc;

final class LongCounter {
  long remaining;

  LongCounter(long remaining) {
    this.remaining = remaining;
  }

  final void consume(long amount) {
    this.remaining -= amount;
  }
}
