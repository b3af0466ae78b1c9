package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.extensions.ExtensionPointName
import java.nio.file.Path

/** Supplies Quiche binaries when running from sources; implemented by the optional dev-sources module. */
interface QuicheDevSourcesBinariesProvider {
  /**
   * May throw; when running from sources, the locator turns that into an IllegalStateException.
   */
  fun getDebugBinariesDirectory(): Path

  companion object {
    val EP_NAME: ExtensionPointName<QuicheDevSourcesBinariesProvider> =
      ExtensionPointName("com.intellij.platform.split.connection.quicheDevSourcesBinariesProvider")
  }
}
