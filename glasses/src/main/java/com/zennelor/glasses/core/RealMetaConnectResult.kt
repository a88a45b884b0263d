/*
 * Models a connection outcome: Ok is one shared object with no data, while Err carries a
 * ConnectError.
 */
package com.zennelor.glasses.core

sealed class RealMetaConnectResult {
    object Ok : RealMetaConnectResult()

    data class Err(val error: ConnectError) : RealMetaConnectResult() {
        companion object
    }

    companion object
}
