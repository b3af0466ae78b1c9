/*
 * Checks that mapWireStateToConnectionStateKind turns each wire state into its matching kind and
 * passes the same throwable and decline reason through.
 */
package com.intellij.platform.split.connection.impl.state

import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.platform.split.connection.comms.state.ConnectionStateKind
import com.intellij.platform.split.connection.protocol.ConnectionState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.IOException

class ConnectionStateUtilTest {
  @Test
  fun `maps each wire state to its kind, carrying throwable and reason`() {
    // IOException keeps Object identity equality, so the expected Faulted matches only if the
    // mapping carries this very instance.
    val throwable = IOException("link lost")
    val reason = ConnectionDeclineReason.TOO_MANY_CONNECTIONS
    val wireStates = listOf(ConnectionState.NOT_CONNECTED, ConnectionState.CONNECTED, ConnectionState.CLOSED,
                            ConnectionState.FAULTED(throwable), ConnectionState.DECLINED(reason))
    // The lists compare element by element with equals, which the data objects and data classes of
    // ConnectionStateKind define.
    assertEquals(listOf(ConnectionStateKind.NotConnected, ConnectionStateKind.Connected, ConnectionStateKind.Closed,
                        ConnectionStateKind.Faulted(throwable), ConnectionStateKind.Declined(reason)),
                 wireStates.map(::mapWireStateToConnectionStateKind))
  }
}
