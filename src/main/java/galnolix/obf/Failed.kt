/*
 * Collection outcome holding the process exit code and its captured output.
 */
package galnolix.obf

data class Failed(
    val exitCode: Int,
    val output: String
) : CollectResult()
