/*
 * Holds a saved font's name with its relative and source paths.
 */
package galnolix.obf

data class SavedFont(val name: String, val relativePath: String, val sourcePath: String)
