package com.zennelor.glasses.core

/** Resolution and frame rate of a running stream. */
data class ActiveStreamInfo(val resolution: Resolution, val frameRate: Int)
