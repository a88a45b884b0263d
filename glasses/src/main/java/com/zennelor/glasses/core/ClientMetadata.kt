/*
 * Mutable record of the client's sdk, sdkVersion, platform and reachableVendors list.
 */
package com.zennelor.glasses.core

public data class ClientMetadata(
    public var sdk: String,
    public var sdkVersion: String,
    public var platform: String,
    public var reachableVendors: List<String>
) {
    public companion object
}
