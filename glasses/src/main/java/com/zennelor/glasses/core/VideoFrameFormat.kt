/*
 * Names the encodings a streamed video frame may use; VideoFrameConfig defaults to JPEG.
 */
package com.zennelor.glasses.core

enum class VideoFrameFormat { JPEG, RAW_YUV }
