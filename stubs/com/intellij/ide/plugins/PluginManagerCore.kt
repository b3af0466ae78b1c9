// Stand-in for the host platform's PluginManagerCore: the host says whether it runs from sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  var runningFromSources: Boolean = false

  fun isRunningFromSources(): Boolean = runningFromSources
}
