package com.zennelor.glasses.core

/** Browser simulator configuration. */
data class BrowserSimConfig(
    /** Client identity metadata. */
    var clientMetadata: ClientMetadata,
    /** Session URL to connect to initially, if any. */
    var initialSessionUrl: String?,
    /** Whether the client runs in pending mode. */
    var pendingMode: Boolean,
    /** Device install id, if known. */
    var deviceInstallId: String?,
    /** Base URL used in pending mode. */
    var pendingBaseUrl: String,
    /** Override for the host app package name; null when not set. */
    var hostAppPackageName: String?,
) {
    /**
     * Empty companion so extension functions can be declared on the type itself.
     */
    companion object
}
