package com.zennelor.glasses.core.impl

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import com.zennelor.glasses.core.EnvironmentClassification

/**
 * Decides whether the running APK looks like a development / beta / production
 * build. See [EnvironmentClassification] for semantics.
 *
 * Decision order (first match wins):
 * 1. No `Context`                                                  → UNKNOWN
 * 2. Debuggable APK (`ApplicationInfo.FLAG_DEBUGGABLE`)            → LOOKS_DEVELOPMENT
 * 3. Emulator (`Build` fingerprint / hardware / product / model)   → LOOKS_DEVELOPMENT
 * 4. Installer in [KNOWN_PROD_INSTALLERS]                          → LOOKS_PRODUCTION
 * 5. Installer in [KNOWN_BETA_INSTALLERS]                          → LOOKS_BETA
 * 6. Installer absent / `null`                                     → LOOKS_BETA
 * 7. Any other installer                                           → UNKNOWN
 *
 * The classifier is best-effort: a probe that throws is treated as "not detected".
 */
object EnvironmentClassifier {

    /** Installer package names we treat as production app stores. */
    private val KNOWN_PROD_INSTALLERS: Set<String> = setOf(
        "com.android.vending",
        "com.amazon.venezia",
        "com.huawei.appmarket",
        "com.sec.android.app.samsungapps",
        "com.xiaomi.mipicks",
        "com.oppo.market",
        "com.vivo.appstore",
    )

    /** Installer package names we treat as beta / sideloading channels. */
    private val KNOWN_BETA_INSTALLERS: Set<String> = setOf(
        "org.fdroid.fdroid",
        "com.google.android.feedback",
    )

    /**
     * Best-effort classification of this APK. Returns
     * [EnvironmentClassification.UNKNOWN] when no [context] is supplied.
     *
     * The supplied [context] is used only for read-only metadata lookups
     * (`ApplicationInfo`, `PackageManager`). No state is retained between calls
     * beyond what the OS already holds.
     */
    fun classify(context: Context?): EnvironmentClassification {
        if (context == null) return EnvironmentClassification.UNKNOWN
        // Run each platform probe behind its own `runCatching` so a thrown
        // exception in one degrades just that lane to "not detected",
        // leaving the remaining lanes to drive the decision.
        val isDebuggable = runCatching {
            val flags = context.applicationInfo.flags
            (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }.getOrDefault(false)
        // Checked before the installer, so a debuggable build installed from a store still counts
        // as development.
        if (isDebuggable) return EnvironmentClassification.LOOKS_DEVELOPMENT
        // Matching is case-sensitive prefix/substring only; an emulator image that matches none of
        // these falls through to the installer checks.
        if (isLikelyEmulator()) return EnvironmentClassification.LOOKS_DEVELOPMENT
        val installer = readInstallerPackage(context)
        return when {
            // A null installer is in neither set and reaches the `null` branch below.
            installer in KNOWN_PROD_INSTALLERS -> EnvironmentClassification.LOOKS_PRODUCTION
            installer in KNOWN_BETA_INSTALLERS -> EnvironmentClassification.LOOKS_BETA
            // Sideloaded installs (no installer), and any probe that threw on both lanes, land
            // here as beta.
            installer == null -> EnvironmentClassification.LOOKS_BETA
            else -> EnvironmentClassification.UNKNOWN
        }
    }

    /**
     * Read the installer package name.
     *
     * `PackageManager.getInstallSourceInfo` is preferred; the legacy
     * `getInstallerPackageName` is the fallback when it throws. A throw on
     * both lanes yields `null` here (no installer detected), which `classify`
     * treats as a beta channel.
     */
    @Suppress("DEPRECATION")
    private fun readInstallerPackage(context: Context): String? {
        val pkg = context.packageName
        return runCatching {
            // This call is missing below API 30. The resulting error is caught and sends the read
            // to the legacy call. A null result here is returned as is, without trying the legacy
            // call.
            context.packageManager.getInstallSourceInfo(pkg).initiatingPackageName
        }.recoverCatching {
            context.packageManager.getInstallerPackageName(pkg)
        }.getOrNull()
    }

    /**
     * Heuristic emulator detection from the `Build` identification fields.
     */
    private fun isLikelyEmulator(): Boolean = runCatching {
        val fp = Build.FINGERPRINT
        // A throw from any `Build` field counts as "not an emulator".
        fp.startsWith("generic") ||
            fp.startsWith("unknown") ||
            Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.PRODUCT.contains("sdk_gphone") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for")
    }.getOrDefault(false)
}
