/*
 * Calls ZennelorBrilliant.register() when androidx.startup runs initializers at process start. No
 * other initializer needs to run first.
 */
package com.zennelor.glasses.brilliant

import android.content.Context
import androidx.startup.Initializer

/**
 * Registers [ZennelorBrilliant] on process start through `androidx.startup`.
 */
public class BrilliantStartup : Initializer<Unit> {
    override fun create(context: Context) {
        ZennelorBrilliant.register()
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
