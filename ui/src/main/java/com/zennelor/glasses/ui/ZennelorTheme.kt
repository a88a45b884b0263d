package com.zennelor.glasses.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal exposing the host app's [Appearance] to any composable in
 * the library's UI subtree. Defaults to [Appearance.Default] so callers
 * outside [ZennelorTheme] (or previews) get a sensible theme.
 */
public val LocalZennelorAppearance: ProvidableCompositionLocal<Appearance> =
    staticCompositionLocalOf { Appearance.Default }

/**
 * Scope the host app's [Appearance] into the library's UI subtree. Wrap
 * any composable that mounts library UI (or your own composables that
 * want to match) in [ZennelorTheme]; it provides [appearance] through
 * [LocalZennelorAppearance] via [CompositionLocalProvider].
 *
 * Usage:
 *
 * ```
 * ZennelorTheme(appearance = myAppearance) {
 *     // library UI or matching composables
 * }
 * ```
 */
@Composable
public fun ZennelorTheme(
    appearance: Appearance = Appearance.Default,
    content: @Composable () -> Unit,
) {
    // Because the local is static, providing a different appearance recomposes the whole content
    // subtree, not only the composables that read it. That cost suits values that change rarely.
    CompositionLocalProvider(LocalZennelorAppearance provides appearance) {
        content()
    }
}
