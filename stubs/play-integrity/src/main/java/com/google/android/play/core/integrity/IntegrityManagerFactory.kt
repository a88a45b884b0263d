// Stand-in for Google Play Integrity, which needs Play services on a device to answer: the members
// the SDK calls, answering at once with a token computed from the request.
package com.google.android.play.core.integrity

import android.content.Context

/** Makes the [IntegrityManager] of an app. */
object IntegrityManagerFactory {
    @JvmStatic
    fun create(context: Context): IntegrityManager = IntegrityManager(context.packageName)
}
