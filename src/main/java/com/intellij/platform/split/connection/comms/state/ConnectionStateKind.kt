/*
 * Connection states for callers; as data classes, Faulted and Declined compare equal when they
 * hold equal throwables or the same reason.
 */
package com.intellij.platform.split.connection.comms.state

import com.intellij.platform.split.connection.ConnectionDeclineReason

sealed class ConnectionStateKind {
  data object NotConnected : ConnectionStateKind()
  data object Connected : ConnectionStateKind()
  data object Closed : ConnectionStateKind()
  data class Faulted(val throwable: Throwable) : ConnectionStateKind()
  data class Declined(val reason: ConnectionDeclineReason) : ConnectionStateKind()
}
