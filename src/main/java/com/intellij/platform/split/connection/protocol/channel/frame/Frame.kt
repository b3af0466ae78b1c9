/*
 * Frame kinds a channel decodes: an empty ping, a message with its ack, confirmed frame number and
 * payload, and system frames. Each SystemMessageFrame subclass fixes one WireConnectStatus, so a
 * decoder can hand back a typed frame while callers that need only status and data read them
 * through the base class. AcceptedFrame and DeclinedFrame always carry an empty payload.
 */
package com.intellij.platform.split.connection.protocol.channel.frame

import com.intellij.platform.split.connection.protocol.WireConnectStatus

sealed class Frame

class PingFrame : Frame()

/**
 * FrameFactoryTest builds one from two four-byte ints, ack then confirmed frame number, followed
 * by the payload.
 */
class MessageFrame(val ack: Int, val confirmedFrameNumber: Int, val data: ByteArray) : Frame()

/** A frame of ack -1; [status] is null for a code this side doesn't know. */
open class SystemMessageFrame(val status: WireConnectStatus?, val data: ByteArray) : Frame()

class AcceptedFrame : SystemMessageFrame(WireConnectStatus.ACCEPTED, ByteArray(0))

class DeclinedFrame : SystemMessageFrame(WireConnectStatus.DECLINED, ByteArray(0))

class JoinPinFrame(data: ByteArray) : SystemMessageFrame(WireConnectStatus.JOIN_PIN, data)

class PasswordRequiredFrame(data: ByteArray) : SystemMessageFrame(WireConnectStatus.PASSWORD_REQUIRED, data)

class SessionTokenFrame(data: ByteArray) : SystemMessageFrame(WireConnectStatus.SESSION_TOKEN, data)

class WireExistFrame(data: ByteArray) : SystemMessageFrame(WireConnectStatus.WIRE_EXIST, data)

class TransportAcceptanceFrame(data: ByteArray) : SystemMessageFrame(WireConnectStatus.TRANSPORT_ACCEPTANCE, data)

class TransportIndexFrame(data: ByteArray) : SystemMessageFrame(WireConnectStatus.TRANSPORT_INDEX, data)

class CurrentConfirmationFrame(data: ByteArray) : SystemMessageFrame(WireConnectStatus.CURRENT_CONFIRMED_FRAME_ACK, data)

class ForceTerminateWireFrame(data: ByteArray) : SystemMessageFrame(WireConnectStatus.FORCE_TERMINATE_WIRE, data)
