/*
 * Collection outcome for a command that never started, with a reason.
 */
package galnolix.obf

data class LaunchFailed(
    val reason: String
) : CollectResult()
