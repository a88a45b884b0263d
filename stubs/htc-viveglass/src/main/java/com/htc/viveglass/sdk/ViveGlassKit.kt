// Stand-in for the HTC VIVE Glass SDK (not served): the client for real glasses, written from its
// callers. Not HTC's code.
package com.htc.viveglass.sdk

import android.content.Context
import android.content.Intent

/**
 * The client for the glasses paired in VIVE Connect. [connect] throws
 * [ViveGlassError.UnConnectedToServiceException] when no installed app answers VIVE Connect's auth
 * action; otherwise the paired glasses behave as [GlassesStandIn] describes.
 */
open class ViveGlassKit(context: Context) : GlassesStandIn(context) {
    override fun serviceError(): ViveGlassError? {
        val service = runCatching {
            appContext.packageManager.queryIntentActivities(Intent(AUTH_ACTION), 0)
        }.getOrDefault(emptyList())
        return if (service.isEmpty()) ViveGlassError.UnConnectedToServiceException() else null
    }

    private companion object {
        const val AUTH_ACTION = "com.htc.viveglass.action.AUTH"
    }
}
