/*
 * Registers ZennelorMeta when androidx.startup runs this initializer at process start.
 */
package com.zennelor.glasses.meta

import android.content.Context
import androidx.startup.Initializer

/// androidx.startup initializer that registers ZennelorMeta at process start,
/// so no app code is needed for it.
class MetaStartup : Initializer<Unit> {
    override fun create(context: Context) {
        ZennelorMeta.register()
    }

    /**
     * Empty list: no other initializer has to run first.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
