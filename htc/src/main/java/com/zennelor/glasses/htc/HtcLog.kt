/*
 * Writes HTC diagnostics to Android's log as "area|message" under one tag.
 */
package com.zennelor.glasses.htc

import android.util.Log

/** HTC/Eagle diagnostics logged under a single tag; logging failures are swallowed. */
internal object HtcLog {
  const val TAG = "ZennelorHtc"

  fun i(area: String, message: String) {
    // runCatching keeps any logging exception away from callers.
    runCatching { Log.i(TAG, "$area|$message") }
  }

  fun w(area: String, message: String) {
    runCatching { Log.w(TAG, "$area|$message") }
  }
}
