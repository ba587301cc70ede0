// Part of the React Native stand-in, with no counterpart in React Native: what the host saw, in
// order, for the start to print and the tests to read.
package com.facebook.react

object HostLog {
  private val entries = mutableListOf<String>()

  @Synchronized
  fun add(entry: String) {
    entries += entry
  }

  /** Returns and forgets what was recorded so far. */
  @Synchronized
  fun drain(): List<String> = entries.toList().also { entries.clear() }
}
