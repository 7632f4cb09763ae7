/*
 * Collection outcome holding the timeout limit in seconds and partial output.
 */
package galnolix.obf

data class TimedOut(
    val timeoutSeconds: Long,
    val output: String
) : CollectResult()
