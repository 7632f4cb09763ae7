/*
 * Unpacks a collected TAR and checks the debug_ramdisk folder inside it as collection checks its
 * own output (verified boot state from adb_debug.prop, non-empty cpuinfo), then reads the
 * DeviceInfo back from that folder.
 */
package galnolix.obf

import android.content.Context
import java.io.File

sealed class AdIProcessResult {
    data class Success(val dir: File, val data: DeviceInfo) : AdIProcessResult()
    data class Failure(val reason: String) : AdIProcessResult()
}

class ADIfilterUtils(val context: Context) {

    /**
     * sourceDir is the folder the TAR was unpacked into; adiProcessor is the manager's shared
     * instance, the one this is called on.
     */
    fun processAdiFiles(
        logProgress: (String) -> Unit,
        sourceDir: String,
        adiProcessor: ADIfilterUtils
    ): AdIProcessResult {
        val dir = File(sourceDir).walkTopDown().firstOrNull { it.isDirectory && it.name == "debug_ramdisk" }
            ?: return AdIProcessResult.Failure("压缩包中没有 debug_ramdisk 目录")
        logProgress("找到采集目录: ${dir.absolutePath}")

        val prop = File(dir, "adb_debug.prop")
        if (!VerifiedBootChecker.isNonEmptyFile(prop)) {
            return AdIProcessResult.Failure("压缩包中缺少 adb_debug.prop")
        }
        VerifiedBootChecker.findAdbDebugError(VerifiedBootChecker.readVerifiedBootState(prop))?.let {
            return AdIProcessResult.Failure(it)
        }
        if (!VerifiedBootChecker.isNonEmptyFile(File(dir, "cpuinfo"))) {
            return AdIProcessResult.Failure("CPU 信息采集为空，请勿上报。")
        }
        logProgress("校验通过，读取设备信息")
        return AdIProcessResult.Success(dir, DeviceInfoManager.collectResult(dir))
    }

    companion object {
        /**
         * True when the archive left at least one entry in destDir.
         */
        @JvmStatic
        fun extractTar(tarFile: File, destDir: File): Boolean {
            TarExtractor.extractTar(tarFile, destDir)
            return !destDir.list().isNullOrEmpty()
        }
    }
}
