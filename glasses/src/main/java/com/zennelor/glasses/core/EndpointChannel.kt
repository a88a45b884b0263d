package com.zennelor.glasses.core

/** Which backend host a request goes to. */
enum class EndpointChannel {
    TELEMETRY, OPERATIONAL, ATTEST;

    companion object
}
