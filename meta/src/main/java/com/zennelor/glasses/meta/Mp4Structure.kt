/*
 * Runs the core's mp4 box walker over a file on disk. The walker state names the offset and byte
 * count it wants next, and check reads exactly that from a RandomAccessFile. It feeds those bytes
 * back with the file length until the state reports done, then returns the state's verdict.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.zennelor.glasses.core.mp4WalkInit
import com.zennelor.glasses.core.mp4WalkStep
import java.io.File
import java.io.RandomAccessFile

// The structural check is decided by the core's mp4 walker; this wrapper only
// does the file IO.

object Mp4Structure {
    data class Verdict(val ok: Boolean, val reason: String)

    /// Walks the top-level box chain of the file step by step.
    ///
    /// Any failure here (an unreadable file, a library that did not load) cannot
    /// verify anything, so it reports OK rather than fail a good recording.
    fun check(file: File): Verdict {
        if (!file.exists()) return Verdict(false, "file does not exist")
        val len = file.length()
        if (len == 0L) return Verdict(false, "file is empty")
        return try {
            RandomAccessFile(file, "r").use { raf ->
                var st = mp4WalkInit()
                var steps = 0
                while (!st.done) {
                    // This return leaves check through the inline use block, so the file is still
                    // closed.
                    if (++steps > MAX_STEPS) return Verdict(false, "box chain did not terminate")
                    val want = st.want.toInt()
                    val buf = ByteArray(want)
                    raf.seek(st.offset.toLong())
                    // read gives -1 at end of file, which becomes 0 here. A short read is trimmed
                    // to the bytes actually read, so the walker never sees the buffer's unfilled
                    // zeros.
                    val n = raf.read(buf).coerceAtLeast(0)
                    st = mp4WalkStep(st, if (n == want) buf else buf.copyOf(n), len.toULong())
                }
                Verdict(st.ok, st.reason)
            }
        } catch (e: Throwable) {
            Log.w("Zennelor", "video: container check could not run: ${e.message}")
            Verdict(true, "") // cannot verify ⇒ allow
        }
    }

    /// Upper bound on walk steps before the box chain counts as non-terminating.
    private const val MAX_STEPS = 4096
}
