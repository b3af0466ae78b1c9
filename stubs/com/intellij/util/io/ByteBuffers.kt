// Stand-in for the host platform's ByteBuffer helper.
package com.intellij.util.io

import java.nio.ByteBuffer

/** The bytes from position to limit; the buffer's position is left as it is. */
fun ByteBuffer.toByteArray(): ByteArray = ByteArray(remaining()).also { duplicate().get(it) }
