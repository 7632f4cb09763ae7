/*
 * Stands between TarFileProcessor and the caller's listener during an extraction: logs how long it
 * took and hands the outcome to the caller's listener on the main thread.
 */
package com.galnolix.reportinfo

import galnolix.obf.DeviceInfo
import galnolix.obf.LogUtils2
import java.io.File

class ExtractProgressCallback(
    private val startTime: Long,
    private val callback: DeviceInfoEngine.ExtraListener
) : DeviceInfoEngine.ExtraListener {

    override fun onSuccess(dir: File, deviceInfo: DeviceInfo) {
        LogUtils2.logExecutionTime(startTime, "extractTarFile")
        DeviceInfoUtil.invokeExtractCallbackOnMain { callback.onSuccess(dir, deviceInfo) }
    }

    override fun onError(code: Int, message: String) {
        LogUtils2.logExecutionTime(startTime, "extractTarFile")
        DeviceInfoUtil.invokeExtractCallbackOnMain { callback.onError(code, message) }
    }
}
