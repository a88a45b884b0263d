package com.zennelor.glasses.core

// Catalog, defaults and fixed texts of the voice assistant, read by the assistant package and its
// provider runtimes.

/** Model id that asks the session to pick a served model itself (local when one fits). */
private const val AUTO_MODEL_ID = "auto"

/** The managed realtime model used when neither code nor the dashboard names one. */
private const val DEFAULT_REALTIME_MODEL = "gpt-realtime"

/** The smaller managed model `auto` falls back to when no local model is eligible. */
private const val CLOUD_FALLBACK_MODEL = "gpt-realtime-mini"

private const val DEFAULT_VOICE = "alloy"

/** Realtime models a managed session can run, in catalog order. */
private val CATALOG_MODELS = listOf(
    AssistantModel(
        DEFAULT_REALTIME_MODEL,
        "GPT Realtime",
        "Full-size speech-to-speech model; takes images and video frames and a reasoning effort.",
        true,
        "openai",
    ),
    AssistantModel(
        CLOUD_FALLBACK_MODEL,
        "GPT Realtime Mini",
        "Smaller, faster speech-to-speech model for short exchanges.",
        false,
        "openai",
    ),
)

/** Catalog models that accept a stream of video frames as input. */
private val VIDEO_MODELS = setOf(DEFAULT_REALTIME_MODEL)

/** Built-in voices, by provider. */
private val CATALOG_VOICES = listOf(
    AssistantVoice("alloy", "Alloy", "openai"),
    AssistantVoice("ash", "Ash", "openai"),
    AssistantVoice("coral", "Coral", "openai"),
    AssistantVoice("echo", "Echo", "openai"),
    AssistantVoice("sage", "Sage", "openai"),
    AssistantVoice("verse", "Verse", "openai"),
)

/** The realtime models of the catalog; a fresh list on every call. */
fun assistantCatalogModels(): List<AssistantModel> = CATALOG_MODELS.map { it.copy() }

/** The voices of the catalog; a fresh list on every call. */
fun assistantCatalogVoices(): List<AssistantVoice> = CATALOG_VOICES.map { it.copy() }

fun assistantDefaultModel(): String = DEFAULT_REALTIME_MODEL

fun assistantDefaultVoice(): String = DEFAULT_VOICE

/** True only for catalog models that take video frames; unknown ids are false. */
fun assistantModelSupportsVideo(modelId: String): Boolean = modelId in VIDEO_MODELS

fun autoModelId(): String = AUTO_MODEL_ID

fun autoCloudFallbackModel(): String = CLOUD_FALLBACK_MODEL

/** What the assistant is told to do when it opens a conversation with the default greeting. */
fun defaultGreetingDirective(): String =
    "Greet the user with one short, friendly sentence and ask how you can help."

fun endConversationToolName(): String = "end_conversation"

fun endConversationToolDescription(): String =
    "End the conversation. Call this when the user says goodbye, says they are done, or asks " +
        "you to stop listening. After it returns, say a brief goodbye."

fun deviceInfoToolName(): String = "device_info"

fun deviceInfoToolDescription(): String =
    "Describe the user's glasses right now: which device is connected, whether it has a camera, " +
        "microphone, speaker and display, and what the display is showing."

/** The note that points the model at the device-info tool, with the tool's name filled in. */
fun defaultDeviceInfoNote(): String =
    "When the user asks about their glasses or what they can do, call the ${deviceInfoToolName()} " +
        "tool instead of guessing."

/** Conduct rules put ahead of every local-model prompt (small models need them spelt out). */
fun localConductFloor(): String =
    "You are a voice assistant heard through the user's smart glasses. Reply in one or two short " +
        "spoken sentences: no lists, markdown, emoji or code. Use a tool when one fits the " +
        "request. If you do not know something, say so; never invent facts."

/** Instructions for a local model when the app gives none. */
fun localDefaultInstructions(): String =
    "You are a helpful, friendly assistant. Answer the user's questions briefly and clearly."
