/*
 * Converts each protocol-level connection state into the matching ConnectionStateKind, keeping the
 * failure cause for faulted states and the reason for declined ones.
 */
package com.intellij.platform.split.connection.impl.state

import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.intellij.platform.split.connection.protocol.ConnectionState
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
fun mapWireStateToConnectionStateKind(wireState: ConnectionState): ConnectionStateKind {
    // With no else branch, this compiles only while every ConnectionState subtype has a case.
    return when (wireState) {
        is ConnectionState.NOT_CONNECTED -> ConnectionStateKind.NotConnected
        is ConnectionState.CONNECTED -> ConnectionStateKind.Connected
        is ConnectionState.CLOSED -> ConnectionStateKind.Closed
        is ConnectionState.FAULTED -> ConnectionStateKind.Faulted(wireState.throwable)
        is ConnectionState.DECLINED -> ConnectionStateKind.Declined(wireState.reason)
    }
}
