//! Stand-in for the native core `zennelor_core`: the exports the Kotlin bindings call.
pub mod brilliant;
pub mod callbacks;
pub mod browsersim;
pub mod conversation;
pub mod ffi;
pub mod futures;
pub mod interruption;
pub mod json;
pub mod media;
pub mod realtime;
pub mod realmeta;
pub mod transport;
pub mod voice;

#[no_mangle]
pub extern "C" fn ffi_zennelor_core_uniffi_contract_version() -> i32 {
    29
}

/// The agreed checksum of a symbol `uniffi_zennelor_core_checksum_<NAME>`: FNV-1a 32 over NAME, folded to 16 bits.
pub const fn checksum(symbol: &str) -> u16 {
    let b = symbol.as_bytes();
    let mut i = "uniffi_zennelor_core_checksum_".len();
    let mut h: u32 = 0x811C9DC5;
    while i < b.len() {
        h ^= b[i] as u32;
        h = h.wrapping_mul(0x01000193);
        i += 1;
    }
    ((h ^ (h >> 16)) & 0xFFFF) as u16
}

macro_rules! checksums {
    ($($name:ident)*) => {
        $(
            #[no_mangle]
            pub extern "C" fn $name() -> u16 {
                const C: u16 = checksum(stringify!($name));
                C
            }
        )*
    };
}

