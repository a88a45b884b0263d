/*
 * Checks that starting the test application, with the content providers that
 * ProvidersTestEnvironment installs, runs the three vendor startup initializers through
 * androidx.startup, and that each vendor is then listed as reachable.
 */
package com.zennelor.glasses.core

import androidx.startup.AppInitializer
import com.zennelor.glasses.brilliant.BrilliantStartup
import com.zennelor.glasses.htc.HtcStartup
import com.zennelor.glasses.meta.MetaStartup
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    /**
     * The application start (see [ProvidersTestEnvironment]) created the merged manifest's
     * androidx.startup provider, which ran every initializer named there: each vendor is registered.
     */
    @Test
    fun startingTheAppRunsTheVendorInitializersFromTheManifest() {
        val startup = AppInitializer.getInstance(RuntimeEnvironment.getApplication())
        for (initializer in listOf(BrilliantStartup::class.java, HtcStartup::class.java, MetaStartup::class.java)) {
            // isEagerlyInitialized is true only for initializers run during startup, not for those
            // created later on first use.
            assertTrue(initializer.simpleName, startup.isEagerlyInitialized(initializer))
        }
        val ids = VendorTransports.reachableVendorIds()
        // Vendors are compared by wire id; others may be present as well, hence containsAll.
        assertTrue(ids.toString(), ids.containsAll(listOf(GlassesVendor.BRILLIANT, GlassesVendor.HTC, GlassesVendor.META).map { it.wireId }))
    }
}
