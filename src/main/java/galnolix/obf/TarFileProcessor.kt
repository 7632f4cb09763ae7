/*
 * Unpacks a tar archive into an "adi_output" folder under the app's files directory, then passes
 * that folder to the shared ADI processor and reports the outcome to the listener. process runs on
 * the caller's thread. It ensures the manager holds a processor, empties or creates the folder,
 * and extracts. Only if extraction succeeds does it launch processFiles in the manager's coroutine
 * scope. Every error path reports code 301.
 */
package galnolix.obf

import com.galnolix.reportinfo.DeviceInfoEngine
import com.blankj.utilcode.util.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TAR文件处理器
 * 负责处理TAR文件的解压和ADI文件处理
 */
class TarFileProcessor(
    private val manager: DeviceInfoManager,
    private val tarFile: File,
    private val listener: DeviceInfoEngine.ExtraListener
) {
    /**
     * 处理TAR文件的主要流程
     */
    fun process() {
        try {
            // 检查ADIfilterUtils是否已初始化
            if (manager.adiProcessor == null) {
                LogUtils2.warn("DeviceInfoManager", "ADIfilterUtils 未初始化，正在创建新实例")
                manager.adiProcessor = ADIfilterUtils(manager.context)
            }

            val destDir = File(manager.context.filesDir, "adi_output").absolutePath
            val destDirFile = File(destDir)

            // Emptying an existing folder keeps files from an earlier archive out of this run's
            // output.
            if (destDirFile.exists()) {
                manager.clearDirectory(destDirFile)
            } else {
                FileUtils.createOrExistsDir(destDirFile)
            }

            LogUtils2.debug("DeviceInfoManager", "开始解压TAR文件: ${tarFile.absolutePath} -> $destDir")
            val extractResult = ADIfilterUtils.extractTar(tarFile, destDirFile)
            LogUtils2.debug("DeviceInfoManager", "TAR解压结果: $extractResult")

            if (extractResult) {
                // process returns before processing finishes, so the listener is called later from
                // this coroutine.
                manager.coroutineScope.launch {
                    processFiles(destDir)
                }
            } else {
                listener.onError(301, "文件解压失败: ${tarFile.name}")
            }

        } catch (e: Exception) {
            LogUtils2.logError("DeviceInfoManager", "TAR文件处理异常", e)
            listener.onError(301, "TAR文件处理异常: ${e.message}")
        }
    }

    /**
     * 处理解压目录中的ADI文件，并把结果回调给监听器
     */
    private suspend fun processFiles(destDir: String) {
        try {
            // The check is repeated because the coroutine runs after process returns. The local
            // copy keeps one instance for the whole call.
            var processor = manager.adiProcessor
            if (processor == null) {
                LogUtils2.warn("DeviceInfoManager", "ADIfilterUtils 未初始化，正在创建新实例")
                processor = ADIfilterUtils(manager.context)
                manager.adiProcessor = processor
            }

            LogUtils2.debug("DeviceInfoManager", "开始处理文件目录: $destDir")

            // File work runs on the IO dispatcher, and withContext suspends until it returns a
            // result.
            val result = withContext(Dispatchers.IO) {
                processor.processAdiFiles(
                    logProgress = { message ->
                        LogUtils2.debug("DeviceInfoManager", "处理进度: $message")
                    },
                    sourceDir = destDir,
                    adiProcessor = processor
                )
            }

            when (result) {
                is AdIProcessResult.Success -> {
                    LogUtils2.info("DeviceInfoManager", "文件处理成功: ${result.dir.name}")
                    listener.onSuccess(result.dir, result.data)
                }
                is AdIProcessResult.Failure -> {
                    LogUtils2.logError("DeviceInfoManager", "文件处理失败: ${result.reason}")
                    listener.onError(301, result.reason)
                }
            }

        } catch (e: Exception) {
            // Exceptions inside the coroutine end up here, since process's own catch ends once
            // launch returns.
            LogUtils2.logError("DeviceInfoManager", "文件处理异常", e)
            listener.onError(301, "文件处理异常: ${e.message}")
        }
    }
}

/**
 * Unpacks this TAR for the manager and reports its data to the listener.
 */
fun File.handleTarFile(manager: DeviceInfoManager, listener: DeviceInfoEngine.ExtraListener) {
    TarFileProcessor(manager, this, listener).process()
}
