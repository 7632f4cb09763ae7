/*
 * Collects device information into a debug_ramdisk directory under the app's internal data path
 * and packs it into a TAR named from the OS version, brand, model and a fingerprint hash.
 * initCollectors creates the collectors once, collectAsync runs collectDeviceInfo on the IO
 * dispatcher, and launchCollection passes a finished TAR to handleTarFile. saveFile writes into
 * the directory that createTarFile archives, so saves must come first, and adiName is set only
 * after createTarFile runs.
 */
package galnolix.obf

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.galnolix.reportinfo.DeviceInfoEngine
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.future.future
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CompletableFuture

class DeviceInfoManager(val context: Context) {

    /**
     * 设备基本信息收集器
     */
    var basicCollector: BasicDeviceInfoCollector? = null

    /**
     * ADI文件过滤处理器
     */
    var adiProcessor: ADIfilterUtils? = null

    /**
     * 完整设备信息检测收集器
     */
    var checkCollector: DeviceInfoCollector? = null

    // 生成的压缩包文件名
    var adiName: String? = null

    /**
     * A LifecycleOwner context, such as an activity, supplies its lifecycle scope, so work is
     * cancelled with it; any other context falls back to GlobalScope, which this class never
     * cancels.
     */
    val coroutineScope: CoroutineScope
        get() = (context as? LifecycleOwner)?.lifecycleScope ?: GlobalScope

    /**
     * 初始化设备信息收集器
     */
    fun initCollectors() {
        LogUtils2.info("DeviceInfoManager", "开始初始化设备信息收集器...")
        // Each collector is created only while its field is null, so repeated calls keep existing
        // instances; if any constructor throws, all three fields are reset and the exception
        // rethrown.
        try {
            if (basicCollector == null) {
                basicCollector = BasicDeviceInfoCollector(context)
                LogUtils2.logError("DeviceInfoManager", "DeviceInfoCollector 初始化完成")
            }

            if (adiProcessor == null) {
                adiProcessor = ADIfilterUtils(context)
                LogUtils2.logError("DeviceInfoManager", "ADIfilterUtils 初始化完成")
            }

            // 初始化完整设备信息检测收集器
            if (checkCollector == null) {
                checkCollector = DeviceInfoCollector(context)
                LogUtils2.logError("DeviceInfoManager", "CheckDeviceInfoCollector 初始化完成")
            }

            LogUtils2.info("DeviceInfoManager", "设备信息收集器初始化成功")
        } catch (e: Exception) {
            LogUtils2.logError("DeviceInfoManager", "初始化设备信息收集器失败", e)
            // 清理已初始化的收集器
            basicCollector = null
            adiProcessor = null
            checkCollector = null
            throw e
        }
    }


    /**
     * Collection needs every CRITICAL permission; a denied one throws SecurityException naming it.
     */
    fun checkPermissions() {
        val denied = PermissionChecker(context).getAllPermissions()[PermissionLevel.CRITICAL]
        if (!denied.isNullOrEmpty()) {
            throw SecurityException("缺少关键权限: " + denied.joinToString { it.permission })
        }
    }

    /**
     * 异步收集设备信息
     * @return CompletableFuture<File> 返回生成的TAR文件
     */
    fun collectAsync(): CompletableFuture<File> {
        Log.i("DeviceInfoManager", "开始收集设备信息...")

        // whenComplete only logs a failure; the returned future still completes exceptionally for
        // the caller.
        return coroutineScope.future(Dispatchers.IO) {
            collectDeviceInfo(this@DeviceInfoManager)
        }.whenComplete { _, throwable ->
            if (throwable != null) {
                Log.e("DeviceInfoManager", "设备信息收集的异步流程失败", throwable)
            }
        }
    }

    fun launchCollection(tarFile: File, extraCallBack: DeviceInfoEngine.ExtraListener) {
        // Runs on the scope's default dispatcher and returns without waiting for handleTarFile.
        coroutineScope.launch {
            tarFile.handleTarFile(this@DeviceInfoManager, extraCallBack)
        }
    }

