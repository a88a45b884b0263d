/*
 * Encodes PageSectionTokens as three optional booleans, capabilities, toggles and voiceCommands,
 * each through FfiConverterOptionalBoolean. read, allocationSize and write visit them in that same
 * order, which is the only thing tying each encoded value to its field.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

internal object FfiConverterTypePageSectionTokens: FfiConverterRustBuffer<PageSectionTokens> {
    override fun read(buf: ByteBuffer): PageSectionTokens {
        // Arguments are positional and share one type, so any reordering here must be mirrored in
        // write.
        return PageSectionTokens(
            FfiConverterOptionalBoolean.read(buf),
            FfiConverterOptionalBoolean.read(buf),
            FfiConverterOptionalBoolean.read(buf),
        )
    }

    override fun allocationSize(value: PageSectionTokens): ULong = (
            FfiConverterOptionalBoolean.allocationSize(value.`capabilities`)
                    + FfiConverterOptionalBoolean.allocationSize(value.`toggles`)
                    + FfiConverterOptionalBoolean.allocationSize(value.`voiceCommands`)
            )

    override fun write(
        value: PageSectionTokens,
        buf: ByteBuffer,
    ) {
            FfiConverterOptionalBoolean.write(value.`capabilities`, buf)
            FfiConverterOptionalBoolean.write(value.`toggles`, buf)
            FfiConverterOptionalBoolean.write(value.`voiceCommands`, buf)
    }
}
