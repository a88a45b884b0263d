/*
 * Converts DeviceInfo to and from a buffer as six fields in sequence: id, model name, firmware
 * version, device type, vendor and an optional model id. Each method walks the fields in this
 * order and hands each one to its own converter. allocationSize adds up their sizes, so a buffer
 * can be sized before write fills it.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeDeviceInfo: FfiConverterRustBuffer<DeviceInfo> {
    override fun read(buf: ByteBuffer): DeviceInfo {
        return DeviceInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeDeviceType.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: DeviceInfo) = (
            FfiConverterString.allocationSize(value.`id`)
            + FfiConverterString.allocationSize(value.`modelName`)
            + FfiConverterString.allocationSize(value.`firmwareVersion`)
            + FfiConverterTypeDeviceType.allocationSize(value.`deviceType`)
            + FfiConverterString.allocationSize(value.`vendor`)
            + FfiConverterOptionalString.allocationSize(value.`modelId`)
    )

    override fun write(value: DeviceInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.`id`, buf)
        FfiConverterString.write(value.`modelName`, buf)
        FfiConverterString.write(value.`firmwareVersion`, buf)
        FfiConverterTypeDeviceType.write(value.`deviceType`, buf)
        FfiConverterString.write(value.`vendor`, buf)
        // modelId is the only nullable field, so it goes through the optional-string converter
        // rather than FfiConverterString.
        FfiConverterOptionalString.write(value.`modelId`, buf)
    }
}
