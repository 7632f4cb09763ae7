/*
 * Outcome of one shell command run by DeviceInfoManager.runCommand: Succeeded when it exits with 0,
 * otherwise Failed, TimedOut or LaunchFailed.
 */
package galnolix.obf

sealed class CollectResult

data object Succeeded : CollectResult()
