/*
 * Basic hardware descriptions for the collection folder, each returned as JSON text: system
 * features, displays, audio devices, sensors, cameras, shared system libraries and telephony.
 * collectAllDeviceInfo joins them and also leaves the joined text in files/device_info.json.
 */
package galnolix.obf

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.telephony.TelephonyManager
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File

class BasicDeviceInfoCollector(private val context: Context) {

    fun collectAllDeviceInfo(): String {
        val all = JSONObject()
        listOf(
            "features" to ::getFeatures,
            "display" to ::getDisplayInfo,
            "audio" to ::getAudioInfo,
            "sensor" to ::collectSensorList,
            "camera" to ::getCameraInfo,
            "systemLib" to ::getSystemLibs,
            "telephone" to ::getTelephoneInfo
        ).forEach { (key, part) -> all.put(key, JSONTokener(part()).nextValue()) }
        val text = all.toString(4)
        File(context.filesDir, "device_info.json").writeText(text)
        return text
    }

    fun getFeatures(): String {
        val features = JSONArray()
        context.packageManager.systemAvailableFeatures?.forEach {
            features.put(JSONObject().put("name", it.name).put("version", it.version).put("glEsVersion", it.reqGlEsVersion))
        }
        return features.toString()
    }

    fun getDisplayInfo(): String = DeviceInfoHelper.getDisplayInfo(context).toString()

    fun getAudioInfo(): String {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = JSONArray()
        audioManager.getDevices(AudioManager.GET_DEVICES_ALL).forEach {
            devices.put(JSONObject().put("id", it.id).put("type", it.type).put("productName", it.productName.toString()).put("isSink", it.isSink))
        }
        return JSONObject()
            .put("devices", devices)
            .put("outputSampleRate", audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE))
            .put("outputFramesPerBuffer", audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER))
            .toString()
    }

    fun collectSensorList(): String = DeviceInfoHelper.collectSensors(context).toString()

    fun getCameraInfo(): String {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameras = JSONArray()
        cameraManager.cameraIdList.forEach { id ->
            val characteristics = cameraManager.getCameraCharacteristics(id)
            cameras.put(
                JSONObject().put("id", id)
                    .put("lensFacing", characteristics.get(CameraCharacteristics.LENS_FACING))
                    .put("sensorOrientation", characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION))
                    .put("hardwareLevel", characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL))
            )
        }
        return cameras.toString()
    }

    fun getSystemLibs(): String = JSONArray(context.packageManager.systemSharedLibraryNames.orEmpty().sorted()).toString()

    fun getTelephoneInfo(): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return JSONObject()
            .put("phoneType", telephonyManager.phoneType)
            .put("simState", telephonyManager.simState)
            .put("simOperatorName", telephonyManager.simOperatorName)
            .put("simCountryIso", telephonyManager.simCountryIso)
            .put("networkOperatorName", telephonyManager.networkOperatorName)
            .put("networkCountryIso", telephonyManager.networkCountryIso)
            .toString()
    }
}
