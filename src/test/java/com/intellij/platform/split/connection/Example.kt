/*
 * Drives the library end to end and prints the results. It first maps each wire state to its kind.
 * It then reaches a loopback listener through a running SOCKS5 proxy with a
 * ProxySocketStreamTransport, sends a ping, a system frame and a message frame, and decodes the
 * three frames the far end receives. Last, it points the host home at a temporary folder holding
 * lib/quiche-native and prints the Quiche search root.
 */
package com.intellij.platform.split.connection

import com.intellij.openapi.application.PathManager
import com.intellij.platform.split.connection.impl.state.mapWireStateToConnectionStateKind
import com.intellij.platform.split.connection.network.quic.QuicheBinariesLocator
import com.intellij.platform.split.connection.protocol.ConnectionState
import com.intellij.platform.split.connection.protocol.WireConnectStatus
import com.intellij.platform.split.connection.protocol.channel.frame.FrameFactory
import com.intellij.platform.split.connection.protocol.channel.frame.FrameFactory.toFrame
import com.intellij.platform.split.connection.protocol.channel.frame.MessageFrame
import com.intellij.platform.split.connection.protocol.channel.frame.SystemMessageFrame
import com.intellij.platform.split.connection.protocol.transport.ProxySocketStreamTransport
import com.intellij.platform.split.connection.protocol.transport.SocketStreamTransport
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files

/**
 * Uses the library as a caller would and prints what comes back. Arguments: the host and port of
 * a running SOCKS5 proxy, 127.0.0.1 1080 by default.
 */
fun main(args: Array<String>) {
  // A port argument that is not an integer makes toInt throw before any socket opens.
  val proxy = InetSocketAddress(args.getOrElse(0) { "127.0.0.1" }, args.getOrElse(1) { "1080" }.toInt())

  listOf(ConnectionState.NOT_CONNECTED, ConnectionState.CONNECTED, ConnectionState.CLOSED,
         ConnectionState.FAULTED(IOException("link lost")), ConnectionState.DECLINED(ConnectionDeclineReason.WRONG_PASSWORD))
    .forEach { println("wire ${it::class.simpleName} -> ${mapWireStateToConnectionStateKind(it)}") }

  // Terminating runs the registered actions in reverse order, so whatever registers last on this
  // lifetime closes first.
  val lifetime = Lifetime()
  try {
    // Port 0 lets the system pick a free port, which is read back from the socket below.
    val listener = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    lifetime.onTermination { listener.close() }
    // The address is left unresolved, so the proxy has to resolve localhost itself.
    val target = InetSocketAddress.createUnresolved("localhost", listener.socket().localPort)
    val client = ProxySocketStreamTransport(lifetime, "client", SocketChannel.open(proxy), target)
    // accept runs only after start, so the proxy's connection to the listener waits in the
    // listener's backlog until then.
    client.start()
    val farEnd = SocketStreamTransport(lifetime, "far-end", listener.accept())

    // Per FrameFactoryTest, index 2 becomes the four bytes 0, 0, 0, 2.
    val payload = FrameFactory.createTransportIndexFrame(2).data
    // An empty buffer sends only a zero length, which the far end decodes as a ping.
    client.send(ByteBuffer.allocate(0))
    // Ack -1 marks a system frame, then status code 8, then the four-byte payload, for 12 bytes in
    // all. flip rewinds the buffer so send writes it from the start.
    client.send(ByteBuffer.allocate(8 + payload.size).putInt(-1).putInt(WireConnectStatus.TRANSPORT_INDEX.code).put(payload).flip())
    // Ack 1 and confirmed frame 0 as big-endian ints, then the bytes of hello as payload.
    client.send(ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0, 0, 0, 0) + "hello".toByteArray()))
    // Exactly three frames were sent, so a fourth receive would block with both channels still
    // open.
    repeat(3) {
      // receive returns null only if the peer closes between frames, which this exchange does not
      // do.
      val frame = farEnd.receive()!!.toFrame()
      val details = when (frame) {
        is MessageFrame -> "ack ${frame.ack}, confirmed ${frame.confirmedFrameNumber}, payload ${frame.data.contentToString()}"
        is SystemMessageFrame -> "status ${frame.status}, payload ${frame.data.contentToString()}"
        else -> "no payload"
      }
      println("far end received ${frame::class.simpleName}: $details")
    }
  }
  finally {
    // This closes the listener even when the proxy or a send fails.
    lifetime.terminate()
  }

  // The search root is resolved from PathManager.homePath, so the home must be set before the
  // lookup. QuicheBinariesLocatorTest expects lib/quiche-native to be chosen when not running from
  // sources and no plugin holds the class.
  val home = Files.createTempDirectory("host-home")
  Files.createDirectories(home.resolve("lib/quiche-native"))
  PathManager.homePath = home.toString()
  println("Quiche library search root: ${QuicheBinariesLocator.librarySearchRoot}")
  home.toFile().deleteRecursively()
}
