package com.zennelor.glasses.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The 44-byte RIFF/WAVE header for [dataSize] bytes of 16-bit little-endian PCM at [sampleRate]
 * with [channels] interleaved channels; the PCM follows it directly.
 */
fun wavHeader(dataSize: UInt, sampleRate: UInt, channels: UShort): ByteArray {
    val bitsPerSample = 16
    val blockAlign = channels.toInt() * bitsPerSample / 8
    return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray(Charsets.US_ASCII))
        putInt((36u + dataSize).toInt())
        put("WAVE".toByteArray(Charsets.US_ASCII))
        put("fmt ".toByteArray(Charsets.US_ASCII))
        putInt(16)
        putShort(1) // PCM
        putShort(channels.toShort())
        putInt(sampleRate.toInt())
        putInt(sampleRate.toInt() * blockAlign)
        putShort(blockAlign.toShort())
        putShort(bitsPerSample.toShort())
        put("data".toByteArray(Charsets.US_ASCII))
        putInt(dataSize.toInt())
    }.array()
}
