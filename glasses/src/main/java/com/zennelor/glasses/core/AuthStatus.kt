/*
 * Models three authorization states, and only the error state carries its cause.
 */
package com.zennelor.glasses.core

/**
 * Connection authorization status.
 */
sealed interface AuthStatus {
    data object Authorized : AuthStatus
    data object Required : AuthStatus
    data class Error(val cause: Throwable) : AuthStatus
}
