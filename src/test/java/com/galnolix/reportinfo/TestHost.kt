/*
 * What each test does as the host app: the stand-ins registered, the collection's permissions
 * granted, and a wait on the main looper until a listener has answered.
 */
package com.galnolix.reportinfo

import android.app.Application
import android.os.Looper
import com.blankj.utilcode.util.Utils
import galnolix.obf.DeviceInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import java.io.File

/**
 * hostApp grants these to the app; under Robolectric, any permission not granted here reads as
 * denied.
 */
val criticalPermissions = arrayOf(
    "android.permission.ACCESS_WIFI_STATE",
    "android.permission.ACCESS_NETWORK_STATE",
    "android.permission.BLUETOOTH"
)

/**
 * Each call registers a fresh keystore provider, so every test sees one that belongs to the
 * current sandbox.
 */
fun hostApp(): Application {
    val app = RuntimeEnvironment.getApplication()
    Utils.init(app)
    AndroidKeyStoreProvider.register()
    shadowOf(app).grantPermissions(*criticalPermissions)
    return app
}

/** What a listener answered: the file (and data) on success, else the code and message. */
class Outcome {
    /**
     * The await loop rereads this on each pass; finish sets it after the results are stored, so
     * true means the fields are filled.
     */
    @Volatile var done = false
    var file: File? = null
    var deviceInfo: DeviceInfo? = null
    var code = 0
    var message = ""

    fun await(): Outcome {
        // Waits for up to 180,000 ms, which is three minutes. Each pass runs the main looper's
        // queued work and then sleeps 20 ms so other threads can progress. If the time runs out,
        // check throws IllegalStateException.
        val deadline = System.currentTimeMillis() + 180_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        check(done) { "no answer from the listener" }
        return this
    }

    val collectListener = object : DeviceInfoEngine.CollectListener {
        override fun onSuccess(file: File) = finish { this@Outcome.file = file }
        override fun onError(code: Int, message: String) = finish { this@Outcome.code = code; this@Outcome.message = message }
    }

    val extraListener = object : DeviceInfoEngine.ExtraListener {
        override fun onSuccess(dir: File, deviceInfo: DeviceInfo) =
            finish { file = dir; this@Outcome.deviceInfo = deviceInfo }
        override fun onError(code: Int, message: String) = finish { this@Outcome.code = code; this@Outcome.message = message }
    }

    /**
     * The check throws inside the callback if it runs off the main thread, so done stays false and
     * await fails on timeout.
     */
    private fun finish(record: () -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "listener called off the main thread" }
        record()
        done = true
    }
}

fun collect(app: Application): Outcome {
    val outcome = Outcome()
    DeviceInfoUtil.startDeviceInfoCollection(DeviceInfoHolder(app), outcome.collectListener)
    return outcome.await()
}

fun extract(app: Application, tar: File): Outcome {
    val outcome = Outcome()
    DeviceInfoUtil.extractTarFile(app, tar, outcome.extraListener)
    return outcome.await()
}

/** Runs a command of this machine and gives its output. */
fun sh(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
    return output
}