checksums! {
    uniffi_zennelor_core_checksum_constructor_brilliantcore_new
    uniffi_zennelor_core_checksum_constructor_browsersimcore_new
    uniffi_zennelor_core_checksum_constructor_conversationloop_new
    uniffi_zennelor_core_checksum_constructor_endpointdecider_new
    uniffi_zennelor_core_checksum_constructor_hostedmediaregistry_new
    uniffi_zennelor_core_checksum_constructor_hostedmediaregistry_restore
    uniffi_zennelor_core_checksum_constructor_interruptionclassifier_new
    uniffi_zennelor_core_checksum_constructor_orientationfocus_new
    uniffi_zennelor_core_checksum_constructor_realmetacore_new
    uniffi_zennelor_core_checksum_constructor_realtimevoicecore_new
    uniffi_zennelor_core_checksum_constructor_speechruntracker_new
    uniffi_zennelor_core_checksum_constructor_voicecore_new
    uniffi_zennelor_core_checksum_method_audiochunksink_on_audio_chunk
    uniffi_zennelor_core_checksum_method_blebridge_connect
    uniffi_zennelor_core_checksum_method_blebridge_disconnect
    uniffi_zennelor_core_checksum_method_blebridge_write_audio
    uniffi_zennelor_core_checksum_method_blebridge_write_tx
    uniffi_zennelor_core_checksum_method_brilliantcore_capture_photo
    uniffi_zennelor_core_checksum_method_brilliantcore_clear_display
    uniffi_zennelor_core_checksum_method_brilliantcore_connect
    uniffi_zennelor_core_checksum_method_brilliantcore_device
    uniffi_zennelor_core_checksum_method_brilliantcore_disconnect
    uniffi_zennelor_core_checksum_method_brilliantcore_on_connected
    uniffi_zennelor_core_checksum_method_brilliantcore_on_disconnected
    uniffi_zennelor_core_checksum_method_brilliantcore_on_packet
    uniffi_zennelor_core_checksum_method_brilliantcore_send_audio
    uniffi_zennelor_core_checksum_method_brilliantcore_send_lua
    uniffi_zennelor_core_checksum_method_brilliantcore_send_message
    uniffi_zennelor_core_checksum_method_brilliantcore_show_display
    uniffi_zennelor_core_checksum_method_brilliantcore_start_microphone
    uniffi_zennelor_core_checksum_method_brilliantcore_stop_microphone
    uniffi_zennelor_core_checksum_method_brilliantobserver_on_audio
    uniffi_zennelor_core_checksum_method_brilliantobserver_on_audio_chunk
    uniffi_zennelor_core_checksum_method_brilliantobserver_on_click
    uniffi_zennelor_core_checksum_method_brilliantobserver_on_device_log
    uniffi_zennelor_core_checksum_method_brilliantobserver_on_focus_step
    uniffi_zennelor_core_checksum_method_brilliantobserver_on_handshake_failed
    uniffi_zennelor_core_checksum_method_brilliantobserver_on_imu
    uniffi_zennelor_core_checksum_method_brilliantobserver_on_photo
    uniffi_zennelor_core_checksum_method_brilliantobserver_on_state_changed
    uniffi_zennelor_core_checksum_method_brilliantobserver_on_tap
    uniffi_zennelor_core_checksum_method_browsersimcore_abort_capture_video
    uniffi_zennelor_core_checksum_method_browsersimcore_camera_stream_state
    uniffi_zennelor_core_checksum_method_browsersimcore_cancel_speak
    uniffi_zennelor_core_checksum_method_browsersimcore_capture_photo
    uniffi_zennelor_core_checksum_method_browsersimcore_capture_video
    uniffi_zennelor_core_checksum_method_browsersimcore_connect
    uniffi_zennelor_core_checksum_method_browsersimcore_current_session_url
    uniffi_zennelor_core_checksum_method_browsersimcore_device_model_id
    uniffi_zennelor_core_checksum_method_browsersimcore_device_vendor
    uniffi_zennelor_core_checksum_method_browsersimcore_disconnect
    uniffi_zennelor_core_checksum_method_browsersimcore_earcon
    uniffi_zennelor_core_checksum_method_browsersimcore_is_camera_paused
    uniffi_zennelor_core_checksum_method_browsersimcore_on_binary
    uniffi_zennelor_core_checksum_method_browsersimcore_on_closed
    uniffi_zennelor_core_checksum_method_browsersimcore_on_failure
    uniffi_zennelor_core_checksum_method_browsersimcore_on_open
    uniffi_zennelor_core_checksum_method_browsersimcore_on_text
    uniffi_zennelor_core_checksum_method_browsersimcore_record_audio
    uniffi_zennelor_core_checksum_method_browsersimcore_send_outbound
    uniffi_zennelor_core_checksum_method_browsersimcore_send_outgoing_audio_chunk
    uniffi_zennelor_core_checksum_method_browsersimcore_set_session_url
    uniffi_zennelor_core_checksum_method_browsersimcore_shutdown
    uniffi_zennelor_core_checksum_method_browsersimcore_speak
    uniffi_zennelor_core_checksum_method_browsersimcore_start_audio_stream
    uniffi_zennelor_core_checksum_method_browsersimcore_start_transcription_stream
    uniffi_zennelor_core_checksum_method_browsersimcore_start_video_stream
    uniffi_zennelor_core_checksum_method_browsersimcore_stop_audio_stream
    uniffi_zennelor_core_checksum_method_browsersimcore_stop_transcription_stream
    uniffi_zennelor_core_checksum_method_browsersimcore_stop_video_stream
    uniffi_zennelor_core_checksum_method_clock_now_ms
    uniffi_zennelor_core_checksum_method_compactionsink_request_summary
    uniffi_zennelor_core_checksum_method_conversationloop_handle
    uniffi_zennelor_core_checksum_method_conversationloop_set_silence_timeout_ms
    uniffi_zennelor_core_checksum_method_conversationloop_state
    uniffi_zennelor_core_checksum_method_dispatchobserver_on_intent
    uniffi_zennelor_core_checksum_method_endpointdecider_note_partial
    uniffi_zennelor_core_checksum_method_endpointdecider_reset
    uniffi_zennelor_core_checksum_method_endpointdecider_tick
    uniffi_zennelor_core_checksum_method_glassesstatesupplier_current_line
    uniffi_zennelor_core_checksum_method_hardwarebridge_abort_video_capture
    uniffi_zennelor_core_checksum_method_hardwarebridge_cancel_speak
    uniffi_zennelor_core_checksum_method_hardwarebridge_capture_photo
    uniffi_zennelor_core_checksum_method_hardwarebridge_capture_video
    uniffi_zennelor_core_checksum_method_hardwarebridge_close_stream
    uniffi_zennelor_core_checksum_method_hardwarebridge_create_device_session
    uniffi_zennelor_core_checksum_method_hardwarebridge_earcon
    uniffi_zennelor_core_checksum_method_hardwarebridge_has_mic_permission
    uniffi_zennelor_core_checksum_method_hardwarebridge_init_sdk
    uniffi_zennelor_core_checksum_method_hardwarebridge_open_stream
    uniffi_zennelor_core_checksum_method_hardwarebridge_record_audio
    uniffi_zennelor_core_checksum_method_hardwarebridge_speak
    uniffi_zennelor_core_checksum_method_hardwarebridge_start_device_session
    uniffi_zennelor_core_checksum_method_hardwarebridge_start_hardware_observers
    uniffi_zennelor_core_checksum_method_hardwarebridge_start_registration
    uniffi_zennelor_core_checksum_method_hardwarebridge_start_stt_session
    uniffi_zennelor_core_checksum_method_hardwarebridge_stop_device_session
    uniffi_zennelor_core_checksum_method_hardwarebridge_stop_hardware_observers
    uniffi_zennelor_core_checksum_method_hardwarebridge_stop_stt_session
    uniffi_zennelor_core_checksum_method_hintsobserver_on_hints
    uniffi_zennelor_core_checksum_method_hostedmediaregistry_forget
    uniffi_zennelor_core_checksum_method_hostedmediaregistry_lookup
    uniffi_zennelor_core_checksum_method_hostedmediaregistry_record
    uniffi_zennelor_core_checksum_method_hostedmediaregistry_snapshot_json
    uniffi_zennelor_core_checksum_method_interruptionclassifier_classify
    uniffi_zennelor_core_checksum_method_logsink_log
    uniffi_zennelor_core_checksum_method_orientationfocus_on_sample
    uniffi_zennelor_core_checksum_method_orientationfocus_recentre
    uniffi_zennelor_core_checksum_method_realmetacore_abort_capture_video
    uniffi_zennelor_core_checksum_method_realmetacore_camera_stream_state
    uniffi_zennelor_core_checksum_method_realmetacore_cancel_speak
    uniffi_zennelor_core_checksum_method_realmetacore_capture_photo
    uniffi_zennelor_core_checksum_method_realmetacore_capture_video
    uniffi_zennelor_core_checksum_method_realmetacore_connect
    uniffi_zennelor_core_checksum_method_realmetacore_connect_internal
    uniffi_zennelor_core_checksum_method_realmetacore_disconnect
    uniffi_zennelor_core_checksum_method_realmetacore_earcon
    uniffi_zennelor_core_checksum_method_realmetacore_ensure_capture_session_self_heal
    uniffi_zennelor_core_checksum_method_realmetacore_is_camera_paused
    uniffi_zennelor_core_checksum_method_realmetacore_on_app_lifecycle_changed
    uniffi_zennelor_core_checksum_method_realmetacore_on_audio_recorded
    uniffi_zennelor_core_checksum_method_realmetacore_on_audio_route_changed
    uniffi_zennelor_core_checksum_method_realmetacore_on_battery_low
    uniffi_zennelor_core_checksum_method_realmetacore_on_call_state_changed
    uniffi_zennelor_core_checksum_method_realmetacore_on_device_reachability_changed
    uniffi_zennelor_core_checksum_method_realmetacore_on_device_session_created
    uniffi_zennelor_core_checksum_method_realmetacore_on_device_session_started
    uniffi_zennelor_core_checksum_method_realmetacore_on_device_state_changed
    uniffi_zennelor_core_checksum_method_realmetacore_on_hinges_closed
    uniffi_zennelor_core_checksum_method_realmetacore_on_phone_notification
    uniffi_zennelor_core_checksum_method_realmetacore_on_photo_captured
    uniffi_zennelor_core_checksum_method_realmetacore_on_registration_result
    uniffi_zennelor_core_checksum_method_realmetacore_on_sdk_init_result
    uniffi_zennelor_core_checksum_method_realmetacore_on_speak_completed
    uniffi_zennelor_core_checksum_method_realmetacore_on_stream_opened
    uniffi_zennelor_core_checksum_method_realmetacore_on_stream_state_changed
    uniffi_zennelor_core_checksum_method_realmetacore_on_stt_started
    uniffi_zennelor_core_checksum_method_realmetacore_on_thermal_alert
    uniffi_zennelor_core_checksum_method_realmetacore_on_transcript
    uniffi_zennelor_core_checksum_method_realmetacore_on_transport_error
    uniffi_zennelor_core_checksum_method_realmetacore_on_video_captured
    uniffi_zennelor_core_checksum_method_realmetacore_record_audio
    uniffi_zennelor_core_checksum_method_realmetacore_shutdown
    uniffi_zennelor_core_checksum_method_realmetacore_speak
    uniffi_zennelor_core_checksum_method_realmetacore_start_transcription_stream
    uniffi_zennelor_core_checksum_method_realmetacore_stop_transcription_stream
    uniffi_zennelor_core_checksum_method_realtimeaudiosink_cancel_playback
    uniffi_zennelor_core_checksum_method_realtimeaudiosink_play
    uniffi_zennelor_core_checksum_method_realtimeobserver_on_event
    uniffi_zennelor_core_checksum_method_realtimetoolsink_on_tool_call
    uniffi_zennelor_core_checksum_method_realtimevoicecore_append_history
    uniffi_zennelor_core_checksum_method_realtimevoicecore_cancel_compaction
    uniffi_zennelor_core_checksum_method_realtimevoicecore_cancel_speak
    uniffi_zennelor_core_checksum_method_realtimevoicecore_clear_history
    uniffi_zennelor_core_checksum_method_realtimevoicecore_connect
    uniffi_zennelor_core_checksum_method_realtimevoicecore_conversation_history
    uniffi_zennelor_core_checksum_method_realtimevoicecore_disconnect
    uniffi_zennelor_core_checksum_method_realtimevoicecore_greet
    uniffi_zennelor_core_checksum_method_realtimevoicecore_include_image
    uniffi_zennelor_core_checksum_method_realtimevoicecore_inject_system_context
    uniffi_zennelor_core_checksum_method_realtimevoicecore_inject_user_turn
    uniffi_zennelor_core_checksum_method_realtimevoicecore_on_closed
    uniffi_zennelor_core_checksum_method_realtimevoicecore_on_failure
    uniffi_zennelor_core_checksum_method_realtimevoicecore_on_mic_audio
    uniffi_zennelor_core_checksum_method_realtimevoicecore_on_open
    uniffi_zennelor_core_checksum_method_realtimevoicecore_on_text
    uniffi_zennelor_core_checksum_method_realtimevoicecore_replace_history
    uniffi_zennelor_core_checksum_method_realtimevoicecore_say
    uniffi_zennelor_core_checksum_method_realtimevoicecore_send_video_frame
    uniffi_zennelor_core_checksum_method_realtimevoicecore_set_audio_levels_enabled
    uniffi_zennelor_core_checksum_method_realtimevoicecore_set_memory_preamble
    uniffi_zennelor_core_checksum_method_realtimevoicecore_set_model
    uniffi_zennelor_core_checksum_method_realtimevoicecore_set_reasoning_effort
    uniffi_zennelor_core_checksum_method_realtimevoicecore_set_voice
    uniffi_zennelor_core_checksum_method_realtimevoicecore_submit_compacted
    uniffi_zennelor_core_checksum_method_realtimevoicecore_submit_tool_result
    uniffi_zennelor_core_checksum_method_realtimevoicecore_update_instructions
    uniffi_zennelor_core_checksum_method_speechruntracker_reset
    uniffi_zennelor_core_checksum_method_speechruntracker_tick
    uniffi_zennelor_core_checksum_method_statsobserver_on_stats
    uniffi_zennelor_core_checksum_method_transcriptsink_on_transcript
    uniffi_zennelor_core_checksum_method_transporteventobserver_on_event
    uniffi_zennelor_core_checksum_method_videoframesink_on_video_frame
    uniffi_zennelor_core_checksum_method_voicecore_cancel_registration
    uniffi_zennelor_core_checksum_method_voicecore_notify_handler_finished
    uniffi_zennelor_core_checksum_method_voicecore_register
    uniffi_zennelor_core_checksum_method_voicecore_report_fired
    uniffi_zennelor_core_checksum_method_voicecore_submit_transcript
    uniffi_zennelor_core_checksum_method_websocketbridge_close
    uniffi_zennelor_core_checksum_method_websocketbridge_connect
    uniffi_zennelor_core_checksum_method_websocketbridge_send_binary
    uniffi_zennelor_core_checksum_method_websocketbridge_send_text
}

#[cfg(test)]
mod tests {
    use super::checksum;

    #[test]
    fn checksum_folds_fnv1a_of_the_name() {
        let mut h: u32 = 0x811C9DC5;
        for c in "method_voicecore_register".bytes() {
            h = (h ^ c as u32).wrapping_mul(0x01000193);
        }
        assert_eq!(checksum("uniffi_zennelor_core_checksum_method_voicecore_register"), ((h ^ (h >> 16)) & 0xFFFF) as u16);
        assert_eq!(checksum("uniffi_zennelor_core_checksum_"), (0x811C9DC5u32 ^ 0x811C) as u16);
    }
}
