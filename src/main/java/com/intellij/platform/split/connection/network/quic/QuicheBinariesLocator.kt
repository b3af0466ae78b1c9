/*
 * Finds the directory that holds the Quiche native libraries. The lookup runs again on every read
 * of librarySearchRoot. When running from sources, it asks the first registered dev-sources
 * provider for a debug directory and checks that quiche.dll is there or in its win32-x86-64
 * subdirectory. Otherwise, if this class belongs to a plugin, only that plugin's quiche-native
 * directory is accepted. Without a plugin, it tries the IDE lib directory and then the
 * pre-installed cwm-plugin directory. Every branch that finds nothing throws instead of returning.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.isDirectory

/**
 * Ordering of "binaries provider" search:
 * 1. By running from sources (dev mode or from a unit test)
 * 2. By using a plugin root path
 * 3. By looking in the IDE lib directory, then in the embedded client plugin
 * 4. Otherwise it throws an error
 */
internal object QuicheBinariesLocator {

  /**
   * A getter with no backing field, so each access repeats the provider call and the file-system
   * checks.
   */
  val librarySearchRoot: Path
    get() = run {
      val loadDirectly = PluginManagerCore.isRunningFromSources()
      if (loadDirectly) {
        val extensionList = QuicheDevSourcesBinariesProvider.EP_NAME.extensionList
        check(extensionList.isNotEmpty()) {
          buildString {
            append("Cannot resolve Quiche native binaries from sources: ")
            append("the optional 'intellij.platform.split.connection.devSources' content module isn't loaded. ")
            append("This product configuration doesn't bundle 'intellij.platform.commercial.dependencies'.")
          }
        }

        // Only the first extension is used when several are registered.
        val binaries = extensionList.first()
        // Any Throwable from the provider, errors included, is rethrown as IllegalStateException
        // with the original cause attached.
        val target = try {
          binaries.getDebugBinariesDirectory()
        }
        catch (e: Throwable) {
          throw IllegalStateException("Failed to download Quiche", e)
        }

        val libraryFile = target.resolve("quiche.dll")
        val binariesFile = target.resolve("win32-x86-64").resolve("quiche.dll")
        // require throws IllegalArgumentException when neither candidate file exists; the returned
        // directory is target itself, not the subdirectory.
        require(Files.exists(libraryFile) || Files.exists(binariesFile)) {
          "Internal error: $binariesFile or $libraryFile are both missing after extracting quiche bin"
        }
        target
      }
      else {
        val pluginDescriptor = PluginManager.getPluginByClass(QuicheBinariesLocator::class.java)
        // Once a plugin descriptor is found, it alone decides the result: a missing directory
        // there ends in error, and the lib paths below are never tried.
        if (pluginDescriptor != null) {
          val pluginRoot = pluginDescriptor.pluginPath
          checkNotNull(pluginRoot) {
            "Unable to find plugin path by plugin ${pluginDescriptor.pluginId}"
          }

          val target = pluginRoot.resolve(QUICHE_NATIVE_DIR_NAME)
          if (target.isDirectory()) {
            return@run target
          }

          error("Unable to find Quiche native libraries at $pluginRoot")
        }

        val libHome = Path(PathManager.getLibPath())
        val preInstalledPlugins = Path(PathManager.getPreInstalledPluginsPath())

        val libPath = libHome.resolve(QUICHE_NATIVE_DIR_NAME)
        val embeddedClientPath = preInstalledPlugins.resolve("cwm-plugin/$QUICHE_NATIVE_DIR_NAME")
        // If both directories exist, the lib directory wins.
        if (libPath.isDirectory()) {
          return@run libPath
        }
        else if (embeddedClientPath.isDirectory()) {
          return@run embeddedClientPath
        }
        else {
          error("Unable to find Quiche native libraries at $libPath and $embeddedClientPath")
        }
      }
    }
}

private const val QUICHE_NATIVE_DIR_NAME = "quiche-native"
