/*
 * Holds file-private tuning constants: a display log tag, millisecond waits and timeouts for
 * registration, permission grants, session start, stream close, photo grab and camera activity,
 * plus distinct request codes 7401 to 7404 and video-stream arm retry settings.
 */
package com.zennelor.glasses.meta

// Log tag for Meta display diagnostics.
private const val DISPLAY_LOG_TAG: String = "ZennelorDisplay"

// --- Registration -------------------------------------------------------

private const val REGISTRATION_ACTIVITY_WAIT_MS: Long = 10000

private const val REGISTRATION_HINT_MS: Long = 15000

// --- Short-lived permission activities ----------------------------------

private const val BLUETOOTH_PERMISSION_REQUEST_CODE: Int = 7401
private const val BLUETOOTH_GRANT_WAIT_MS: Long = 30000
private const val CAMERA_PERMISSION_REQUEST_CODE: Int = 7402
private const val WEARABLES_CAMERA_REQUEST_CODE: Int = 7403
private const val RECORD_AUDIO_PERMISSION_REQUEST_CODE: Int = 7404
private const val CAMERA_GRANT_WAIT_MS: Long = 30000
private const val SESSION_START_WAIT_MS: Long = 8000
private const val STREAM_CLOSE_WAIT_MS: Long = 3000
private const val PHOTO_FRAME_GRAB_MS: Long = 8000

// Video-stream arm retry tuning.
private const val STREAM_START_TIMEOUT_MS: Long = 12000
private const val STREAM_ARM_ATTEMPTS: Int = 3
private const val STREAM_RETRY_SETTLE_MS: Long = 600
/**
 * Three attempts at the 12000 ms start timeout add up to 36000 ms, more than this 27000 ms figure,
 * before counting any 600 ms settle pauses.
 */
private const val ARM_TOTAL_BUDGET_MS: Long = 27000

private const val CAMERA_ACTIVITY_WAIT_MS: Long = 300000
