/*
 * Parses key=value lines into copy statistics, returning null unless both copied and skipped are
 * present and non-negative; a repeated key keeps its last value.
 */
package galnolix.obf

/**
 * copied/skipped 统计文本解析。
 */
object CopyStatsParser {

    /**
     * 仅当 copied/skipped 两个键都存在且非负时才返回统计。
     */
    fun parseStats(content: String): CpuDirectoryCaptureSummary? {
        val values = buildMap {
            content.lineSequence().mapNotNull(::parseStatLine).forEach { (key, value) ->
                put(key, value)
            }
        }
        val copied = values["copied"] ?: return null
        val skipped = values["skipped"] ?: return null
        if (copied < 0 || skipped < 0) return null
        return CpuDirectoryCaptureSummary(copied, skipped)
    }

    fun parseStatLine(line: String): Pair<String, Int>? {
        val separator = line.indexOf('=')
        // Rejects lines without '=' or starting with it, e.g. "=5"; "copied = 3" yields copied to
        // 3.
        if (separator <= 0) return null
        val key = line.substring(0, separator).trim()
        val value = line.substring(separator + 1).trim().toIntOrNull() ?: return null
        return key to value
    }
}
