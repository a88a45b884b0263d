package com.zennelor.glasses.core

import androidx.startup.InitializationProvider
import com.zennelor.glasses.brilliant.ZennelorBrilliant
import com.zennelor.glasses.htc.ZennelorHtc
import com.zennelor.glasses.meta.ZennelorMeta
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    /**
     * Robolectric creates the application but not the manifest's content providers; Android creates
     * them at process start, before Application.onCreate. This does that step for the merged
     * manifest's androidx.startup provider, whose onCreate runs every initializer named there.
     */
    @Test
    fun startingTheAppProviderRunsTheVendorInitializers() {
        ZennelorBrilliant.unregister()
        ZennelorHtc.unregister()
        ZennelorMeta.unregister()
        val vendors = listOf(GlassesVendor.BRILLIANT, GlassesVendor.HTC, GlassesVendor.META).map { it.wireId }
        assertFalse(VendorTransports.reachableVendorIds().any { it in vendors })

        Robolectric.setupContentProvider(InitializationProvider::class.java)

        val ids = VendorTransports.reachableVendorIds()
        assertTrue(ids.toString(), ids.containsAll(vendors))
    }
}
