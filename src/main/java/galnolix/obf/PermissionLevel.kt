/*
 * How much collection depends on a permission: CRITICAL ones must be granted before it starts.
 */
package galnolix.obf

enum class PermissionLevel { CRITICAL, IMPORTANT, OPTIONAL }
