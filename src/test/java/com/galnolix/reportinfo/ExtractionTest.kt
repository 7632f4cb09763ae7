/*
 * Drives DeviceInfoUtil.extractTarFile through extract(app, tar), using TARs built with the tar
 * command, one real collection and one hand-written header. The tests check the DeviceInfo read
 * back, code 401 for a missing or empty file, and code 301 for a TAR that fails ADIfilterUtils'
 * checks. They also check that a conflicting or climbing entry is skipped without stopping the
 * extraction.
 */
package com.galnolix.reportinfo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExtractionTest {
    @get:Rule
    val temp = TemporaryFolder()
    private val app = hostApp()

    /** A TAR laid out as collection lays it out, with this device's values. */
    private fun handMadeTar(bootState: String = "green", withProps: Boolean = true): File {
        // The folder sits directly under the temporary root, so the TAR's entries start with
        // debug_ramdisk/, which is the folder name processAdiFiles searches for.
        val dir = File(temp.root, "debug_ramdisk").apply { mkdirs() }
        if (withProps) {
            // With withProps false the prop file is left out, and processAdiFiles fails on that
            // check first.
            File(dir, "adb_debug.prop").writeText(
                "[ro.product.brand]: [Acme]\n[ro.product.model]: [X 1]\n[ro.boot.verifiedbootstate]: [$bootState]\n"
            )
        }
        // cpuinfo must be non-empty, or processAdiFiles refuses the folder even when the boot is
        // green.
        File(dir, "cpuinfo").writeText("processor\t: 0\n")
        File(dir, "deviceInfo.txt").writeText(
            """{"screen": {"widthPixels": 1080, "heightPixels": 2400}, "sensor": {"allSensor": [{"name": "accel"}]}}"""
        )
        val tar = File(temp.root, "hand.tar")
        // -C makes the stored paths relative to the root, not absolute.
        sh("tar", "-C", temp.root.path, "-cf", tar.path, "debug_ramdisk")
        return tar
    }

    @Test
    fun aHandMadeTarGivesItsDataBack() {
        val outcome = extract(app, handMadeTar())

        assertEquals("", outcome.message)
        // The TAR is unpacked under filesDir/adi_output, and the answer is the debug_ramdisk
        // folder found inside it.
        assertEquals(File(app.filesDir, "adi_output/debug_ramdisk"), outcome.file)
        assertTrue(File(outcome.file, "cpuinfo").isFile)
        val info = outcome.deviceInfo!!
        // Brand and model come from adb_debug.prop, while screen and sensors come from
        // deviceInfo.txt.
        assertEquals("Acme", info.brand)
        assertEquals("X 1", info.model)
        assertEquals(1080, info.screenWidth)
        assertEquals(2400, info.screenHeight)
        assertEquals(listOf("accel"), info.sensors)
    }

    @Test
    fun aCollectedTarGivesTheCollectedDeviceBack() {
        val tar = collect(app).file!!

        val info = extract(app, tar).deviceInfo!!

        assertEquals("Standin", info.brand)
        assertEquals("Bench 1", info.model)
        assertEquals("green", info.verifiedBootState)
        assertTrue(info.unameRelease.isNotEmpty())
    }

    @Test
    fun aMissingOrEmptyFileIsRefusedAtOnce() {
        val missing = File(temp.root, "none.tar")
        val empty = temp.newFile("empty.tar")

        // The answers are read straight after the calls, with no awaiting step.
        val answers = listOf(missing, empty).map { file ->
            Outcome().also { DeviceInfoUtil.extractTarFile(app, file, it.extraListener) }
        }

        assertEquals(401, answers[0].code)
        // Both messages carry the file's absolute path.
        assertEquals("文件不存在: ${missing.absolutePath}", answers[0].message)
        assertEquals(401, answers[1].code)
        assertEquals("文件为空: ${empty.absolutePath}", answers[1].message)
    }

    @Test
    fun aTarThatCannotBeReportedGives301() {
        val notTar = temp.newFile("note.txt").apply { writeText("not a tar") }
        // Text that is not a TAR unpacks to nothing, so extraction fails with 301.
        assertEquals(301, extract(app, notTar).code)

        val noProps = extract(app, handMadeTar(withProps = false))
        assertEquals(301, noProps.code)
        assertTrue(noProps.message, "adb_debug.prop" in noProps.message)

        val orange = extract(app, handMadeTar(bootState = "orange"))
        assertEquals(301, orange.code)
        assertTrue(orange.message, "orange" in orange.message)
        // A failed check gives no DeviceInfo.
        assertNull(orange.deviceInfo)
    }

    @Test
    fun anEntryThatCannotBeWrittenIsPassedOver() {
        // debug_ramdisk/cpu is a folder in the first part of the TAR and a file of zeros in the second
        File(temp.root, "a/debug_ramdisk/cpu").mkdirs()
        File(temp.root, "b/debug_ramdisk").mkdirs()
        // 1024 zero bytes make the file that clashes with the folder of the same name stored
        // earlier in the TAR.
        File(temp.root, "b/debug_ramdisk/cpu").writeBytes(ByteArray(1024))
        handMadeTar()
        val tar = File(temp.root, "both.tar")
        sh(
            "tar", "-cf", tar.path, "-C", "${temp.root}/a", "debug_ramdisk/cpu", "-C", "${temp.root}/b", "debug_ramdisk/cpu",
            "-C", temp.root.path, "debug_ramdisk/adb_debug.prop", "debug_ramdisk/cpuinfo", "debug_ramdisk/deviceInfo.txt"
        )

        // The clash on cpu does not stop extraction, and the remaining entries are still read.
        assertEquals("Acme", extract(app, tar).deviceInfo!!.brand)
    }

    @Test
    fun entriesThatClimbOutOfTheOutputFolderAreNotWritten() {
        val tar = File(temp.root, "climb.tar")
        // One 512-byte header in tar layout, with the name at offset 0, the size as eleven octal
        // digits at offset 124 ("%011o" of 4 gives 00000000004) and the regular-file type '0' at
        // offset 156.
        val header = ByteArray(512)
        "../../escaped.txt".toByteArray().copyInto(header)
        "%011o".format(4).toByteArray().copyInto(header, 124)
        header[156] = '0'.code.toByte()
        // The four data bytes are padded with 508 zeros to a full 512-byte block, and a valid TAR
        // follows.
        tar.writeBytes(header + "evil".toByteArray() + ByteArray(508) + handMadeTar().readBytes())

        val outcome = extract(app, tar)

        assertEquals("Acme", outcome.deviceInfo!!.brand)
        // The name climbs two levels, so neither filesDir nor its parent may gain the file.
        assertFalse(File(app.filesDir, "escaped.txt").exists())
        assertFalse(File(app.filesDir.parentFile, "escaped.txt").exists())
    }
}
