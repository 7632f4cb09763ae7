/*
 * Runs device-info collection and tar-file extraction through DeviceInfoManager and reports each
 * outcome to a listener with a numeric error code. Collection checks permissions, then attaches a
 * completion handler to the asynchronous collect future. That handler deletes temporary files
 * first and only then delivers success or failure. Extraction validates the file synchronously and
 * then hands the manager a progress callback. The invoke*OnMain helpers and the completion handler
 * share one main-thread Handler: they run inline when already on the main looper and post
 * otherwise.
 */
package com.galnolix.reportinfo

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import galnolix.obf.DeviceInfoManager
import galnolix.obf.LogUtils2
import galnolix.obf.PermissionChecker
import com.blankj.utilcode.util.PathUtils
import java.io.File
import java.util.concurrent.CompletionException
import java.util.function.BiConsumer

object DeviceInfoUtil {
    private const val TAG = "DeviceInfoUtil"

    private val PERMISSIONS = listOf(
        "android.permission.ACCESS_WIFI_STATE",
        "android.permission.ACCESS_NETWORK_STATE"
    )

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only exceptions thrown synchronously by checkPermissions or collectDeviceInfo are caught
     * here, SecurityException as 501 and anything else as 201; failures of the future itself reach
     * the completion handler instead.
     */
    @JvmStatic
    fun startDeviceInfoCollection(
        holder: DeviceInfoHolder,
        listener: DeviceInfoEngine.CollectListener
    ) {
        LogUtils2.logMethodParams(TAG, "performDeviceInfoCollection")
        LogUtils2.info(TAG, "开始设备信息收集...")

        // Passed into the completion handler so logMethodExit measures from this call until the
        // future completes, not just until this method returns.
        val startTime = System.currentTimeMillis()

        try {
            // 检查权限
            holder.deviceInfoManager.checkPermissions()
            // 使用CompletableFuture异步收集设备信息
            holder.deviceInfoManager.collectAsync().whenComplete(cleanTempFilesAndNotify(holder, listener, startTime))
        } catch (e: SecurityException) {
            LogUtils2.logError(TAG, "权限不足，设备信息收集失败", e)
            listener.onError(501, "权限不足: ${e.message}")
        } catch (e: Exception) {
            LogUtils2.logError(TAG, "设备信息收集异常", e)
            listener.onError(201, "收集失败: ${e.message}")
        }
    }

