package com.intellij.platform.split.connection.protocol.transport

import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

class ProxySocketStreamTransport(
  lifetime: Lifetime,
  id: String,
  socketChannel: SocketChannel,
  private val remoteAddress: InetSocketAddress,
) : SocketStreamTransport(lifetime, id, socketChannel) {
  override fun prepareSocket(channel: SocketChannel) {
    logger.debug("$name Negotiating with proxy using SOCKS5 protocol")
    // large enough for a connect request carrying a 255-byte domain name
    val buf = ByteBuffer.allocate(1 + 1 + 1 + 1 + 1 + 255 + 2)
    val response = ByteBuffer.allocate(1 + 1 + 1 + 1 + 1 + 255 + 2)
    // protocol version
    buf.put(5)
    // number of authentication methods
    buf.put(1)
    // authentication method
    buf.put(0)
    buf.flip()
    channel.writeAll(buf)

    // Reading exactly two bytes leaves the next reply unread in the socket.
    response.limit(2)
    if (!channel.readAll(response))  {
      throw IOException("Didn't get proxy authentication method response")
    }
    if (response[0] != 5.toByte()) {
      throw IOException("Unsupported proxy SOCKS version: ${response[0]}")
    }
    if (response[1] != 0.toByte()) {
      throw IOException("Proxy authentication method not supported: ${response[1]}")
    }

    buf.clear()
    // protocol version
    buf.put(5)
    // command
    buf.put(1)
    // reserved
    buf.put(0)
    if (remoteAddress.isUnresolved) {
      // resolved address is not provided, to be resolved on proxy side
      // domain name
      buf.put(3)
      // The length field is a single byte, so longer names are cut to 255.
      val domainName = remoteAddress.hostName.take(255)
      buf.put(domainName.length.toByte())
      buf.put(domainName.toByteArray(Charsets.US_ASCII))
    } else {
      val addressType: Byte = when (remoteAddress.address) {
        is Inet4Address -> 1 // IPv4 address
        is Inet6Address -> 4 // IPv6 address
        else -> throw IOException("Unsupported address type: ${remoteAddress.address}")
      }
      buf.put(addressType)
      buf.put(remoteAddress.address.address)
    }
    // ByteBuffer writes big-endian, as SOCKS expects. Ports above 32767 wrap to negative shorts
    // but keep their bits, e.g. 65535 becomes 0xFFFF.
    buf.putShort(remoteAddress.port.toShort())
    buf.flip()
    channel.writeAll(buf)

    response.clear()
    // shortest possible reply: header + empty domain name + bound port
    response.limit(1 + 1 + 1 + 1 /* version, reply, reserved, address type */ + 1 /* domain name length */ + 2 /* bound port*/)
    if (!channel.readAll(response))  {
      throw IOException("Didn't get proxy connection response")
    }
    if (response[0] != 5.toByte()) {
      throw IOException("Unsupported proxy SOCKS version: ${response[0]}")
    }
    if (response[1] != 0.toByte()) {
      throw IOException("Proxy connection rejected, error code: ${response[1]}")
    }

    when (val addressType = response[3]) {
      1.toByte() -> response.limit(1 + 1 + 1 + 1 /* version, reply, reserved, address type */ + 4 /* ipv4 address */ + 2 /* bound port*/)
      4.toByte() -> response.limit(1 + 1 + 1 + 1 /* version, reply, reserved, address type */ + 16 /* ipv6 address */ + 2 /* bound port*/)
      3.toByte() -> {
        // toUByte keeps names longer than 127 bytes from becoming a negative length. This length
        // byte was already read by the 7-byte minimum.
        val domainNameLength = response[4].toUByte().toInt()
        response.limit(1 + 1 + 1 + 1 /* version, reply, reserved, address type */ + 1 /* domain name length */ + domainNameLength + 2 /* bound port*/)
      }
      else -> throw IOException("Unexpected bound address type returned by proxy: $addressType")
    }
    // The read resumes at position 7 and stops at the new limit, so the whole reply is consumed
    // and nothing after it is swallowed. For IPv4 that is 10 bytes in all, so 3 more are read.
    if (!channel.readAll(response))  {
      throw IOException("Incomplete proxy connection response")
    }
  }
}
