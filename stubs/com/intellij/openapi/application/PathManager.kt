// Stand-in for the host platform's PathManager: lib/ and plugins/ under a home folder the host sets.
package com.intellij.openapi.application

import kotlin.io.path.Path

object PathManager {
  var homePath: String = System.getProperty("user.dir")

  fun getLibPath(): String = Path(homePath, "lib").toString()

  fun getPreInstalledPluginsPath(): String = Path(homePath, "plugins").toString()
}
