/*
 * Pairs a permission string with its display name, description, level and checked status.
 */
package galnolix.obf

data class PermissionInfo(
    val permission: String,
    val name: String,
    val description: String,
    val level: PermissionLevel,
    val status: PermissionStatus
)
