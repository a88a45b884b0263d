package com.zennelor.glasses.meta

import com.meta.wearable.dat.display.Display
import com.meta.wearable.dat.display.types.DisplayState
import kotlinx.coroutines.flow.first

/**
 * Suspends until [opened] transitions to [DisplayState.STARTED] and returns
 * that state.
 */
internal suspend fun awaitDisplayStarted(opened: Display): DisplayState =
    opened.state.first { it == DisplayState.STARTED }
