package com.zennelor.glasses.core.assistant

import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.captureErrorMessage
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/**
 * Return the inner success value, or short-circuit the tool body with a
 * uniform error message. Tool bodies become:
 *
 * ```
 * val value = result.orToolError { return it }
 * ```
 *
 * `onError` is called only on the `Err` branch, so the inlined `return`
 * short-circuits the tool body.
 */
inline fun <T> ZennelorResult<T, CaptureError>.orToolError(
    onError: (ToolResult.Err) -> Nothing,
): T = when (this) {
    is ZennelorResult.Ok -> value
    is ZennelorResult.Err -> onError(ToolResult.Err(captureErrorMessage(error)))
}

/**
 * Register a zero-arg tool on this [AssistantConfigBuilder]. Use this for
 * tools that have no inputs.
 */
fun AssistantConfigBuilder.tool(
    name: String,
    description: String,
    blocking: Boolean = false,
    body: suspend () -> ToolResult,
) {
    // The arguments passed in are ignored and no schema is set, so this definition has a null
    // schema.
    tools += ToolDefinition(name = name, description = description, blocking = blocking) { _ ->
        body()
    }
}

/**
 * Reified factory — the schema is derived from the serializer of [Args],
 * and the call's arguments are decoded into [Args] before [body] runs.
 */
inline fun <reified Args : Any> AssistantConfigBuilder.tool(
    name: String,
    description: String,
    blocking: Boolean = false,
    noinline body: suspend (Args) -> ToolResult,
) {
    // Args is reified, so this is resolved at each call site, and the schema is derived once at
    // registration, not per call.
    val serializer = serializer<Args>()
    val derivedSchema = ToolSchema.fromDescriptor(serializer.descriptor)
    // Passing [serializer] selects the internal overload below rather than the raw-JSON one.
    tool(name, description, derivedSchema, blocking, serializer, body)
}

/**
 * Explicit-schema overload — the supplied [schema] is sent as-is and
 * [body] receives the raw JSON arguments.
 */
fun AssistantConfigBuilder.tool(
    name: String,
    description: String,
    schema: JsonObject,
    blocking: Boolean = false,
    body: suspend (JsonObject) -> ToolResult,
) {
    tools += ToolDefinition(
        name = name,
        description = description,
        schema = schema,
        blocking = blocking,
        body = body,
    )
}

@PublishedApi
internal fun <Args> AssistantConfigBuilder.tool(
    name: String,
    description: String,
    schema: JsonObject,
    blocking: Boolean,
    serializer: KSerializer<Args>,
    body: suspend (Args) -> ToolResult,
) {
    tools += ToolDefinition(
        name = name,
        description = description,
        schema = schema,
        blocking = blocking,
    ) { argsJson ->
        val parsed = schemaJson.decodeFromJsonElement(serializer, argsJson)
        // If decoding above throws on missing or mistyped arguments, the exception leaves the tool
        // body and [body] never runs.
        body(parsed)
    }
}

private val schemaJson = Json {
    // Encode defaults so optional fields take their declared default when the
    // model leaves them out.
    encodeDefaults = true
    // Don't encode null fields, and treat missing nullable fields as null.
    explicitNulls = false
}
