/*
 * Reads ledger text, checks relative ledger paths and packs unfinished writes into a recovery ZIP.
 * buildRecoveryZip stores the pending JSON, the README and each change's before and after bytes as
 * separate entries in memory. decodeLedgerText tries strict UTF-8 and then GB18030. FileStamp
 * pairs size with modification time; mustRead, stableStamp and stableStampAround compare two
 * stamps to decide whether a file must be read again or whether a stat result still holds.
 */
package com.rensavia.mirato

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object LedgerPlatform {
    /**
     * Written into every recovery ZIP as README.txt; it describes the pending.json, before/ and
     * after/ layout, and says that a change with no before entry is a newly created file.
     */
    val RECOVERY_README =
        "Mirato recovery package v1\n" +
            "-------------------------\n" +
            "本 ZIP 是 Mirato 未完成写入的恢复包，请先核对原账本再手动恢复，勿将整个 ZIP 当作完整账本。\n" +
            "\n" +
            "结构：\n" +
            "- pending.json  待写入记录（每个 change 含 path / before / after）\n" +
            "- before/<path> 写入前原文件（base64 解码后）；缺少 before 的是本次新建\n" +
            "- after/<path>  待写入文件（base64 解码后）\n" +
            "- README.txt    本说明\n" +
            "\n" +
            "校验规则：\n" +
            "- 每个 change 至少包含 path 与 after；before 可为空（新建）。\n" +
            "- before/after 目录下的相对路径必须位于账本目录内，不得含 .. 或绝对路径。\n" +
            "- 恢复时先核对 before 与当前原文件一致，再决定继续写入或回滚。"

    data class RecoveryChange(
        val path: String,
        val before: ByteArray?,
        val after: ByteArray?,
    )

    data class FileStamp(
        val size: Long?,
        val mtime: Long?,
    ) {
        /**
         * Stamps only count as comparable when both size and mtime are present.
         */
        val known: Boolean get() = size != null && mtime != null
    }

    /**
     * Entry names use change.path as given, and a null before or after leaves out that entry. Two
     * changes with the same path make ZipOutputStream throw on the duplicate entry name.
     */
    fun buildRecoveryZip(pendingJson: String, changes: List<RecoveryChange>): ByteArray {
        val output = ByteArrayOutputStream()
        ZipOutputStream(output).use { zip ->
            fun put(name: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
            put("pending.json", pendingJson.toByteArray(Charsets.UTF_8))
            put("README.txt", RECOVERY_README.toByteArray(Charsets.UTF_8))
            for (change in changes) {
                change.before?.let { put("before/${change.path}", it) }
                change.after?.let { put("after/${change.path}", it) }
            }
        }
        // The bytes are taken only after use has closed the ZipOutputStream, because closing
        // writes the central directory; reading them earlier would give an incomplete archive.
        return output.toByteArray()
    }

    fun decodeLedgerText(bytes: ByteArray): String {
        val text = try {
            // The decoders report bad bytes instead of inserting replacement characters, so
            // invalid UTF-8 falls through to GB18030 instead of coming back as garbled text.
            strictDecoder(Charsets.UTF_8).decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            try {
                strictDecoder(Charset.forName("GB18030")).decode(ByteBuffer.wrap(bytes)).toString()
            } catch (_: CharacterCodingException) {
                throw IllegalArgumentException("账本文件编码无法识别，请使用 UTF-8 或 GBK/GB18030 编码")
            }
        }
        // Java's UTF-8 decoder keeps a leading byte order mark as U+FEFF, so it is stripped here.
        return text.removePrefix("\uFEFF")
    }

    private fun strictDecoder(charset: Charset): CharsetDecoder =
        charset
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)

    /**
     * A read is skipped only when both stamps exist, are fully known and are equal. For example,
     * equal sizes with a null mtime still force a read.
     */
    fun mustRead(current: FileStamp?, known: FileStamp?): Boolean =
        current == null || known == null || !current.known || !known.known || current != known

    /**
     * "a/b" gives ["a", "b"], while "a//b", "a/" and "./a" are rejected because splitting produces
     * an empty, "." or ".." segment.
     */
    fun safeRelativeParts(path: String): List<String> {
        if (path.isEmpty() || path.startsWith('/')) {
            throw IllegalArgumentException("账本路径必须位于所选目录内：$path")
        }
        if (path.contains('\\') || path.contains('\u0000')) {
            throw IllegalArgumentException("无效相对路径：$path")
        }
        val parts = path.split('/')
        if (parts.any { it.isEmpty() || it == "." || it == ".." }) {
            throw IllegalArgumentException("账本路径必须位于所选目录内：$path")
        }
        return parts
    }

    /**
     * A null, partly unknown or changed stamp gives null.
     */
    fun stableStamp(before: FileStamp?, after: FileStamp?): FileStamp? =
        if (before != null && before.known && before == after) before else null

    // Keeps the second stat result only if the file stamp did not change while verifying.
    fun <T> stableStampAround(
        stat: () -> Pair<Any?, FileStamp?>?,
        verify: () -> T,
    ): Pair<T, Pair<Any?, FileStamp?>?> {
        // Stamping before and after verify catches a change made during it; the verified value is
        // returned even when the stat is discarded.
        val before = stat()
        val value = verify()
        val after = stat()
        val stable = stableStamp(before?.second, after?.second)
        return value to if (stable == null) null else after
    }
}
