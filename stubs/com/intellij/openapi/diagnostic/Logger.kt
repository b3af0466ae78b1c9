// Stand-in for the host platform's Logger: hands on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isTraceEnabled: Boolean
    get() = delegate.isLoggable(Level.FINEST)

  fun trace(message: String) = delegate.finest(message)

  fun debug(message: String) = delegate.fine(message)

  companion object {
    fun getInstance(aClass: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(aClass.name))
  }
}
