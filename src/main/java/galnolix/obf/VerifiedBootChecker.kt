/*
 * Reads a getprop dump, whose lines look like "[ro.boot.verifiedbootstate]: [green]", and decides
 * from its verified boot state whether a collection may be reported. Collection and the unpacking
 * of a collected TAR apply the same checks.
 */
package galnolix.obf

import java.io.File

object VerifiedBootChecker {
    private val propertyLine = Regex("""\[(.*)]: \[(.*)]""")

    /**
     * Every "[key]: [value]" pair of the dump in file order; other lines are passed over and an
     * unreadable file gives an empty map.
     */
    fun readProperties(file: File): Map<String, String> = runCatching {
        file.readLines().mapNotNull { propertyLine.matchEntire(it.trim())?.destructured }
            .associate { (key, value) -> key to value }
    }.getOrDefault(emptyMap())

    fun readVerifiedBootState(file: File): String? =
        readProperties(file)["ro.boot.verifiedbootstate"]?.takeIf { it.isNotEmpty() }

    /**
     * Null only for a green (locked, verified) boot; otherwise the message that stops the report.
     */
    fun findAdbDebugError(state: String?): String? = when (state) {
        "green" -> null
        null -> "未读取到验证启动状态（ro.boot.verifiedbootstate），请勿上报。请检查设备状态后重新采集。"
        else -> "设备验证启动状态为 $state（非 green），该设备的信息请勿上报。"
    }

    fun isNonEmptyFile(file: File): Boolean = file.isFile && file.length() > 0
}
