// Stand-in for the host platform's extension points: the host adds the extensions it loaded.
package com.intellij.openapi.extensions

class ExtensionPointName<T : Any>(val name: String) {
  /**
   * Mutable here so tests can register extensions; the platform's list is read-only.
   */
  val extensionList: MutableList<T> = ArrayList()
}
