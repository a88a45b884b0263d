/*
 * Pairs a mutable id with a url, compared by value as a data class.
 */
package com.zennelor.glasses.core

data class HostedAsset(
    var id: String,
    var url: String,
) {
    companion object
}
