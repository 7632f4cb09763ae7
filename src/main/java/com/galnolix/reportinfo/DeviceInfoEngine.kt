/*
 * The library's switch for its debug log, and the listeners through which DeviceInfoUtil reports
 * a collection or an extraction. The log is off until the host turns it on.
 */
package com.galnolix.reportinfo

import galnolix.obf.DeviceInfo
import java.io.File

object DeviceInfoEngine {
    @Volatile
    private var debugLogEnabled = false

    @JvmStatic
    fun isDebugLogEnabled(): Boolean = debugLogEnabled

    @JvmStatic
    fun setDebugLogEnabled(enabled: Boolean) {
        debugLogEnabled = enabled
    }

    /** Gets the TAR of a finished collection, or an error code with its message. */
    interface CollectListener {
        fun onSuccess(file: File)
        fun onError(code: Int, message: String)
    }

    /** Gets the unpacked collection folder of a TAR with its DeviceInfo, or an error code. */
    interface ExtraListener {
        fun onSuccess(dir: File, deviceInfo: DeviceInfo)
        fun onError(code: Int, message: String)
    }
}
