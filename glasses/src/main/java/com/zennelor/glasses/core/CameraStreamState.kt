/*
 * Camera stream phases; CameraClient.streamState emits only IDLE by default.
 */
package com.zennelor.glasses.core

enum class CameraStreamState {
    IDLE,
    ARMING,
    STREAMING,
    PAUSED,
    STOPPING;

    companion object
}
