/*
 * Rebuilds a scratch debug_ramdisk directory under the app's internal data path, then runs file
 * collection and command collection concurrently on the IO dispatcher and waits for both. Once
 * both finish, it validates the output: the verified boot state read from adb_debug.prop must
 * yield no error, and cpuinfo must be non-empty. Only then does it return the DeviceInfo built by
 * collectResult. Cleanup must come before collection so that these checks see only this run's
 * files.
 */
package galnolix.obf

import android.util.Log
import com.blankj.utilcode.util.PathUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun DeviceInfoManager.checkCollector(scope: CoroutineScope): DeviceInfo {
    val debugRamDisk = File(PathUtils.getInternalAppDataPath() + "/debug_ramdisk")
    // Clearing leftovers from an interrupted run keeps stale files out of this run, and
    // check(false) turns a failed delete into an IllegalStateException.
    if (debugRamDisk.exists()) {
        val cleared = debugRamDisk.deleteRecursively()
        if (!cleared) {
            check(false) { "无法清理上次未完成的采集临时目录（可能残留只读文件），请重新打开应用后重试" }
        }
    }
    val created = debugRamDisk.mkdirs()
    // mkdirs also returns false when the directory already exists, so isDirectory decides whether
    // creation really failed.
    if (!created && !debugRamDisk.isDirectory) {
        check(false) { "无法创建采集目录: ${debugRamDisk.absolutePath}" }
    }
    Log.d("DeviceInfoManager", "已重建调试目录: ${debugRamDisk.absolutePath}")

    // Removing the old cpuinfo makes the later non-empty check judge only what this run wrote.
    File(debugRamdiskPath(), "cpuinfo").delete()

    Log.i("DeviceInfoManager", "开始并行执行系统命令和文件收集...")
    val filesDeferred = scope.async { withContext(Dispatchers.IO) { this@checkCollector.saveDeviceInfo() } }
    val commandsDeferred = scope.async { withContext(Dispatchers.IO) { this@checkCollector.collectSystemInfo() } }
    // awaitAll suspends until both tasks finish and rethrows the first failure from either of
    // them.
    awaitAll(filesDeferred, commandsDeferred)
    Log.i("DeviceInfoManager", "系统命令和文件收集完成。")

    val verifiedBootState =
        VerifiedBootChecker.readVerifiedBootState(File(debugRamdiskPath(), "adb_debug.prop"))
    // A non-null message from findAdbDebugError aborts collection with IllegalStateException.
    VerifiedBootChecker.findAdbDebugError(verifiedBootState)?.let {
        error(it)
    }

    val cpuInfo = File(debugRamdiskPath(), "cpuinfo")
    if (!VerifiedBootChecker.isNonEmptyFile(cpuInfo)) {
        error("CPU 信息采集为空，请勿上报。请检查设备状态后重新采集。")
    }

    return DeviceInfoManager.collectResult(debugRamDisk)
}

/**
 * One whole collection: fills and checks debug_ramdisk, then packs it into the TAR it returns.
 */
suspend fun collectDeviceInfo(manager: DeviceInfoManager): File = coroutineScope {
    manager.checkCollector(this)
    manager.createTarFile()
}
