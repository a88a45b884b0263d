/*
 * JNA structure holding a Long handle and a nullable free callback; FieldOrder fixes this native
 * layout, and UniffiByValue passes it by value.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(
    @JvmField internal var `handle`: Long = 0.toLong(),
    @JvmField internal var `free`: UniffiForeignFutureFree? = null,
) : Structure() {
    class UniffiByValue(
        `handle`: Long = 0.toLong(),
        `free`: UniffiForeignFutureFree? = null,
    ) : UniffiForeignFuture(`handle`,`free`,), Structure.ByValue

   /**
    * Copies handle and free from other into this instance, field by field.
    */
   internal fun uniffiSetValue(other: UniffiForeignFuture) {
        `handle` = other.`handle`
        `free` = other.`free`
    }

}
