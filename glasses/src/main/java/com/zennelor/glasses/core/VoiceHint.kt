/*
 * Holds one hint's mutable fields; data-class equality tracks their current values.
 */
package com.zennelor.glasses.core

data class VoiceHint (
    var `id`: String, 
    var `phrase`: String, 
    var `label`: String, 
    var `stops`: List<String>, 
    var `isActive`: Boolean, 
    var `hasHandler`: Boolean
) {
    companion object
}
