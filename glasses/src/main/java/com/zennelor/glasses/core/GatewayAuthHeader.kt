package com.zennelor.glasses.core

/** One header the realtime gateway needs on its requests. */
data class GatewayAuthHeader(val name: String, val value: String) {
    companion object
}
