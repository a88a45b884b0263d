/*
 * Turns a serialization descriptor into a JSON Schema tree by dispatching on its kind and
 * recursing into element descriptors. Classes become objects with properties and a required list,
 * lists become arrays, maps become objects described through additionalProperties, and primitives
 * and enums become typed leaves. Nesting in the schema follows nesting in the Kotlin type, because
 * every helper calls back into fromDescriptor. Contextual and polymorphic kinds stop the recursion
 * with the shared EMPTY_OBJECT.
 */
package com.zennelor.glasses.core.assistant

import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Generates a JSON schema from a
 * [kotlinx.serialization.descriptors.SerialDescriptor].
 */
object ToolSchema {
    /**
     * For example, a class with a List<Int> field gets a property schema of {type: array, items:
     * {type: integer}}.
     */
    fun fromDescriptor(descriptor: SerialDescriptor): JsonObject = when (descriptor.kind) {
        StructureKind.CLASS, StructureKind.OBJECT -> objectSchema(descriptor)
        StructureKind.LIST -> listSchema(descriptor)
        StructureKind.MAP -> mapSchema(descriptor)
        is PrimitiveKind -> primitiveSchema(descriptor)
        SerialKind.ENUM -> enumSchema(descriptor)
        // Opaque — let the LLM give us whatever shape, deserialise downstream.
        SerialKind.CONTEXTUAL, is PolymorphicKind -> EMPTY_OBJECT
    }

    /**
     * Declares no properties and requires nothing, so any object shape matches it.
     */
    val EMPTY_OBJECT: JsonObject = buildJsonObject {
        put("type", JsonPrimitive("object"))
        put("properties", JsonObject(emptyMap()))
        put("required", JsonArray(emptyList()))
    }

    private fun objectSchema(d: SerialDescriptor): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("object"))
        put(
            "properties",
            buildJsonObject {
                // Property keys are serial names, which follow any @SerialName renames.
                for (i in 0 until d.elementsCount) {
                    put(d.getElementName(i), fromDescriptor(d.getElementDescriptor(i)))
                }
            },
        )
        put(
            "required",
            buildJsonArray {
                for (i in 0 until d.elementsCount) {
                    // A field is required only when it has no default and is non-nullable. For
                    // example, `a: Int` is listed, while `b: Int?` and `c: Int = 0` are not.
                    if (!d.isElementOptional(i) && !d.getElementDescriptor(i).isNullable) {
                        add(JsonPrimitive(d.getElementName(i)))
                    }
                }
            },
        )
    }

    private fun listSchema(d: SerialDescriptor): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("array"))
        // A list descriptor has one element descriptor, at index 0, which describes the item type.
        put("items", fromDescriptor(d.getElementDescriptor(0)))
    }

    private fun mapSchema(d: SerialDescriptor): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("object"))
        // Index 0 is the key descriptor and is ignored here; only the value type at index 1 is
        // described.
        put("additionalProperties", fromDescriptor(d.getElementDescriptor(1)))
    }

    private fun primitiveSchema(d: SerialDescriptor): JsonObject = buildJsonObject {
        // The cast holds because only PrimitiveKind descriptors reach this helper, and the when
        // has no else, so it must cover every PrimitiveKind.
        val type = when (d.kind as PrimitiveKind) {
            PrimitiveKind.BOOLEAN -> "boolean"
            PrimitiveKind.BYTE,
            PrimitiveKind.SHORT,
            PrimitiveKind.INT,
            PrimitiveKind.LONG,
            -> "integer"
            PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> "number"
            PrimitiveKind.CHAR, PrimitiveKind.STRING -> "string"
        }
        put("type", JsonPrimitive(type))
    }

    private fun enumSchema(d: SerialDescriptor): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("string"))
        put(
            "enum",
            buildJsonArray {
                // Allowed values are the entries' serial names, matching what decoding the enum
                // accepts.
                for (i in 0 until d.elementsCount) add(JsonPrimitive(d.getElementName(i)))
            },
        )
    }
}
