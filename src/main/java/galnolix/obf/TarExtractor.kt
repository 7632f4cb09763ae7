/*
 * Unpacks a tar archive from a file into a directory by reading it as a sequence of 512-byte
 * header blocks. Each header yields a name, an octal size and a type flag. Regular-file entries
 * have their data copied out, and other entries have their data read past. After each entry the
 * padding is skipped, so the next read starts on a block boundary. Entries that resolve outside
 * the output directory are skipped, and errors are logged rather than thrown.
 */
package galnolix.obf

import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream

object TarExtractor {
    fun extractTar(tarFile: File, outputDir: File) {
        // Every exception, including one from opening the archive, is caught and logged here, so
        // the caller gets no failure signal.
        try {
            RootDetector.deleteRecursively(outputDir)
            BufferedInputStream(tarFile.inputStream()).use {
                extractEntries(it, outputDir)
            }
            LogUtils2.logError("TarExtractor", "TAR文件解压成功: ${outputDir.absolutePath}")
        } catch (e: Exception) {
            LogUtils2.logError("TarExtractor", "TAR文件解压失败", e)
        }
    }

    /**
     * The stream position is the only state shared with the helpers. Each branch must consume
     * exactly the entry's data bytes before the padding step, or later headers would be read from
     * inside file data.
     */
    fun extractEntries(inputStream: BufferedInputStream, outputDir: File) {
        val headerBuffer = ByteArray(512)
        // A short read at end of stream also ends the loop.
        while (inputStream.read(headerBuffer) == 512) {
            // An all-zero block marks the end of the archive
            if (headerBuffer.all { it == 0.toByte() }) break

            val header = parseHeader(headerBuffer)
            // Continuing here consumes no data bytes, so the next 512-byte block is read as a
            // header.
            if (header == null) {
                LogUtils2.logError("TarExtractor", "无法解析TAR头，跳过")
                continue
            }

            // 清理文件名
            val cleanName = header.name.replace(Regex("[:\\*\\?\"<>\\|]"), "_")
            val outputFile = File(outputDir, cleanName)

            if (!isWithinDir(outputDir, outputFile)) {
                LogUtils2.logError("TarExtractor", "条目路径超出解压目录，跳过: ${header.name}")
                skip(inputStream, header.size)
            } else {
                when (header.type) {
                    '0' -> writeEntry(inputStream, header, outputFile)
                    '5' -> RootDetector.ensureDirectory(outputFile)
                    else -> skip(inputStream, header.size)
                }
            }

            // 跳过填充字节
            val paddingSize = (512 - (header.size % 512)) % 512
            skip(inputStream, paddingSize)
        }
    }

    private fun isWithinDir(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalFile.path
        val targetPath = file.canonicalFile.path
        // Canonical paths resolve "..", so a name climbing above the base fails the check. The
        // appended separator stops "/out2" from matching the base "/out".
        return targetPath == basePath || targetPath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }

    private fun parseHeader(headerBuffer: ByteArray): TarHeader? {
        return try {
            // The name field spans bytes 0–99 and ends at the first NUL or at full width. The size
            // spans bytes 124–135 as octal text, so "00000001750" gives 1000. Byte 156 holds the
            // type flag.
            val nameEnd = (0 until 100).firstOrNull { headerBuffer[it] == 0.toByte() } ?: 100
            val name = String(headerBuffer, 0, nameEnd).trim()
            val sizeEnd = (124 until 136).firstOrNull { headerBuffer[it] == 0.toByte() } ?: 136
            val sizeStr = String(headerBuffer, 124, sizeEnd - 124).trim()
            val type = headerBuffer[156].toInt().toChar()
            // An empty name returns null. Non-octal size text throws, and the catch also turns
            // that into null.
            if (name.isEmpty()) null else TarHeader(name, if (sizeStr.isEmpty()) 0L else sizeStr.toLong(8), type)
        } catch (e: Exception) {
            Log.e("TarExtractor", "解析TAR头失败", e)
            null
        }
    }

    private fun writeEntry(inputStream: BufferedInputStream, header: TarHeader, outputFile: File) {
        val size = header.size
        var remaining = size
        try {
            outputFile.parentFile?.let { RootDetector.ensureDirectory(it) }
            FileOutputStream(outputFile).use { fos ->
                val buffer = ByteArray(8192)
                while (remaining > 0) {
                    // Each read asks for at most the buffer size or the remaining count. At an
                    // early end of stream the loop stops, leaving the file shorter than the header
                    // size.
                    val bytesRead = inputStream.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    if (bytesRead <= 0) break
                    remaining -= bytesRead
                    fos.write(buffer, 0, bytesRead)
                }
            }
            LogUtils2.logError("TarExtractor", "解压文件: ${outputFile.name} ($size 字节)")
        } catch (e: Exception) {
            LogUtils2.logError("TarExtractor", "解压文件失败: ${outputFile.name}", e)
            // The entry's unread data is passed over, so the next header is read from its own block
            skip(inputStream, remaining)
        }
    }

    /**
     * Discards count bytes by reading them, stopping early at end of stream. A count of zero or
     * less reads nothing.
     */
    private fun skip(inputStream: BufferedInputStream, count: Long) {
        var remaining = count
        val buffer = ByteArray(8192)
        while (remaining > 0) {
            val bytesRead = inputStream.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (bytesRead <= 0) break
            remaining -= bytesRead
        }
    }
}
