// Stand-in for the maker's annotations jar: only the marker that this code uses.
package org.jetbrains.annotations

object ApiStatus {
  /** Marks API that is internal to the platform. */
  annotation class Internal
}