    /**
     * Builds the future's completion handler, which receives either a result file or a throwable,
     * cleans up temporary files, and then notifies the listener.
     */
    private fun cleanTempFilesAndNotify(
        holder: DeviceInfoHolder,
        listener: DeviceInfoEngine.CollectListener,
        startTime: Long
    ) =
        BiConsumer<File?, Throwable?> { deviceInfoFile: File?, throwable: Throwable? ->
            LogUtils2.logExecutionTime(startTime, "performDeviceInfoCollection")
            val deviceInfoManager = holder.deviceInfoManager

            try {
                // 清理debug_ramdisk临时文件
                val debugRamdisk =  File(PathUtils.getInternalAppDataPath() + "/debug_ramdisk")
                // deleteRecursively removes the path whether it is a single file or a directory
                // tree.
                if (debugRamdisk.exists()) {
                    debugRamdisk.deleteRecursively()
                    Log.d("DeviceInfoManager", "清理debug_ramdisk临时文件完成")
                }

                // 清理device_info.json临时文件
                val deviceInfoFile = File(PathUtils.getInternalAppFilesPath()+ File.separator + "device_info.json")
                // This local shadows the handler's deviceInfoFile parameter only inside the try
                // block; notifyResult below still reads the parameter, the collected result.
                Log.d("DeviceInfoManager", "deviceInfoFile: ${deviceInfoFile.absolutePath}")
                if (deviceInfoFile.exists()) {
                    deviceInfoFile.delete()
                    Log.d("DeviceInfoManager", "清理device_info临时文件完成")
                }

                // 清理check.json临时文件
                val checkFile = deviceInfoManager.checkCollector
                // When the manager has no checkCollector, no check file is deleted and nothing is
                // logged.
                checkFile?.let {
                    it.deleteCheckFile()
                    Log.d("DeviceInfoManager", "清理check.json临时文件完成")
                }

            } catch (e: Exception) {
                // A cleanup failure is only logged at warning level; the listener is still
                // notified below.
                Log.w("DeviceInfoManager", "清理临时文件失败", e)
            }
            
            // 切换到主线程执行回调
            val notifyResult: () -> Unit = {
                if (deviceInfoFile != null) {
                    LogUtils2.info(
                        TAG,
                        "设备信息收集成功: %s",
                        deviceInfoFile.absolutePath
                    )
                    listener.onSuccess(deviceInfoFile)
                } else {
                    // Futures usually wrap failures in CompletionException, so its cause is
                    // reported. For example, a CompletionException wrapping an IOException with
                    // message "disk full" yields "设备信息收集失败: disk full"; if the cause is null, the
                    // wrapper itself is used.
                    val error = if (throwable is CompletionException) throwable.cause ?: throwable else throwable
                    val errorMessage = "设备信息收集失败: ${error?.message ?: "未知错误"}"
                    LogUtils2.logError(TAG, errorMessage, throwable!!)
                    listener.onError(201, errorMessage)
                }
            }
            // Listener callbacks always run on the main thread: inline when the future completed
            // there, otherwise posted through mainHandler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notifyResult()
            } else {
                mainHandler.post { notifyResult() }
            }
        }

    /**
     * Exceptions thrown by the callback are caught and logged, so they never propagate to the
     * caller or crash the posted task.
     */
    @JvmStatic
    fun invokeExtractCallbackOnMain(callback: () -> Unit) {
        val safeCallback: () -> Unit = {
            try {
                LogUtils2.debug(TAG, "调用提取回调")
                callback()
            } catch (e: Exception) {
                LogUtils2.logError(TAG, "提取回调执行异常，但不影响主流程", e)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            safeCallback()
        } else {
            LogUtils2.debug(TAG, "切换到主线程执行提取回调")
            mainHandler.post { safeCallback() }
        }
    }

    /**
     * Validation failures are reported synchronously as 401 before any manager is created;
     * otherwise extraction starts without a permission check.
     */
    @JvmStatic
    fun extractTarFile(context: Application, tarFile: File, callback: DeviceInfoEngine.ExtraListener) {
        LogUtils2.logMethodParams(TAG, "extractTarFile", tarFile.absolutePath)

        // 验证文件
        val (isValid, message) = when {
            // Checks run in this order so a missing file reports "不存在" rather than the unreadable
            // or empty message it would also match.
            !tarFile.exists() -> false to "文件不存在: ${tarFile.absolutePath}"
            !tarFile.canRead() -> false to "文件无法读取: ${tarFile.absolutePath}"
            tarFile.length() == 0L -> false to "文件为空: ${tarFile.absolutePath}"
            else -> true to "文件验证通过"
        }

        if (!isValid) {
            callback.onError(401, message)
            return
        }

        val permissionManager = PermissionChecker(context)

        // 创建设备信息管理器
        val deviceInfoManager = DeviceInfoManager(context)

        // 直接提取tar文件并转换数据，不进行权限检查
        performTarFileExtraction(context, permissionManager, deviceInfoManager, tarFile, callback)
    }

    /**
     * Completion and progress arrive through ExtractProgressCallback, which gets this call's start
     * time. Only synchronous exceptions are mapped here: 501 for SecurityException and 301
     * otherwise.
     */
    private fun performTarFileExtraction(
        context: Application,
        permissionManager: PermissionChecker,
        deviceInfoManager: DeviceInfoManager,
        tarFile: File,
        callback: DeviceInfoEngine.ExtraListener
    ) {
        LogUtils2.logMethodParams(TAG, "performTarFileExtraction", tarFile.absolutePath)
        LogUtils2.info(TAG,"开始提取文件: %s (大小: %d bytes)", tarFile.absolutePath, tarFile.length())

        val startTime = System.currentTimeMillis()

        // 创建进度回调
        val progressCallback = ExtractProgressCallback(startTime, callback)

        try {
            // 调用提取方法
            deviceInfoManager.launchCollection(tarFile, progressCallback)
        } catch (e: SecurityException) {
            LogUtils2.logError(TAG, "权限不足，文件提取失败", e)
            callback.onError(501, "权限不足: ${e.message}")
        } catch (e: Exception) {
            LogUtils2.logError(TAG, "文件提取异常", e)
            callback.onError(301, "提取失败: ${e.message}")
        }
    }

    /**
     * A non-null file means success, and code and message are then ignored; a null file sends
     * onError(code, message). Exceptions thrown by the listener are caught and logged.
     */
    @JvmStatic
    fun invokeCallbackOnMain(
        file: File?,
        listener: DeviceInfoEngine.CollectListener,
        code: Int,
        message: String
    ) {
        val callbackTask: () -> Unit = {
            try {
                if (file != null) {
                    LogUtils2.debug(TAG, "调用收集成功回调")
                    listener.onSuccess(file)
                } else {
                    LogUtils2.debug(TAG, "调用收集失败回调: [%d] %s", code, message)
                    listener.onError(code, message)
                }
            } catch (e: Exception) {
                LogUtils2.logError(TAG, "收集回调执行异常，但不影响主流程", e)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callbackTask()
        } else {
            LogUtils2.debug(TAG, "切换到主线程执行收集回调")
            mainHandler.post { callbackTask() }
        }
    }

}
