/*
 * Decides for each configuration whether to offer an HTC Eagle transport. A missing application
 * context yields null. Simulator eligibility is checked before the package query, so a simulator
 * works without Vive Connect. Otherwise some activity must answer the Vive Connect auth action.
 */
package com.zennelor.glasses.htc

import android.content.Context
import android.content.Intent
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.GlassesVendor
import com.zennelor.glasses.core.TransportChosen
import com.zennelor.glasses.core.VendorTransports

/**
 * Builds [HtcEagleTransport] only when HTC/Vive is plausibly present
 * (simulator eligible or Vive Connect installed); otherwise returns null.
 */
internal class HtcTransportFactory : VendorTransports.Factory {
  override val vendorId: String = GlassesVendor.HTC.wireId
  override val chosen: TransportChosen = TransportChosen.HTC_EAGLE
  override val priority: Int = 100

  override fun createIfEligible(
    config: ZennelorConfig,
    eventLogger: EventLogger,
  ): GlassesTransport? {
    val ctx: Context = config.applicationContext ?: return null
    if (HtcEagleAdapter.isSimulatorEligible(ctx)) return HtcEagleTransport(ctx, eventLogger)
    if (!isViveConnectInstalled(ctx)) return null
    return HtcEagleTransport(ctx, eventLogger)
  }

  private fun isViveConnectInstalled(context: Context): Boolean {
    val intent = Intent(VIVE_CONNECT_AUTH_ACTION)
    // If the PackageManager query throws, the result counts as no matches, so the factory returns
    // null instead of failing.
    val matches = runCatching {
      context.packageManager.queryIntentActivities(intent, 0)
    }.getOrDefault(emptyList())
    // Vive Connect counts as installed when at least one activity resolves the auth intent.
    return matches.isNotEmpty()
  }

  private companion object {
    const val VIVE_CONNECT_AUTH_ACTION = "com.htc.viveglass.action.AUTH"
  }
}
