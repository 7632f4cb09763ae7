/*
 * The library's example: plays the host app's part under Robolectric, the host here, and runs each
 * job once, printing what comes back. Run it with
 *   mvn -B -Pexample test [-Ddevice=DIR] [-Dtar=FILE]
 * DIR is the stand-in device folder whose build.prop getprop prints (default stubs/device), FILE a
 * TAR to unpack (default: the one this run collects, which is kept as target/collected.tar).
 */
package com.galnolix.reportinfo.example

import android.os.Looper
import com.blankj.utilcode.util.Utils
import com.galnolix.reportinfo.DeviceInfoEngine
import com.galnolix.reportinfo.DeviceInfoHolder
import com.galnolix.reportinfo.DeviceInfoUtil
import galnolix.obf.DeviceInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    private var answered = false

    /** Lets the main looper run until a listener has answered. */
    private fun awaitAnswer() {
        while (!answered) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        answered = false
    }

    private val extractListener = object : DeviceInfoEngine.ExtraListener {
        override fun onSuccess(dir: File, deviceInfo: DeviceInfo) {
            println("extract: onSuccess $dir\n  $deviceInfo")
            answered = true
        }

        override fun onError(code: Int, message: String) {
            println("extract: onError $code $message")
            answered = true
        }
    }

    @Test
    fun runTheJobs() {
        // 1. the host's stand-ins, the permissions that collection checks, the debug log
        val app = RuntimeEnvironment.getApplication()
        Utils.init(app)
        AndroidKeyStoreProvider.register()
        shadowOf(app).grantPermissions(
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.BLUETOOTH"
        )
        DeviceInfoEngine.setDebugLogEnabled(true)

        // 2. collect the device into one TAR
        val named = System.getProperty("tar").orEmpty().ifEmpty { null }?.let(::File)
        var collected: File? = null
        DeviceInfoUtil.startDeviceInfoCollection(DeviceInfoHolder(app), object : DeviceInfoEngine.CollectListener {
            override fun onSuccess(file: File) {
                val entries = ProcessBuilder("tar", "-tf", file.path).start().inputStream.bufferedReader().readLines()
                println("collect: onSuccess ${file.path}\n  ${entries.filter { !it.startsWith("debug_ramdisk/cpu/") }}")
                // kept beyond this run (Robolectric's data folder is not), for a later -Dtar=
                if (named == null) collected = file.copyTo(File("target/collected.tar"), overwrite = true)
                answered = true
            }

            override fun onError(code: Int, message: String) {
                println("collect: onError $code $message")
                answered = true
            }
        })
        awaitAnswer()

        // 3. unpack a TAR back into its data
        val tar = named ?: collected
        if (tar != null) {
            DeviceInfoUtil.extractTarFile(app, tar, extractListener)
            awaitAnswer()
        }

        // 4. a path that does not exist
        DeviceInfoUtil.extractTarFile(app, File(app.filesDir, "missing.tar"), extractListener)
        awaitAnswer()
    }
}
