package com.zennelor.glasses.brilliant

import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.GlassesVendor
import com.zennelor.glasses.core.VendorTransports
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.stubs.brilliant.BrilliantGlassesStandIn
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrilliantStartupTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The startup initializer registers the factory; it is eligible only once a Frame or Halo is
     * bonded. It is run directly: androidx.startup's AppInitializer keeps the initializers it ran
     * in a process-wide singleton, which outlives one test (core's StartupTest runs the provider).
     */
    @Test
    fun startupRegistersFactoryEligibleWithBondedGlasses() {
        ZennelorBrilliant.unregister()
        BrilliantStartup().create(app)
        assertTrue(GlassesVendor.BRILLIANT.wireId in VendorTransports.reachableVendorIds())
        val factory = BrilliantTransportFactory()
        val config = ZennelorConfig(applicationContext = app)
        assertNull(factory.createIfEligible(config, EventLogger()))
        val glasses = BrilliantGlassesStandIn(name = "Frame 7C").install(app)
        assertTrue(factory.createIfEligible(config, EventLogger()) is BrilliantTransport)
        glasses.close()
    }
}
