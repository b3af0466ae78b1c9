// Stand-in for the host platform's PluginManager: the host lists the plugins it loaded, each by
// its class loader.
package com.intellij.ide.plugins

import java.nio.file.Path

class PluginDescriptor(val pluginId: String, val pluginPath: Path?, val pluginClassLoader: ClassLoader)

object PluginManager {
  val loadedPlugins: MutableList<PluginDescriptor> = ArrayList()

  fun getPluginByClass(aClass: Class<*>): PluginDescriptor? =
    loadedPlugins.find { it.pluginClassLoader === aClass.classLoader }
}
