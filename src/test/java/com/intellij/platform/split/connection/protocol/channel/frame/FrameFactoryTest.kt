package com.intellij.platform.split.connection.protocol.channel.frame

import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.platform.split.connection.protocol.WireConnectStatus
import com.intellij.platform.split.connection.protocol.channel.frame.FrameFactory.checkFrameType
import com.intellij.platform.split.connection.protocol.channel.frame.FrameFactory.toFrame
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

class FrameFactoryTest {
  /**
   * Writes each int as four big-endian bytes, then the payload, and flips the buffer so toFrame
   * reads from position 0.
   */
  private fun decode(vararg ints: Int, payload: ByteArray = ByteArray(0)): Frame =
    ByteBuffer.allocate(4 * ints.size + payload.size).apply { ints.forEach { putInt(it) } }.put(payload).flip().toFrame()

  @Test
  fun `decodes ping, system and message frames`() {
    // An empty buffer decodes to the shared PING_FRAME instance, not a new one.
    assertSame(FrameFactory.PING_FRAME, decode())

    val joinPin = decode(-1, WireConnectStatus.JOIN_PIN.code, payload = byteArrayOf(7, 8))
    assertArrayEquals(byteArrayOf(7, 8), joinPin.checkFrameType<JoinPinFrame>().data)

    // Code 999 is not a known status, so the result is the base class with a null status and its
    // payload kept.
    val unknown = decode(-1, 999, payload = byteArrayOf(3))
    assertEquals(SystemMessageFrame::class, unknown::class)
    assertNull((unknown as SystemMessageFrame).status)

    val message = decode(5, 6, payload = byteArrayOf(1)).checkFrameType<MessageFrame>()
    assertEquals(listOf(5, 6), listOf(message.ack, message.confirmedFrameNumber))
    assertArrayEquals(byteArrayOf(1), message.data)

    // A lone 5 is not -1, so the decoder reads a confirmed frame number that is not there.
    assertThrows<BufferUnderflowException> { decode(5) }
  }

  @Test
  fun `builds system frame payloads`() {
    // Booleans encode as a single byte, 1 for true and 0 for false.
    assertArrayEquals(byteArrayOf(1), FrameFactory.createWireExistFrame(true).data)
    assertArrayEquals(byteArrayOf(0), FrameFactory.createTransportAcceptanceFrame(false).data)
    // 258 is 0x0102, written as four big-endian bytes: 0, 0, 1, 2.
    assertArrayEquals(byteArrayOf(0, 0, 1, 2), FrameFactory.createTransportIndexFrame(258).data)
    assertArrayEquals(byteArrayOf(0, 0, 0, 7), FrameFactory.createCurrentConfirmationFrame(7).data)
    // The reason is sent by ordinal, and WRONG_PASSWORD is ordinal 1.
    assertArrayEquals(byteArrayOf(0, 0, 0, 1), FrameFactory.createForceTerminateWireFrame(ConnectionDeclineReason.WRONG_PASSWORD).data)
    // checkFrameType throws IllegalStateException when the frame is not of the requested type.
    assertThrows<IllegalStateException> { FrameFactory.PING_FRAME.checkFrameType<MessageFrame>() }
  }
}
