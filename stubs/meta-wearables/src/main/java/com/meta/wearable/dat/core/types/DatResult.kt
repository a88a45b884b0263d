// Stand-in for the vendor's wearables SDK (not served): the called members only, written from the callers.
package com.meta.wearable.dat.core.types

/** Outcome of an SDK call: a value, or an error with the throwable that caused it (if any). */
sealed class DatResult<out T, out E> {
    data class Success<out T>(val value: T) : DatResult<T, Nothing>()
    data class Failure<out E>(val error: E, val cause: Throwable? = null) : DatResult<Nothing, E>()

    fun getOrNull(): T? = (this as? Success)?.value

    inline fun onSuccess(action: (T) -> Unit): DatResult<T, E> {
        if (this is Success) action(value)
        return this
    }

    inline fun onFailure(action: (E, Throwable?) -> Unit): DatResult<T, E> {
        if (this is Failure) action(error, cause)
        return this
    }
}

/** An SDK failure other than a capture error: a stable [code] and a readable [message]. */
data class WearablesError(val code: String, val message: String)