    // 在 shell 中执行命令，超时后终止进程并返回已收集的输出
    fun runCommand(timeoutSeconds: Long, shellCommand: String): CollectResult {
        // Merging stderr into stdout lets one reader see error text; a start failure returns
        // LaunchFailed with the message, or the exception class name when the message is blank.
        val process = try {
            ProcessBuilder("sh", "-c", shellCommand)
                .redirectErrorStream(true)
                .start()
        } catch (error: Exception) {
            Log.e("DeviceInfoManager", "启动命令失败: $shellCommand", error)
            return LaunchFailed(error.message?.takeIf(String::isNotBlank) ?: error::class.java.simpleName)
        }

        val output = StringBuilder()
        // Draining on a separate daemon thread keeps the process from blocking on a full pipe
        // while this thread polls; the last appended line can overshoot the cap, e.g. 1990 + space
        // + 50 characters gives 2041, hence the later take(2000).
        val outputReader = Thread {
            runCatching {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        synchronized(output) {
                            if (output.length < 2000) {
                                if (output.isNotEmpty()) output.append(' ')
                                output.append(line)
                            }
                        }
                    }
                }
            }
        }.apply {
            name = "device-info-command-output"
            isDaemon = true
            start()
        }

        // exitValue throws IllegalThreadStateException while the process runs, mapped to null, so
        // the loop polls every 100 ms until exit or the deadline, e.g. 120 seconds gives 120000
        // ms.
        val deadline = SystemClock.elapsedRealtime() + timeoutSeconds * 1000
        var exitCode: Int? = null
        while (SystemClock.elapsedRealtime() < deadline) {
            exitCode = try {
                process.exitValue()
            } catch (e: IllegalThreadStateException) {
                null
            }
            if (exitCode != null) break
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                process.destroy()
                return LaunchFailed("等待命令时线程被中断")
            }
        }

        if (exitCode != null) {
            // The reader gets up to a second to finish before output is read under the same lock;
            // exit code 0 discards the output.
            runCatching { outputReader.join(1000) }
            val sanitizedOutput = synchronized(output) { output.toString().trim().take(2000) }
            return if (exitCode == 0) Succeeded else Failed(exitCode, sanitizedOutput)
        }

        // destroyForcibly exists only from API 26; timeout output is returned untrimmed.
        process.destroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { process.destroyForcibly() }
        }
        runCatching { outputReader.join(1000) }
        val sanitizedOutput = synchronized(output) { output.toString().take(2000) }
        return TimedOut(timeoutSeconds, sanitizedOutput)
    }

    /**
     * 创建TAR压缩文件
     * @return File TAR文件对象
     */
    fun createTarFile(): File {
        // API levels 29 to 37 become the release number, e.g. 33 gives 13 and both 31 and 32 give
        // 12; other levels stay as the raw API number.
        val sdkInt = when (Build.VERSION.SDK_INT) {
            29 -> 10
            30 -> 11
            31 -> 12
            32 -> 12
            33 -> 13
            34 -> 14
            35 -> 15
            36 -> 16
            37 -> 17
            else -> Build.VERSION.SDK_INT
        }.toString()
        val brand = Build.BRAND
        val model = Build.MODEL.replace(" ", "")
        val md5 = Md5Util.md5String(Build.FINGERPRINT)
        // For example API 33, brand b and model "M 1" give 13_b_M1_<md5>.tar; spaces are removed
        // from the model only.
        adiName = "${sdkInt}_${brand}_${model}_${md5}.tar"

        val tarFile = File(PathUtils.getInternalAppDataPath() + '/' + adiName)

        // A stale archive is removed first so the existence check after tar cannot pass on an old
        // file.
        if (tarFile.exists()) {
            FileUtils.delete(tarFile)
        }

        try {
            // Running tar inside the data directory stores relative debug_ramdisk/... entries;
            // every non-success result becomes an IllegalStateException with a readable message.
            val exec =
                runCommand(
                    120,
                    "cd ${PathUtils.getInternalAppDataPath()} && tar -cf $adiName debug_ramdisk/*"
                )
            when (exec) {
                Succeeded -> Unit
                is TimedOut -> throw IllegalStateException(
                    "创建采集压缩包超过 ${exec.timeoutSeconds} 秒，已自动终止"
                )

                is Failed -> throw IllegalStateException(
                    "创建采集压缩包失败（退出码 ${exec.exitCode}）：${exec.output.summarizeError()}"
                )

                is LaunchFailed -> throw IllegalStateException(
                    "无法启动采集压缩命令：${exec.reason}"
                )
            }
            if (tarFile.exists()) {
                val fileMd5 = Md5Util.md5File(tarFile)
                Log.d("DeviceInfoManager", "TAR文件创建成功")
                Log.d("DeviceInfoManager", "文件路径: ${tarFile.absolutePath}")
                Log.d("DeviceInfoManager", "文件大小: ${tarFile.length()} 字节")
                Log.d("DeviceInfoManager", "文件MD5: $fileMd5")
            } else {
                throw Exception("TAR文件创建失败")
            }
        } catch (error: Exception) {
            Log.e("DeviceInfoManager", "创建TAR文件失败", error)
            throw error
        }
        return tarFile
    }

    /**
     * 通用文件保存工具 - 保存内容到应用调试目录
     * @param fileName 文件名
     * @param content 文件内容
     */
    fun saveFile(fileName: String, content: String) {
        // The file lands in the directory createTarFile archives, so it is included in the next
        // TAR.
        val ramdiskDir = debugRamdiskPath()
        val filePath = "$ramdiskDir/$fileName"
        FileUtils.createOrExistsFile(filePath)
        FileIOUtils.writeFileFromString(filePath, content)
        Log.d("DeviceInfoManager", "保存 $fileName 到: $filePath")
    }

    /**
     * 安全地清空目录内容
     * @param directory 要清空的目录
     */
    fun clearDirectory(directory: File) {
        // Only the contents are removed and the directory stays; errors are logged and swallowed,
        // so callers cannot tell whether anything remained.
        try {
            if (directory.exists() && directory.isDirectory) {
                val files = directory.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (file.isDirectory) {
                            // 如果是子目录，连同其内容一起删除
                            FileUtils.delete(file)
                        } else {
                            // 如果是文件，直接删除
                            file.delete()
                        }
                    }
                }
                Log.d("DeviceInfoManager", "已清空目录内容: ${directory.absolutePath}")
            }
        } catch (e: Exception) {
            Log.e("DeviceInfoManager", "清空目录内容失败: ${directory.absolutePath}", e)
        }
    }

    fun String.summarizeError(): String {
        // Runs of whitespace collapse to one space, e.g. "a\n\n  b" becomes "a b"; empty input
        // gives a fixed message, and over 240 characters is cut to 240 plus an ellipsis.
        val compact = replace(Regex("[\\r\\n\\t ]+"), " ").trim()
        if (compact.isEmpty()) return "系统未返回详细错误"
        return if (compact.length > 240) compact.take(240) + "…" else compact
    }

    /**
     * The tar command in createTarFile names this same directory, so the two must stay in step.
     */
    fun debugRamdiskPath(): String = PathUtils.getInternalAppDataPath() + "/debug_ramdisk"

    companion object {
        /**
         * Reads a collection folder back into a DeviceInfo: the build values from adb_debug.prop,
         * the rest from deviceInfo.txt; a value that is absent reads as empty or 0.
         */
        fun collectResult(dir: File): DeviceInfo {
            val props = VerifiedBootChecker.readProperties(File(dir, "adb_debug.prop"))
            val info = runCatching { JSONObject(File(dir, "deviceInfo.txt").readText()) }.getOrDefault(JSONObject())
            val screen = info.optJSONObject("screen") ?: JSONObject()
            val uname = info.optJSONObject("uname") ?: JSONObject()
            val sensors = info.optJSONObject("sensor")?.optJSONArray("allSensor") ?: JSONArray()
            return DeviceInfo(
                properties = props,
                brand = props["ro.product.brand"].orEmpty(),
                model = props["ro.product.model"].orEmpty(),
                device = props["ro.product.device"].orEmpty(),
                fingerprint = props["ro.build.fingerprint"].orEmpty(),
                description = props["ro.build.description"].orEmpty(),
                buildTags = props["ro.build.tags"].orEmpty(),
                buildType = props["ro.build.type"].orEmpty(),
                verifiedBootState = props["ro.boot.verifiedbootstate"].orEmpty(),
                androidVersion = props["ro.build.version.release"].orEmpty(),
                screenWidth = screen.optInt("widthPixels"),
                screenHeight = screen.optInt("heightPixels"),
                screenDpi = screen.optInt("densityDpi"),
                screenXdpi = screen.optDouble("xdpi", 0.0).toFloat(),
                screenYdpi = screen.optDouble("ydpi", 0.0).toFloat(),
                batteryCapacity = info.optJSONObject("battery")?.optInt("cap") ?: 0,
                glRenderer = info.optJSONObject("gpu")?.optString("gles20.renderer").orEmpty(),
                dataTotalSize = info.optJSONObject("disk")?.optLong("data.totalSize") ?: 0L,
                unameRelease = uname.optString("release"),
                unameVersion = uname.optString("version"),
                sensors = (0 until sensors.length()).map { sensors.getJSONObject(it).optString("name") }
            )
        }
    }
}
