// Stand-in for the rd library's Lifetime: the owner terminates it, which runs the registered actions.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private val actions = ArrayList<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    actions.add(action)
  }

  fun terminate() {
    actions.asReversed().forEach { it() }
    actions.clear()
  }
}
