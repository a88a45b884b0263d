package com.zennelor.glasses.core

/**
 * Configuration for the realtime (speech-in/speech-out) experience.
 *
 * It carries data (declarative tools, turn detection, the in-session-memory budget), never callbacks.
 *
 * @property outgoingHifi Whether outgoing audio uses the hi-fi PCM path.
 * @property tools Declarative tool definitions surfaced to the model.
 * @property turnDetection Turn-detection tuning.
 * @property historyCap Cap on how many items of history are sent on (re)attach.
 * @property compactionPolicy Caller-chosen posture for the in-session-memory budget. See
 *   [RealtimeCompactionPolicy].
 * @property withinSessionMemory Opaque in-session-memory blob the caller re-passes each attach.
 * @property model Realtime model override. `null` = use the configured default.
 * @property voice Voice override. `null` = default voice.
 * @property instructions System prompt for the realtime model; `""` = none.
 * @property reasoningEffort Reasoning effort for the realtime model; `""` = omit.
 * @property memoryAsContextItem Where the within-session memory block rides on attach: `false` ⇒
 *   prepended into [instructions], `true` ⇒ delivered as a conversation item.
 * @property hasGlassesState Enable the glasses-state awareness note.
 * @property includeDeviceInfoTool Make the on-device `device_info` tool available.
 * @property deviceInfoNote Short sentence telling the model that a tool is how it can learn about the
 *   active device; {tool} is substituted with the actual tool name. `null` ⇒ SDK copy.
 * @property silenceTimeoutMs App-chosen no-speech timeout (ms). `null` ⇒ the bridge's default.
 * @property baseWsUrl Server base WebSocket URL.
 */
data class RealtimeConfig(
    var outgoingHifi: Boolean,
    var tools: List<RealtimeToolDef>,
    var turnDetection: RealtimeTurnDetection,
    var historyCap: UInt,
    var compactionPolicy: RealtimeCompactionPolicy,
    var withinSessionMemory: String?,
    var model: String?,
    var voice: String?,
    var instructions: String,
    var reasoningEffort: String,
    var memoryAsContextItem: Boolean,
    var hasGlassesState: Boolean,
    var includeDeviceInfoTool: Boolean,
    var deviceInfoNote: String?,
    var silenceTimeoutMs: Long?,
    var baseWsUrl: String
) {
    /**
     * Every property is var, so equals and hashCode change when a field is reassigned. An instance
     * used as a map key or set element can then no longer be found. copy() is shallow and shares
     * the same tools list and turnDetection with the original. The empty companion lets extension
     * members be declared as RealtimeConfig.Companion functions.
     */
    companion object
}
