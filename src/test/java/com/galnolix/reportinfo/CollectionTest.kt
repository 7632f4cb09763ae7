/*
 * Runs a whole collection under Robolectric through collect(app) and reads the TAR back with the
 * system tar command through sh. The first test checks the TAR's entries, check.json and
 * deviceInfo.txt, and that working files are gone from the app's folders afterwards. The other
 * tests show how overridden system properties reach the checks, how a denied critical permission
 * stops collection with code 501, and how a non-green boot stops it with code 201.
 */
package com.galnolix.reportinfo

import com.blankj.utilcode.util.PathUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CollectionTest {
    private val app = hostApp()

    @Test
    fun collectsTheDeviceIntoOneTar() {
        val outcome = collect(app)

        val tar = outcome.file
        // Success leaves the outcome's message empty.
        assertEquals("", outcome.message)
        assertTrue(tar!!.isFile)
        // The debug_ramdisk/ prefix and any trailing slash are stripped, so folder entries such as
        // fonts and cpu match plain names.
        val entries = sh("tar", "-tf", tar.path).lines().map { it.removePrefix("debug_ramdisk/").trimEnd('/') }.toSet()
        for (name in listOf(
            "deviceInfo.txt", "device_info.json", "features.json", "display.json", "audio.json", "sensor.json",
            "mediaCode.json", "camera.json", "systemLib.json", "telephone.json", "vdso_data", "inode_info.txt",
            "fonts", "check.json", "mountinfo", "cpuinfo", "meminfo", "df.output", "adb_debug.prop",
            "am-getconfig.txt", "features.txt", "libraries.txt", "services.txt", "cpu", "cpu_capture_summary.txt",
            "libc.so", "linker64"
        )) assertTrue(name, name in entries)
        val props = sh("tar", "-xOf", tar.path, "debug_ramdisk/adb_debug.prop")
        assertTrue(props, "[ro.product.brand]: [Standin]" in props)
        val check = sh("tar", "-xOf", tar.path, "debug_ramdisk/check.json")
        for (section in listOf("root_detection", "xposed_detection", "emulator_detection", "network_info", "security_detection")) {
            assertTrue(section, "\"$section\"" in check)
        }
        val checkJson = JSONObject(check)
        val certificates = checkJson.getJSONObject("certificate_detection")
        assertFalse(certificates.toString(), certificates.has("error"))
        val systemCertificates = certificates.getJSONArray("system_certificates")
        // Exactly three system certificates are expected, each with a non-empty issuer and
        // subject.
        assertEquals(3, systemCertificates.length())
        for (i in 0 until 3) {
            val certificate = systemCertificates.getJSONObject(i)
            assertTrue(certificate.toString(), certificate.getString("issuer").isNotEmpty() && certificate.getString("subject").isNotEmpty())
        }
        assertEquals("AT_SB", certificates.getJSONArray("user_certificates").getString(0))
        // Android 6 and later give every app the same MAC address, which is no sign of an emulator
        assertTrue(checkJson.getJSONObject("network_features").getBoolean("network_genuine"))
        val deviceInfo = JSONObject(sh("tar", "-xOf", tar.path, "debug_ramdisk/deviceInfo.txt"))
        assertTrue(deviceInfo.getString("certificate_chain").startsWith("[MII"))
        // After a successful run, neither the debug_ramdisk working folder nor the two JSON files
        // in filesDir remain.
        assertFalse(File(PathUtils.getInternalAppDataPath(), "debug_ramdisk").exists())
        assertFalse(File(app.filesDir, "device_info.json").exists())
        assertFalse(File(app.filesDir, "check.json").exists())
    }

    @Test
    fun theDevicesSystemPropertiesReachItsChecks() {
        // Each override has to surface in a different part of check.json: qemu in the emulator
        // check, debuggable in the Magisk check, and the Xposed version in the file system check.
        ShadowSystemProperties.override("ro.kernel.qemu", "1")
        ShadowSystemProperties.override("ro.debuggable", "1")
        ShadowSystemProperties.override("ro.xposed.version", "89")

        val check = JSONObject(sh("tar", "-xOf", collect(app).file!!.path, "debug_ramdisk/check.json"))

        assertTrue("\nro.kernel.qemu = 1\n" in check.getJSONObject("system_properties").getString("properties_check_result"))
        assertTrue("系统属性异常: ro.kernel.qemu=1" in check.getJSONObject("emulator_detection").getString("error_messages"))
        val magisk = check.getJSONObject("magisk_detection")
        assertTrue(magisk.getBoolean("detected"))
        assertTrue("{\"property\":\"ro.debuggable\",\"value\":\"1\"}" in magisk.getJSONArray("found_properties").toString())
        assertTrue("ro.xposed.version = 89" in check.getJSONObject("file_system_detection").getString("xposed_check"))
    }

    @Test
    fun aDeniedCriticalPermissionStopsCollection() {
        shadowOf(app).denyPermissions("android.permission.ACCESS_WIFI_STATE")

        val outcome = collect(app)

        // A denied critical permission gives code 501 and a message naming it, and no TAR is left
        // in the app's data folder.
        assertEquals(501, outcome.code)
        assertTrue(outcome.message, outcome.message.startsWith("权限不足: ") && "ACCESS_WIFI_STATE" in outcome.message)
        assertNull(outcome.file)
        assertFalse(File(PathUtils.getInternalAppDataPath()).list().orEmpty().any { it.endsWith(".tar") })
    }

    @Test
    fun aDeviceWhoseBootIsNotVerifiedIsNotReported() {
        // The device folder comes from STUB_DEVICE_DIR, and its build.prop is put back in the
        // finally block so that later tests still see a green boot.
        val buildProp = File(System.getenv("STUB_DEVICE_DIR"), "build.prop")
        val original = buildProp.readText()
        buildProp.writeText(original.replace("ro.boot.verifiedbootstate=green", "ro.boot.verifiedbootstate=orange"))
        try {
            val outcome = collect(app)

            // A non-green boot fails collection with code 201, and the message carries
            // VerifiedBootChecker's text for that state.
            assertEquals(201, outcome.code)
            assertTrue(outcome.message, outcome.message.startsWith("设备信息收集失败: 设备验证启动状态为 orange"))
            assertNull(outcome.file)
        } finally {
            buildProp.writeText(original)
        }
    }
}
