package com.rensavia.mirato

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads the trace of an exit record and finds where the exit came from: the main thread's top
 * frames in an ANR's text trace, or the crashing thread's top frames, each with its library, in a
 * native crash's tombstone.
 */
object DiagnosticsTraceParser {
    /** A trace is read up to this many bytes; the rest is left unread. */
    const val MAX_TRACE_BYTES = 512 * 1024
    private const val MAX_FRAMES = 8

    // "#00 pc 000000000004c2dc  /apex/.../libc.so (abort+164)": library and optional symbol.
    private val NATIVE_FRAME = Regex("""#\d+\s+pc\s+[0-9a-fA-F]+\s+(\S+)(?:\s+\((.+)\))?""")
    // "pid: 4242, tid: 4250, name: worker  >>> com.rensavia.mirato <<<": the crashing thread.
    private val CRASHING_THREAD = Regex("""tid: \d+, name: (.+?)\s+>>>""")

    fun readBounded(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (out.size() < MAX_TRACE_BYTES) {
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_TRACE_BYTES - out.size()))
            if (read < 0) break
            out.write(buffer, 0, read)
        }
        return out.toByteArray().takeIf { it.isNotEmpty() }
    }

    fun parse(reasonName: String, bytes: ByteArray): Map<String, Any>? {
        val lines = String(bytes, Charsets.UTF_8).lines()
        return when (reasonName) {
            "anr" -> anrEvidence(lines)
            "crash_native" -> nativeEvidence(lines)
            else -> null
        }
    }

    /** The frames of the "main" thread's block, which ends at the next blank line. */
    private fun anrEvidence(lines: List<String>): Map<String, Any>? {
        val start = lines.indexOfFirst { it.startsWith("\"main\"") }
        if (start < 0) return null
        val frames = lines.drop(start + 1)
            .takeWhile { it.isNotBlank() }
            .map { it.trim() }
            .filter { it.startsWith("at ") }
            .take(MAX_FRAMES)
            .map { mapOf("frame" to it.removePrefix("at ")) }
        return if (frames.isEmpty()) null else mapOf("thread" to "main", "frames" to frames)
    }

    /** The first backtrace of a tombstone is the crashing thread's. */
    private fun nativeEvidence(lines: List<String>): Map<String, Any>? {
        val start = lines.indexOfFirst { it.trim() == "backtrace:" }
        if (start < 0) return null
        val frames = lines.drop(start + 1)
            .takeWhile { it.isNotBlank() }
            .mapNotNull { NATIVE_FRAME.find(it) }
            .take(MAX_FRAMES)
            .map { match ->
                mapOf(
                    "frame" to match.groupValues[2].ifEmpty { "?" },
                    "library" to match.groupValues[1].substringAfterLast('/'),
                )
            }
        if (frames.isEmpty()) return null
        val thread = lines.firstNotNullOfOrNull { CRASHING_THREAD.find(it)?.groupValues?.get(1) }
        return mapOf("thread" to (thread ?: ""), "frames" to frames)
    }
}
