package com.zennelor.glasses.core

/**
 * Nothing in the unused slot lets Ok or Err fit any ZennelorResult through covariance.
 */
sealed interface ZennelorResult<out S, out F> {
    data class Ok<out S>(val value: S) : ZennelorResult<S, Nothing>
    data class Err<out F>(val error: F) : ZennelorResult<Nothing, F>
}
