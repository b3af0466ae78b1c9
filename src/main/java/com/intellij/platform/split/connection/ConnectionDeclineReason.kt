package com.intellij.platform.split.connection

/**
 * Why a connection is declined or force-terminated. Sent over the wire by ordinal, so new reasons
 * go at the end.
 */
enum class ConnectionDeclineReason {
  DECLINED_BY_HOST,
  /**
   * Ordinal 1, so a force-terminate frame carries the bytes 0, 0, 0, 1.
   */
  WRONG_PASSWORD,
  TOO_MANY_CONNECTIONS,
  TERMINATED_BY_HOST,
}
