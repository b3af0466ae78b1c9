/*
 * Tests the SOCKS5 side of ProxySocketStreamTransport, with the test acting as the proxy. Each
 * proxy reply is written and the output shut before start, so the transport reads the queued bytes
 * and then sees end of stream. The test asserts the exact request bytes, that the frames after the
 * handshake decode, and that refusals fail with IOException.
 */
package com.intellij.platform.split.connection.protocol.transport

import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

/** This test plays the SOCKS5 proxy: all it sends is queued before the transport starts. */
@Timeout(10)
class ProxySocketStreamTransportTest {
  private val lifetime = Lifetime()
  /**
   * Bound to loopback port 0 so the system picks a free port.
   */
  private val listener = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

  @AfterEach
  fun tearDown() {
    // Closes the accepted proxy ends that connect registered; the listener is not on the lifetime,
    // so it is closed separately.
    lifetime.terminate()
    listener.close()
  }

  private fun connect(target: InetSocketAddress, vararg replies: Int): Pair<ProxySocketStreamTransport, SocketChannel> {
    val channel = SocketChannel.open(listener.localAddress)
    val proxy = listener.accept()
    lifetime.onTermination { proxy.close() }
    // Replies are given as ints so that values such as 0xFF fit, and each is truncated to one
    // byte.
    proxy.writeAll(ByteBuffer.wrap(ByteArray(replies.size) { replies[it].toByte() }))
    // After the replies the transport reads end of stream, which is what makes a truncated frame
    // fail.
    proxy.shutdownOutput()
    return ProxySocketStreamTransport(lifetime, "test", channel, target) to proxy
  }

  /**
   * Blocks until size bytes have arrived.
   */
  private fun SocketChannel.read(size: Int): ByteArray = ByteBuffer.allocate(size).also { readAll(it) }.array()

  @Test
  fun `connects by name, reads the whole reply and then carries frames`() {
    // Method reply 5, 0 selects no authentication. The 10-byte connect reply is 5, 0, 0, type 1
    // (IPv4), four address bytes and port 80. Then comes a frame of length 2 with payload 7, 8,
    // then a header announcing 4 bytes of which only 1 arrives.
    val (transport, proxy) = connect(InetSocketAddress.createUnresolved("far.test", 50000),
                                     5, 0, 5, 0, 0, 1, 10, 0, 0, 1, 0, 80, /* a frame */ 0, 0, 0, 2, 7, 8, /* a cut one */ 0, 0, 0, 4, 1)
    transport.start()
    // Greeting 5, 1, 0 (one method, no authentication), then connect 5, 1, 0, type 3 (domain
    // name), length 8, the name and port 50000 as 0xC3 0x50, for 18 bytes in all.
    assertArrayEquals(byteArrayOf(5, 1, 0, 5, 1, 0, 3, 8, *"far.test".toByteArray(), 0xC3.toByte(), 0x50), proxy.read(18))
    // This frame decodes correctly only if the handshake consumed exactly the 10 reply bytes.
    assertArrayEquals(byteArrayOf(7, 8), transport.receive()!!.array())

    transport.send(ByteBuffer.wrap(byteArrayOf(9)))
    // A sent frame gains its four-byte length prefix.
    assertArrayEquals(byteArrayOf(0, 0, 0, 1, 9), proxy.read(5))
    // The stream ends after 1 of the 4 announced bytes, so receive throws instead of returning
    // null.
    assertThrows<IOException> { transport.receive() }
  }

  @Test
  fun `a refused connection or authentication method fails`() {
    val target = InetSocketAddress(InetAddress.getLoopbackAddress(), 80)
    // The reply code is 1 rather than 0, so start fails.
    val rejected = assertThrows<IOException> { connect(target, 5, 0, 5, 1, 0, 1, 0, 0, 0, 0, 0, 0).first.start() }
    assertTrue(rejected.message!!.startsWith("Proxy connection rejected"))
    // 0xFF as the chosen method means the proxy accepts none of the offered methods.
    val noAuth = assertThrows<IOException> { connect(target, 5, 0xFF).first.start() }
    assertTrue(noAuth.message!!.startsWith("Proxy authentication method not supported"))
  }
}
