/*
 * androidx.startup runs create at launch to register HTC support; no other initializer must run
 * first.
 */
package com.zennelor.glasses.htc

import android.content.Context
import androidx.startup.Initializer

/** Auto-registers HTC/Eagle when `:glasses-htc` is on the classpath. */
class HtcStartup : Initializer<Unit> {
  override fun create(context: Context) {
    ZennelorHtc.register()
  }

  override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
