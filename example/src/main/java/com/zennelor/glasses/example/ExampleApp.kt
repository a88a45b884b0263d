package com.zennelor.glasses.example

import android.app.Application
import com.zennelor.glasses.core.TransportChoice
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.glasses.core.ZennelorGlasses

/** The example app: one SDK instance for the process, on the local glasses simulator. */
class ExampleApp : Application() {
    lateinit var glasses: ZennelorGlasses
        private set

    override fun onCreate() {
        super.onCreate()
        glasses = ZennelorGlasses.create(
            ZennelorConfig(
                appId = "com.zennelor.glasses.example",
                applicationContext = this,
                transport = TransportChoice.Simulated.Local,
            ),
        )
    }
}
