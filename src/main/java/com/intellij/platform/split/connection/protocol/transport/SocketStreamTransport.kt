package com.intellij.platform.split.connection.protocol.transport

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/**
 * Frames over an already connected socket channel: each frame is its length as a four-byte int,
 * then its bytes. An empty frame is a ping. The channel is closed when [lifetime] terminates.
 */
open class SocketStreamTransport(
  lifetime: Lifetime,
  id: String,
  private val socketChannel: SocketChannel,
) {
  val name: String = "[$id]"
  protected val logger: Logger = Logger.getInstance(javaClass)

  init {
    lifetime.onTermination { socketChannel.close() }
  }

  /** Runs on the channel before any frame, e.g. to negotiate with a proxy. */
  protected open fun prepareSocket(channel: SocketChannel) {
  }

  fun start() {
    // Must run before the first send or receive, because a proxy handshake consumes the channel's
    // first bytes.
    prepareSocket(socketChannel)
  }

  fun send(frame: ByteBuffer) {
    // The header is the payload length, so a 5-byte frame goes out as 0, 0, 0, 5 and then its
    // bytes; the flip makes those four bytes readable.
    socketChannel.writeAll(ByteBuffer.allocate(4).putInt(frame.remaining()).flip())
    socketChannel.writeAll(frame)
  }

  /** The next frame, or null when the peer has closed between frames. */
  fun receive(): ByteBuffer? {
    val header = ByteBuffer.allocate(4)
    if (!socketChannel.readAll(header)) {
      // Nothing read yet means the peer closed cleanly between frames.
      if (header.position() == 0) return null
      throw IOException("$name Connection closed inside a frame header")
    }
    val frame = ByteBuffer.allocate(header.getInt(0))
    if (!socketChannel.readAll(frame)) {
      throw IOException("$name Connection closed inside a frame")
    }
    // Resets the position to 0 so the caller reads the whole frame.
    return frame.flip()
  }
}
