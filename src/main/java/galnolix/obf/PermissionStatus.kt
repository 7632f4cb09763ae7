/*
 * Whether a permission is granted, denied, or denied without the system asking again.
 */
package galnolix.obf

enum class PermissionStatus { GRANTED, DENIED, DENIED_FOREVER }
