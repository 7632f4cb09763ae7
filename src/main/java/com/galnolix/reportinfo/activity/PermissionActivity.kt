/*
 * Transparent activity that asks the user for the permissions named in its launching intent and
 * finishes once the flow ends by grant, denial, skip or an empty list. The launcher is registered
 * in a property initializer, which runs before the activity starts, as registerForActivityResult
 * requires. The outcome is only logged, and each requested permission is marked as asked for
 * PermissionChecker; nothing is handed back to the caller.
 */
package com.galnolix.reportinfo.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import galnolix.obf.PermissionChecker

class PermissionActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_PERMISSIONS = "extra_permissions"
    }
    
    // 权限申请回调
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        handlePermissionResult(result)
    }
    
    /**
     * Filled from the intent in onCreate; the dialog text and the launch both read it afterwards.
     */
    private var permissions = listOf<String>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置透明背景
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        // Get permissions from intent
        permissions = intent.getStringArrayListExtra(EXTRA_PERMISSIONS) ?: emptyList()
        
        // A missing extra also ends up here: the activity closes without showing anything and logs
        // the flow as fully granted.
        if (permissions.isEmpty()) {
            Log.w("PermissionActivity", "没有需要申请的权限")
            Log.i("PermissionActivity", "权限申请流程完成，所有权限已授予: true")
            finish()
            return
        }
        
        Log.i("PermissionActivity", "开始权限申请流程，需要申请 ${permissions.size} 个权限")
        
        // 显示权限说明对话框
        showPermissionDialog()
    }
    
    /**
     * 显示权限申请对话框
     */
    private fun showPermissionDialog() {
        // The count line reflects the list size; for two permissions it ends with "需要申请 2 个权限".
        val message = buildString {
            append("设备信息收集需要以下权限：\n\n")
            append("🔴 关键权限：确保基本功能正常运行\n")
            append("🟡 重要权限：获取详细设备信息\n")
            append("🟢 可选权限：提供额外的设备特性\n\n")
            append("需要申请 ${permissions.size} 个权限")
        }
        
        // Because the dialog is not cancelable, back presses and outside taps cannot dismiss it;
        // only the two buttons end it.
        AlertDialog.Builder(this)
            .setTitle("权限申请")
            .setMessage(message)
            .setPositiveButton("授予权限") { _, _ ->
                Log.i("PermissionActivity", "开始申请权限: ${permissions.joinToString(", ")}")
                // The result arrives asynchronously in handlePermissionResult through
                // permissionLauncher's callback.
                permissionLauncher.launch(permissions.toTypedArray())
            }
            .setNegativeButton("跳过") { _, _ ->
                Log.w("PermissionActivity", "用户选择跳过权限申请")
                Log.i("PermissionActivity", "权限申请流程完成，所有权限已授予: false")
                finish()
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * 处理权限申请结果
     */
    private fun handlePermissionResult(result: Map<String, Boolean>) {
        // The result map pairs each requested permission with whether it was granted, and it is
        // split into two lists for logging.
        val grantedPermissions = result.filter { it.value }.keys.toList()
        val deniedPermissions = result.filter { !it.value }.keys.toList()
        // Marks each as asked, so that PermissionChecker can tell a refusal from a permission never
        // requested
        getSharedPreferences(PermissionChecker.REQUESTED, MODE_PRIVATE).edit().apply {
            result.keys.forEach { putBoolean(it, true) }
        }.apply()
        
        Log.i("PermissionActivity", "权限申请结果:")
        Log.i("PermissionActivity", "已授予权限: ${grantedPermissions.joinToString(", ")}")
        if (deniedPermissions.isNotEmpty()) {
            Log.w("PermissionActivity", "被拒绝权限: ${deniedPermissions.joinToString(", ")}")
        }

        // True whenever nothing was denied, which includes an empty result map.
        val allGranted = deniedPermissions.isEmpty()
        Log.i("PermissionActivity", "权限申请流程完成，所有权限已授予: $allGranted")

        // 关闭Activity
        finish()
    }
    
    /**
     * Only delegates to the superclass; the activity holds no resources to release.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
