/*
 * Lists a fixed set of runtime permissions, checks each against the given Context, and returns
 * only those not granted, grouped by level. getAllPermissions rebuilds the whole list on every
 * call and asks checkPermission for each entry's status before filtering and grouping.
 * checkPermission can tell a refusal the app may still explain apart from a permanent one only
 * when the Context is an Activity.
 */
package galnolix.obf

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * The kind of Context decides how denials are reported: an Activity allows the rationale check,
 * and any other Context does not.
 */
class PermissionChecker(private val context: Context) {
    companion object {
        /** Preferences in which PermissionActivity marks each permission it has requested. */
        const val REQUESTED = "requested_permissions"
    }

    /**
     * Statuses are read fresh on each call, so grants made since the last call are reflected. If
     * everything is granted, the map is empty.
     */
    fun getAllPermissions(): Map<PermissionLevel, List<PermissionInfo>> {
        val permissions = mutableListOf<PermissionInfo>()

        // 核心组件权限 (必须)
        permissions.add(PermissionInfo(
            "android.permission.ACCESS_WIFI_STATE",
            "WiFi状态",
            "获取WiFi连接信息和状态",
            PermissionLevel.CRITICAL,
            checkPermission("android.permission.ACCESS_WIFI_STATE")
        ))
        
        permissions.add(PermissionInfo(
            "android.permission.ACCESS_NETWORK_STATE",
            "网络状态",
            "获取网络连接状态和类型",
            PermissionLevel.CRITICAL,
            checkPermission("android.permission.ACCESS_NETWORK_STATE")
        ))
        
        permissions.add(PermissionInfo(
            "android.permission.BLUETOOTH",
            "蓝牙基础",
            "获取蓝牙适配器基本信息",
            PermissionLevel.CRITICAL,
            checkPermission("android.permission.BLUETOOTH")
        ))

        // 设备指纹权限 (重要)
        permissions.add(PermissionInfo(
            "android.permission.READ_PHONE_STATE",
            "设备信息",
            "读取设备IMEI、SIM卡状态等信息",
            PermissionLevel.IMPORTANT,
            checkPermission("android.permission.READ_PHONE_STATE")
        ))
        
        permissions.add(PermissionInfo(
            "android.permission.CAMERA",
            "相机信息",
            "获取相机硬件规格和支持的功能",
            PermissionLevel.IMPORTANT,
            checkPermission("android.permission.CAMERA")
        ))
        
        permissions.add(PermissionInfo(
            "android.permission.BLUETOOTH_ADMIN",
            "蓝牙管理",
            "管理蓝牙设备连接和发现",
            PermissionLevel.IMPORTANT,
            checkPermission("android.permission.BLUETOOTH_ADMIN")
        ))

        // Android 12+ 额外权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from Android 12 (API 31), so they
            // are listed only on those versions.
            permissions.add(PermissionInfo(
                "android.permission.BLUETOOTH_CONNECT",
                "蓝牙连接",
                "连接已配对的蓝牙设备(Android 12+)",
                PermissionLevel.IMPORTANT,
                checkPermission("android.permission.BLUETOOTH_CONNECT")
            ))
            
            permissions.add(PermissionInfo(
                "android.permission.BLUETOOTH_SCAN",
                "蓝牙扫描",
                "扫描和发现蓝牙设备(Android 12+)",
                PermissionLevel.IMPORTANT,
                checkPermission("android.permission.BLUETOOTH_SCAN")
            ))
        }

        // 环境信息权限 (重要)
        permissions.add(PermissionInfo(
            "android.permission.QUERY_ALL_PACKAGES",
            "查询应用包",
            "获取设备上所有已安装应用信息",
            PermissionLevel.IMPORTANT,
            checkPermission("android.permission.QUERY_ALL_PACKAGES")
        ))
        
        permissions.add(PermissionInfo(
            "android.permission.USE_BIOMETRIC",
            "生物识别",
            "获取生物识别硬件信息",
            PermissionLevel.IMPORTANT,
            checkPermission("android.permission.USE_BIOMETRIC")
        ))
        
        permissions.add(PermissionInfo(
            "android.permission.USE_FINGERPRINT",
            "指纹识别",
            "获取指纹识别硬件信息",
            PermissionLevel.IMPORTANT,
            checkPermission("android.permission.USE_FINGERPRINT")
        ))

        // 附加权限 (可选)
        permissions.add(PermissionInfo(
            "android.permission.ACCESS_FINE_LOCATION",
            "精确位置",
            "获取GPS精确位置信息",
            PermissionLevel.OPTIONAL,
            checkPermission("android.permission.ACCESS_FINE_LOCATION")
        ))
        
        permissions.add(PermissionInfo(
            "android.permission.ACCESS_COARSE_LOCATION",
            "大概位置",
            "获取网络基站大概位置信息",
            PermissionLevel.OPTIONAL,
            checkPermission("android.permission.ACCESS_COARSE_LOCATION")
        ))
        
        permissions.add(PermissionInfo(
            "android.permission.READ_PRIVILEGED_PHONE_STATE",
            "特权电话状态",
            "读取特权级别的电话状态信息",
            PermissionLevel.OPTIONAL,
            checkPermission("android.permission.READ_PRIVILEGED_PHONE_STATE")
        ))

        // 仅保留未授权的权限，并按级别分组
        val deniedPermissions = permissions.filter { 
            // Both DENIED and DENIED_FOREVER pass this filter, so callers must read status to tell
            // them apart.
            it.status != PermissionStatus.GRANTED 
        }
        
        // groupBy keeps the order in which keys first appear, so keys come out as CRITICAL,
        // IMPORTANT, OPTIONAL. A level with no denied entry has no key at all. For example, if
        // only CAMERA and ACCESS_FINE_LOCATION are denied, the map holds IMPORTANT to [CAMERA] and
        // OPTIONAL to [ACCESS_FINE_LOCATION].
        return deniedPermissions.groupBy { it.level }
    }

    fun checkPermission(permission: String): PermissionStatus {
        return if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            PermissionStatus.GRANTED
        } else {
            // 检查是否可以请求权限（区分被拒绝和永久拒绝）
            val activity = context as? Activity
            // The rationale call returns true after the user has refused once without choosing not
            // to be asked again, and that case maps to DENIED. For a non-Activity Context the safe
            // call yields null, so the comparison with true fails. A permission that
            // PermissionActivity has never requested is DENIED too, as it may still be asked.
            if (activity?.shouldShowRequestPermissionRationale(permission) == true ||
                !context.getSharedPreferences(REQUESTED, Context.MODE_PRIVATE).getBoolean(permission, false)) {
                PermissionStatus.DENIED
            } else {
                // This is reached for a requested permission whenever the rationale check is false
                // or unavailable, so through a non-Activity Context it reports DENIED_FOREVER.
                PermissionStatus.DENIED_FOREVER
            }
        }
    }
}
