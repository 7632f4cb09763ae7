/*
 * Writes a set of device-description files into debugRamdiskPath() on the IO dispatcher, as an extension
 * of DeviceInfoManager. The deviceInfo.txt step runs first and is not guarded, so a failure there
 * goes to the outer catch, is logged at error level and rethrown, and nothing after it runs. Each
 * later item, including the two native dumps and fonts, sits in its own runCatching, so a failure
 * only logs a warning and the next item still runs. The basicCollector group is skipped entirely
 * when basicCollector is null, and check.json is written only when checkCollector is non-null.
 */
package galnolix.obf

import android.util.Log
import com.galnolix.reportinfo.jni.Native
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "DeviceInfoManager"

/**
 * 把所有需要的 log 文件落盘到 debugRamdiskPath()。
 * basicCollector 的各采集子项以及字体采集各自独立套 try/catch + 写日志：
 *   - 某个子项抛出异常时不会中断后续子项的采集
 *   - 失败的子项写 W 级日志，便于排查
 * deviceInfo.txt 与 check.json 的保存失败会写 E 级日志并重新抛出。
 */
suspend fun DeviceInfoManager.saveDeviceInfo() = withContext(Dispatchers.IO) {
    Log.d(TAG, "收集设备信息文件...")
    try {
        val deviceInfo = DeviceInfoHelper.collectDeviceInfo(context)
        // The JSON text is indented by 4; any exception from collecting or saving here aborts the
        // whole function.
        saveFile("deviceInfo.txt", deviceInfo.toString(4))

        basicCollector?.let { collector ->
            runCatching {
                saveFile("device_info.json", collector.collectAllDeviceInfo())
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [device_info] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
            runCatching {
                saveFile("features.json", collector.getFeatures())
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [features] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
            runCatching {
                saveFile("display.json", collector.getDisplayInfo())
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [display] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
            runCatching {
                saveFile("audio.json", collector.getAudioInfo())
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [audio] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
            runCatching {
                saveFile("sensor.json", collector.collectSensorList())
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [sensor] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
            runCatching {
                // This item calls DeviceInfoHelper instead of collector, yet it still runs only
                // when basicCollector is non-null.
                saveFile("mediaCode.json", DeviceInfoHelper.getCodecInfo().toString())
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [mediaCode] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
            runCatching {
                saveFile("camera.json", collector.getCameraInfo())
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [camera] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
            runCatching {
                saveFile("systemLib.json", collector.getSystemLibs())
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [systemLib] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
            runCatching {
                saveFile("telephone.json", collector.getTelephoneInfo())
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [telephone] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
            runCatching {
                val vdsoPath = "${debugRamdiskPath()}/vdso_data"
                // The native call is given the target path and reports success as a zero return. A
                // non-zero return only logs a warning, while an exception is caught by the
                // surrounding runCatching.
                val result = Native.getVvar(512, vdsoPath) == 0
                if (result) {
                    Log.d(TAG, "保存vvar数据到: $vdsoPath")
                } else {
                    Log.w(TAG, "保存vvar数据失败")
                }
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [vvar] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
            runCatching {
                val inodeFile = "${debugRamdiskPath()}/inode_info.txt"
                // This uses the same contract as the vvar dump: 0 means success, any other status
                // only logs a warning.
                val optStatus = Native.getSystemLibInodes(300, inodeFile)
                if (optStatus == 0) {
                    Log.d(TAG, "保存systemLibInodes数据到: $inodeFile")
                } else {
                    Log.w(TAG, "保存systemLibInodes数据失败")
                }
            }.onFailure { e ->
                Log.w(TAG, "采集子项 [systemLibInodes] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        runCatching {
            // Fonts sit outside the basicCollector block, so they are collected even when
            // basicCollector is null.
            FontCollector.collectFonts(debugRamdiskPath())
        }.onFailure { e ->
            Log.w(TAG, "采集子项 [fonts] 失败，已跳过: ${e.javaClass.simpleName}: ${e.message}")
        }

        checkCollector?.let { collector ->
            if (collector.saveToJson(debugRamdiskPath())) {
                Log.d(TAG, "保存check.json设备信息到: ${debugRamdiskPath()}/check.json")
            } else {
                Log.w(TAG, "保存check.json设备信息失败")
            }
        }
    } catch (e: Throwable) {
        Log.e(TAG, "收集设备信息文件失败", e)
        // The caller sees the original failure; files written before it are not removed here.
        throw e
    }
}
