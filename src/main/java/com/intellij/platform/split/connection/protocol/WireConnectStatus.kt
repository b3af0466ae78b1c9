package com.intellij.platform.split.connection.protocol

/** Status code carried by a system frame, right after its -1 ack. */
enum class WireConnectStatus(val code: Int) {
  ACCEPTED(1),
  DECLINED(2),
  JOIN_PIN(3),
  PASSWORD_REQUIRED(4),
  SESSION_TOKEN(5),
  WIRE_EXIST(6),
  TRANSPORT_ACCEPTANCE(7),
  TRANSPORT_INDEX(8),
  CURRENT_CONFIRMED_FRAME_ACK(9),
  FORCE_TERMINATE_WIRE(10);

  companion object {
    /**
     * Null for an unknown code; the decoder then keeps the frame as a plain SystemMessageFrame.
     */
    fun findByCode(code: Int): WireConnectStatus? = entries.find { it.code == code }
  }
}
