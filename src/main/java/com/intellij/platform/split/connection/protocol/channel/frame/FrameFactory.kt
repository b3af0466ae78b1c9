/*
 * Decodes incoming byte buffers into Frame instances and builds outgoing control frames whose
 * payload is an encoded integer. Decoding starts from position zero. An empty buffer is a ping.
 * Otherwise the first int picks the layout: -1 marks a connection-control frame whose next int is
 * a WireConnectStatus code, and any other value marks a message frame carrying a confirmed frame
 * number and a payload. The create functions encode booleans as 1 or 0 with
 * WIRE_STATE_VALUE_BUFFER_SIZE and other integers with INT_VALUE_BUFFER_SIZE. The reified helpers
 * cast to or test for frame types.
 */
package com.intellij.platform.split.connection.protocol.channel.frame

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.platform.split.connection.protocol.WireConnectStatus
import com.intellij.platform.split.connection.util.toByteArray
import com.intellij.util.io.toByteArray
import java.nio.ByteBuffer

private val logger: Logger = Logger.getInstance(FrameFactory::class.java)

object FrameFactory {
  const val WIRE_STATE_VALUE_BUFFER_SIZE: Int = 1
  private const val INT_VALUE_BUFFER_SIZE = 4

  // Every empty buffer decodes to this same instance.
  val PING_FRAME: PingFrame = PingFrame()

  private fun getFrame(buffer: ByteBuffer): Frame {
    // rewind sets the position to 0 and leaves the limit alone, so remaining() covers the whole
    // content even if the buffer was already partly read.
    buffer.rewind() // Just to be sure we're at the beginning of fresh buffer
    val frameLength = buffer.remaining()
    if (logger.isTraceEnabled) {
      logger.trace("Get a new byte buffer of size: $frameLength. Going to define an exact Frame instance.")
    }
    if (frameLength == 0) {
      // Ping does not need any state, so we can reuse a single instance
      return PING_FRAME
    }

    // getInt reads four bytes, so a non-empty buffer shorter than four bytes throws
    // BufferUnderflowException.
    val ack = buffer.getInt()
    return if (ack == -1) {
      // The slice starts right after the ack int and has its own position, so reading from it does
      // not move buffer.
      val data = buffer.slice()
      val connectStatusCode = data.getInt()

      val connectStatus = WireConnectStatus.findByCode(connectStatusCode)
      // Everything after the status int becomes the payload; ACCEPTED and DECLINED frames ignore
      // it.
      val dataBytes = data.slice().toByteArray()

      when (connectStatus) {
        WireConnectStatus.ACCEPTED -> AcceptedFrame()
        WireConnectStatus.JOIN_PIN -> JoinPinFrame(dataBytes)
        WireConnectStatus.PASSWORD_REQUIRED -> PasswordRequiredFrame(dataBytes)
        WireConnectStatus.SESSION_TOKEN -> SessionTokenFrame(dataBytes)
        WireConnectStatus.WIRE_EXIST -> WireExistFrame(dataBytes)
        WireConnectStatus.TRANSPORT_ACCEPTANCE -> TransportAcceptanceFrame(dataBytes)
        WireConnectStatus.TRANSPORT_INDEX -> TransportIndexFrame(dataBytes)
        WireConnectStatus.CURRENT_CONFIRMED_FRAME_ACK -> CurrentConfirmationFrame(dataBytes)
        WireConnectStatus.DECLINED -> DeclinedFrame()
        WireConnectStatus.FORCE_TERMINATE_WIRE -> ForceTerminateWireFrame(dataBytes)
        else -> SystemMessageFrame(connectStatus, dataBytes)
      }
    }
    else {
      // Message layout: ack int, confirmed frame number int, then payload, so a 12-byte buffer
      // yields a 4-byte payload.
      val confirmedFrameNumber = buffer.getInt()

      val data = buffer.slice()

      MessageFrame(ack, confirmedFrameNumber, data.toByteArray())
    }
  }

  fun createWireExistFrame(exists: Boolean): WireExistFrame {
    val intValue = if (exists) 1 else 0
    val buffer = intValue.toByteArray(WIRE_STATE_VALUE_BUFFER_SIZE)
    return WireExistFrame(buffer)
  }

  fun createTransportIndexFrame(index: Int): TransportIndexFrame {
    val buffer = index.toByteArray(INT_VALUE_BUFFER_SIZE)
    return TransportIndexFrame(buffer)
  }

  fun createTransportAcceptanceFrame(accepted: Boolean): TransportAcceptanceFrame {
    val intValue = if (accepted) 1 else 0
    val buffer = intValue.toByteArray(WIRE_STATE_VALUE_BUFFER_SIZE)
    return TransportAcceptanceFrame(buffer)
  }

  fun createCurrentConfirmationFrame(number: Int): CurrentConfirmationFrame {
    val buffer = number.toByteArray(INT_VALUE_BUFFER_SIZE)
    return CurrentConfirmationFrame(buffer)
  }

  // The enum ordinal is sent, so both sides must declare ConnectionDeclineReason constants in the
  // same order.
  fun createForceTerminateWireFrame(reason: ConnectionDeclineReason): ForceTerminateWireFrame {
    val buffer = reason.ordinal.toByteArray(INT_VALUE_BUFFER_SIZE)
    return ForceTerminateWireFrame(buffer)
  }

  // Throws IllegalStateException naming the expected type; asFrameOfType returns null instead, and
  // isFrameOfType only tests.
  inline fun <reified T : Frame> Frame.checkFrameType(): T =
    this as? T
    ?: throw IllegalStateException("Expected to get frame instance of <${T::class.java.simpleName}>, but received frame: $this")

  inline fun <reified T : Frame> Frame.asFrameOfType(): T? = this as? T

  inline fun <reified T : Frame> Frame.isFrameOfType(): Boolean = this is T

  fun Int.toByteArray(): ByteArray = toByteArray(INT_VALUE_BUFFER_SIZE)

  // Decoding entry point; it rewinds the receiver and leaves its position past the header ints it
  // read.
  fun ByteBuffer.toFrame(): Frame = getFrame(this)
}
