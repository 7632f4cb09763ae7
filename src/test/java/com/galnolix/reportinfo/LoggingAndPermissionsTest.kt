/*
 * Checks that LogUtils2 writes only while DeviceInfoEngine's switch is on, and how
 * PermissionChecker groups denied permissions by level. The @After step turns the switch off
 * again, so each test starts with the log off.
 */
package com.galnolix.reportinfo

import galnolix.obf.LogUtils2
import galnolix.obf.PermissionChecker
import galnolix.obf.PermissionLevel
import galnolix.obf.PermissionStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingAndPermissionsTest {
    private val app = hostApp()

    @After
    fun switchLogOff() = DeviceInfoEngine.setDebugLogEnabled(false)

    @Test
    fun theDebugLogWritesOnlyWhileSwitchedOn() {
        // The format arguments are applied, so "on %d" with 2 is logged as "on 2".
        LogUtils2.info("Probe", "off %d", 1)
        DeviceInfoEngine.setDebugLogEnabled(true)
        LogUtils2.info("Probe", "on %d", 2)
        DeviceInfoEngine.setDebugLogEnabled(false)
        LogUtils2.info("Probe", "off again")

        assertEquals(listOf("on 2"), ShadowLog.getLogsForTag("Probe").map { it.msg })
    }

    @Test
    fun deniedPermissionsAreGroupedByLevel() {
        val all = PermissionChecker(app).getAllPermissions()
        // In the host setup no critical permission is denied, and three optional ones are, in this
        // order.
        assertFalse(PermissionLevel.CRITICAL in all)
        assertEquals(
            listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PRIVILEGED_PHONE_STATE"),
            all[PermissionLevel.OPTIONAL]!!.map { it.permission }
        )
        assertTrue(all.values.flatten().all { it.status == PermissionStatus.DENIED })

        // Once BLUETOOTH is denied and every earlier denied permission is granted, only CRITICAL
        // remains, with BLUETOOTH alone, and levels with nothing denied drop out of the map.
        shadowOf(app).denyPermissions("android.permission.BLUETOOTH")
        shadowOf(app).grantPermissions(*all.values.flatten().map { it.permission }.toTypedArray())

        assertEquals(
            mapOf(PermissionLevel.CRITICAL to listOf("android.permission.BLUETOOTH")),
            PermissionChecker(app).getAllPermissions().mapValues { (_, denied) -> denied.map { it.permission } }
        )
    }
}
