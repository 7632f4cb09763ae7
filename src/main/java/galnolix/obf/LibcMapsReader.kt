/*
 * Scans a process maps file for mapped libc.so paths, returning each distinct path once, or an
 * empty list when the file cannot be read.
 */
package galnolix.obf

import java.io.File

/**
 * 读取进程 maps 文件，提取 libc.so 的映射路径；不执行任何 shell 命令。
 */
object LibcMapsReader {
    val libcPaths = listOf(
        "/apex/com.android.runtime/lib64/bionic/libc.so",
        "/apex/com.android.runtime/lib/bionic/libc.so",
        "/system/lib64/libc.so",
        "/system/lib/libc.so",
    )

    fun parseLibcLine(line: String): String? {
        val mapping = line.removeSuffix(" (deleted)")
        // The path is the last space-separated field after dropping " (deleted)"; a line with no
        // space yields an empty string and is rejected.
        val path = mapping.substringAfterLast(' ', missingDelimiterValue = "")
        return path.takeIf { it.endsWith("/libc.so") }
    }

    fun readLibcPaths(processMaps: File): List<String> = runCatching {
        processMaps.bufferedReader().useLines { lines ->
            lines.mapNotNull(::parseLibcLine).distinct().toList()
        }
    }.getOrDefault(emptyList())
}
