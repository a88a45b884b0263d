/*
 * Defines a fixed set of speech-recognition failures as singleton exceptions. Each one carries a
 * stable message code that callers can match on or log, and because the class is sealed, a when
 * over them can be exhaustive.
 */
package com.zennelor.glasses.core.runtime

sealed class SttError(message: String) : RuntimeException(message) {
    object PermissionDenied : SttError("speech_recognition_permission_denied")
    object RecognizerUnavailable : SttError("speech_recognizer_unavailable")
    object AudioInputUnavailable : SttError("speech_audio_input_unavailable")
    object NoMatch : SttError("speech_no_match")
    object SpeechTimeout : SttError("speech_timeout")
    object RecognizerBusy : SttError("speech_recognizer_busy")
    object NetworkError : SttError("speech_network_error")
}
