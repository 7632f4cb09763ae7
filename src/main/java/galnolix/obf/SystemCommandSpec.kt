/*
 * Shell command step, defaulting to a 20-second timeout and not required.
 */
package galnolix.obf

data class SystemCommandSpec(
    val step: String,
    val command: String,
    val timeoutSeconds: Long = 20L,
    val required: Boolean = false,
    val timeoutSuggestion: String = "请重试；若仍失败，请将此提示反馈给研发。"
)
