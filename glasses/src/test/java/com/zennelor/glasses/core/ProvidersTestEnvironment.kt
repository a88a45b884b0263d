package com.zennelor.glasses.core

import javax.inject.Named
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.ShadowProvider
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric's test environment with Android's application start: the manifest's content providers
 * are created before Application.onCreate, so androidx.startup's InitializationProvider runs the
 * initializers the parts' manifests name. Robolectric only does this when asked; it finds [Spec]
 * through `META-INF/services/org.robolectric.internal.AndroidSandbox$TestEnvironmentSpec`.
 */
class ProvidersTestEnvironment(
    @Named("runtimeSdk") runtimeSdk: Sdk,
    @Named("compileSdk") compileSdk: Sdk,
    shadowProviders: Array<ShadowProvider>,
    lifecyclePlugins: Array<TestEnvironmentLifecyclePlugin>,
) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins) {
    init {
        setInstallContentProviders(true)
    }

    class Spec : AndroidSandbox.TestEnvironmentSpec(ProvidersTestEnvironment::class.java)
}
