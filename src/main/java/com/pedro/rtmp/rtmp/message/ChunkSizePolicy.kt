/*
 * Returns a chunk size unchanged when it is valid, and throws otherwise.
 */
package com.pedro.rtmp.rtmp.message

internal fun checkedChunkSize(value: Int): Int {
  // Accepts 1 through 1048576 inclusive; zero, negatives or larger values throw
  // IllegalArgumentException.
  require(value in 1..1048576) { "Invalid RTMP chunk size" }
  return value
}
