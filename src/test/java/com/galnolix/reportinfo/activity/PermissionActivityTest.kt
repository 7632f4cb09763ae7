/*
 * Drives PermissionActivity under Robolectric by starting it with a list of permissions in its
 * intent extra and then checking the dialog it shows. The granting test clicks the positive
 * button, checks the request the activity made, and then answers that request by hand. The
 * skipping test clicks the negative button. The last test starts the activity with no list or an
 * empty one and expects no dialog.
 */
package com.galnolix.reportinfo.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import galnolix.obf.PermissionChecker
import galnolix.obf.PermissionStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    /**
     * Two entries, so the dialog message is expected to end with a count of 2, and the request is
     * expected to carry both in this order.
     */
    private val permissions = arrayListOf("android.permission.CAMERA", "android.permission.READ_PHONE_STATE")

    /**
     * A null extra leaves the intent without the key, which is a different case from an empty
     * list; setup() takes the activity through create, start and resume, so the dialog already
     * shows when this returns.
     */
    private fun start(extra: ArrayList<String>?): PermissionActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PermissionActivity::class.java)
        extra?.let { intent.putStringArrayListExtra(PermissionActivity.EXTRA_PERMISSIONS, it) }
        return Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun grantingRequestsExactlyThePermissionsAndFinishes() {
        val activity = start(permissions)
        val dialog = dialog()
        assertTrue(dialog.isShowing)
        assertEquals("权限申请", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith("需要申请 2 个权限"))
        assertEquals("授予权限", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("跳过", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted to the main looper, so the request exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(permissions.toTypedArray(), request.requestedPermissions)
        assertFalse(activity.isFinishing)
        // Before any answer arrives, the permission counts as plainly denied, not as denied for
        // good.
        assertEquals(PermissionStatus.DENIED, PermissionChecker(activity).checkPermission("android.permission.READ_PHONE_STATE"))

        // Robolectric records the request but never answers it, so the test feeds the result
        // itself: CAMERA granted and READ_PHONE_STATE refused; the activity finishes even with one
        // refusal.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // Refused once asked, with no rationale to show: the user chose not to be asked again
        assertEquals(PermissionStatus.DENIED_FOREVER, PermissionChecker(activity).checkPermission("android.permission.READ_PHONE_STATE"))
    }

    @Test
    fun skippingFinishesWithoutARequest() {
        val activity = start(permissions)

        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        // A null last request shows that skipping never asked the system for anything.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun noPermissionsFinishesAtOnceWithoutADialog() {
        // Covers both the missing extra and the empty list in one test.
        for (extra in listOf(null, arrayListOf<String>())) {
            // Clears the dialog left by the previous round, so a null result can only mean this
            // round showed none.
            ShadowDialog.reset()
            assertTrue(start(extra).isFinishing)
            assertNull(ShadowDialog.getLatestDialog())
        }
    }
}
