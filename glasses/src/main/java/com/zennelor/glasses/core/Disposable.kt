package com.zennelor.glasses.core

/**
 * Call destroy() to release the object.
 *
 * Use destroy(vararg args) to destroy multiple objects at once.
 * Only entries implementing this interface are acted on; others are skipped.
 */
fun interface Disposable {
    fun destroy()

    companion object {
        fun destroy(vararg args: Any?) {
            for (arg in args) {
                // Entries are destroyed in argument order; an exception from one destroy stops the
                // remaining ones.
                if (arg is Disposable) arg.destroy()
            }
        }
    }
}
