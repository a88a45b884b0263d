package com.zennelor.glasses.core

/** Bytes asked for at each box: an 8-byte header plus room for a 64-bit size. */
private const val MP4_HEADER_WANT: Int = 16

/**
 * Starts a walk of an MP4 file's top-level boxes: it asks for the header at offset 0.
 * Feed each requested read to [mp4WalkStep] until [Mp4Walk.done].
 */
fun mp4WalkInit(): Mp4Walk =
    Mp4Walk(offset = 0uL, want = MP4_HEADER_WANT.toUInt(), done = false, ok = false, reason = "",
        seenFtyp = false, seenMoov = false, boxes = 0u)

/**
 * One step of the walk: [header] holds the bytes read at [Mp4Walk.offset] (fewer than asked near
 * the end of the file), [fileLen] the file's length. Reads the box size (32-bit, 1 = 64-bit size
 * follows, 0 = to the end of the file) and type, then moves to the next box.
 *
 * The walk fails on a header shorter than 8 bytes, a size below its header, a box running past
 * the end of the file, a type that is not four printable characters, or a first box other than
 * `ftyp`. It succeeds when the boxes end exactly at [fileLen] and both `ftyp` and `moov` were seen.
 * A finished walk is returned unchanged.
 */
fun mp4WalkStep(state: Mp4Walk, header: ByteArray, fileLen: ULong): Mp4Walk {
    if (state.done) return state
    val at = state.offset
    fun fail(reason: String) = state.copy(done = true, ok = false, reason = reason)
    if (header.size < 8) return fail("truncated box header at offset $at")
    val size32 = header.readU32(0)
    val type = String(header, 4, 4, Charsets.ISO_8859_1)
    if (!type.all { it in ' '..'~' }) return fail("invalid box type at offset $at")
    val headerLen: ULong
    val size: ULong = when (size32) {
        1uL -> {
            if (header.size < 16) return fail("truncated 64-bit box size at offset $at")
            headerLen = 16uL
            (header.readU32(8) shl 32) or header.readU32(12)
        }
        0uL -> { headerLen = 8uL; fileLen - at }
        else -> { headerLen = 8uL; size32 }
    }
    if (size < headerLen) return fail("box '$type' at offset $at has size $size, below its header")
    if (size > fileLen - at) return fail("box '$type' at offset $at runs past the end of the file")
    val boxes = state.boxes + 1u
    if (boxes == 1u && type != "ftyp") return fail("first box is '$type', not 'ftyp'")
    val seenFtyp = state.seenFtyp || type == "ftyp"
    val seenMoov = state.seenMoov || type == "moov"
    val next = at + size
    if (next == fileLen) {
        val reason = when {
            !seenMoov -> "no 'moov' box"
            else -> ""
        }
        return state.copy(offset = next, want = 0u, done = true, ok = reason.isEmpty(), reason = reason,
            seenFtyp = seenFtyp, seenMoov = seenMoov, boxes = boxes)
    }
    val left = fileLen - next
    if (left < 8uL) return fail("$left trailing bytes after the last box")
    return state.copy(offset = next, want = minOf(left, MP4_HEADER_WANT.toULong()).toUInt(),
        seenFtyp = seenFtyp, seenMoov = seenMoov, boxes = boxes)
}

private fun ByteArray.readU32(at: Int): ULong =
    ((this[at].toULong() and 0xFFuL) shl 24) or ((this[at + 1].toULong() and 0xFFuL) shl 16) or
        ((this[at + 2].toULong() and 0xFFuL) shl 8) or (this[at + 3].toULong() and 0xFFuL)
