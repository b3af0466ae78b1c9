package com.intellij.platform.split.connection.util

/** The lowest [size] bytes of this value, most significant first, as ByteBuffer reads them back. */
fun Int.toByteArray(size: Int): ByteArray = ByteArray(size) { i -> (this shr (8 * (size - 1 - i))).toByte() }
