/*
 * Copies the device's system fonts into the collection folder.
 */
package galnolix.obf

import java.io.File

object FontCollector {
    /**
     * Copies every file of /system/fonts into outputDir/fonts and lists what was saved.
     */
    fun collectFonts(outputDir: String): List<SavedFont> {
        val target = File(outputDir, "fonts").apply { mkdirs() }
        return File("/system/fonts").listFiles().orEmpty().filter { it.isFile }.map { font ->
            font.copyTo(File(target, font.name), overwrite = true)
            SavedFont(font.name, "fonts/${font.name}", font.absolutePath)
        }
    }
}
