/*
 * Pins the order in which QuicheBinariesLocator.librarySearchRoot picks a folder, by setting the
 * host's sources flag, provider list, loaded plugins and home directly. From sources, only the
 * first provider's directory counts. Otherwise a plugin whose class loader loaded the locator
 * decides alone. Failing that, home/lib/quiche-native wins over plugins/cwm-plugin/quiche-native.
 * Where no candidate exists, the lookup throws IllegalStateException.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.PathManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class QuicheBinariesLocatorTest {
  @TempDir
  lateinit var home: Path

  /**
   * This is the extension point's single shared list, so additions persist across tests unless
   * cleared.
   */
  private val providers = QuicheDevSourcesBinariesProvider.EP_NAME.extensionList

  @BeforeEach
  fun resetHost() {
    // Every object reset here is a singleton, so without this a previous test's state would leak
    // in.
    PluginManagerCore.runningFromSources = false
    providers.clear()
    PluginManager.loadedPlugins.clear()
    PathManager.homePath = home.toString()
  }

  /**
   * The directory is computed at lookup time, so a provider can also throw instead of returning.
   */
  private fun provider(directory: () -> Path) = object : QuicheDevSourcesBinariesProvider {
    override fun getDebugBinariesDirectory(): Path = directory()
  }

  @Test
  fun `from sources takes the folder of the first provider`() {
    PluginManagerCore.runningFromSources = true
    // Running from sources with no provider fails rather than falling back to lib.
    assertThrows<IllegalStateException> { QuicheBinariesLocator.librarySearchRoot }

    providers.add(provider { throw IOException("offline") })
    // The provider's IOException surfaces as an IllegalStateException with this fixed message.
    assertEquals("Failed to download Quiche", assertThrows<IllegalStateException> { QuicheBinariesLocator.librarySearchRoot }.message)

    // Replaced in place so it stays the first provider.
    providers[0] = provider { home }
    // The directory exists but holds no quiche.dll yet, which is rejected with
    // IllegalArgumentException.
    assertThrows<IllegalArgumentException> { QuicheBinariesLocator.librarySearchRoot }
    Files.createFile(home.resolve("quiche.dll"))
    assertEquals(home, QuicheBinariesLocator.librarySearchRoot)
  }

  @Test
  fun `a plugin holding the class takes its own quiche-native folder`() {
    Files.createDirectories(home.resolve("lib/quiche-native"))
    // getPluginByClass matches by class loader identity, and this descriptor shares the locator's
    // loader.
    PluginManager.loadedPlugins.add(PluginDescriptor("test.plugin", home.resolve("plugin"), QuicheBinariesLocator::class.java.classLoader))
    // lib/quiche-native exists yet the lookup fails, so a matching plugin's folder is the only one
    // tried.
    assertThrows<IllegalStateException> { QuicheBinariesLocator.librarySearchRoot }

    val native = Files.createDirectories(home.resolve("plugin/quiche-native"))
    assertEquals(native, QuicheBinariesLocator.librarySearchRoot)
  }

  @Test
  fun `the lib folder wins over the embedded client plugin`() {
    // An empty home fails with IllegalStateException.
    assertThrows<IllegalStateException> { QuicheBinariesLocator.librarySearchRoot }

    val embedded = Files.createDirectories(home.resolve("plugins/cwm-plugin/quiche-native"))
    assertEquals(embedded, QuicheBinariesLocator.librarySearchRoot)

    val lib = Files.createDirectories(home.resolve("lib/quiche-native"))
    assertEquals(lib, QuicheBinariesLocator.librarySearchRoot)
  }
}
