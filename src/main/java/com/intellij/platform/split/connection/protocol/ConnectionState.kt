/*
 * The same five states on the wire side; FAULTED and DECLINED are plain classes, so their
 * instances compare by identity, not by what they hold.
 */
package com.intellij.platform.split.connection.protocol

import com.intellij.platform.split.connection.ConnectionDeclineReason

sealed class ConnectionState {
  object NOT_CONNECTED : ConnectionState()
  object CONNECTED : ConnectionState()
  object CLOSED : ConnectionState()
  class FAULTED(val throwable: Throwable) : ConnectionState()
  class DECLINED(val reason: ConnectionDeclineReason) : ConnectionState()
}
