// Stand-in for the rd library's socket channel helpers.
package com.jetbrains.rd.platform.util

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

fun SocketChannel.writeAll(buffer: ByteBuffer) {
  while (buffer.hasRemaining()) write(buffer)
}

/** Reads up to the buffer's limit; false when the peer closes first. */
fun SocketChannel.readAll(buffer: ByteBuffer): Boolean {
  while (buffer.hasRemaining()) {
    if (read(buffer) < 0) return false
  }
  return true
}
