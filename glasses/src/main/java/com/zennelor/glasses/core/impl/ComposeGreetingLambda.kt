/*
 * Provides a suspend lambda that ignores both arguments and always returns "ok".
 */
package com.zennelor.glasses.core.impl

internal val composeGreetingLambda: suspend (String, String) -> String = { _, _ -> "ok" }
