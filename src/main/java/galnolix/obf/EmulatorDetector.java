/*
 * Decides whether the app runs on physical hardware or on an emulated or cloud-hosted Android
 * environment. It probes kernel text files, the camera, audio, sensor and codec services, device
 * system properties, Wi-Fi and battery state, and a file-scan report, looking for known emulator
 * substrings. Each probe fills a DetectionResult: a failure clears its realDevice flag and adds
 * anomaly strings, and info strings hold the raw readings. No probe ever sets the flag back to
 * true. runAllChecks runs twenty probes in a fixed order, votes on how many failed, and passes
 * everything to saveResults, which appends a JSON record to check.json.
 */
package galnolix.obf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static methods, so callers use it without creating an
 * instance; every method builds and returns its own result, and no state is shared between calls.
 */
public abstract class EmulatorDetector {
    /**
     * Runs every hardware probe into a single DetectionResult, so one match anywhere clears
     * realDevice for the whole result; runAllChecks instead keeps each probe separate and votes.
     * Each probe has its own try block, so a failing service only adds an anomaly and the later
     * probes still run. The outer catch also logs the exception.
     */
    public static DetectionResult detectHardware(Context context) {
        DetectionResult result = new DetectionResult();
        try {
            StringBuilder sb = new StringBuilder();
            // readFile returns an empty string, never null, when the file can't be read, so the
            // isEmpty test is what actually skips missing or unreadable files.
            String cpuInfo = readFile("/proc/cpuinfo");
            if (cpuInfo != null && !cpuInfo.isEmpty()) {
                result.addDetail("CPU信息：\n" + cpuInfo);
                // Plain case-sensitive substring checks over the whole file text; any one of the
                // three substrings is enough to fail the result.
                if (cpuInfo.contains("goldfish") || cpuInfo.contains("qemu") || cpuInfo.contains("vbox")) {
                    result.realDevice = false;
                    result.addAnomaly("CPU信息包含模拟器特征");
                }
            }
            String memInfo = readFile("/proc/meminfo");
            if (memInfo != null && !memInfo.isEmpty()) {
                result.addDetail("内存信息：\n" + memInfo);
                if (memInfo.contains("goldfish") || memInfo.contains("qemu")) {
                    result.realDevice = false;
                    result.addAnomaly("内存信息包含模拟器特征");
                }
            }
            // GPU text from several sources is collected in sb and recorded as one detail after
            // all of them are read, so the order of the sections follows the order of the reads
            // below.
            sb.append("GPU信息：\n");
            String gpuInfo = readFile("/proc/gpuinfo");
            if (gpuInfo != null && !gpuInfo.isEmpty()) {
                sb.append("【系统GPU信息】\n").append(gpuInfo).append("\n");
                if (gpuInfo.contains("goldfish") || gpuInfo.contains("qemu") || gpuInfo.contains("vbox")) {
                    result.realDevice = false;
                    result.addAnomaly("GPU信息包含模拟器特征");
                }
            }
            try {
                // The kgsl driver entry is only copied into the report; unlike the other GPU
                // sources, its text is never tested for emulator substrings.
                File file = new File("/sys/class/kgsl/kgsl-3d0/device/driver");
                if (file.exists()) {
                    String driverInfo = readFile(file.getAbsolutePath());
                    if (driverInfo != null && !driverInfo.isEmpty()) {
                        sb.append("【GPU驱动信息】\n").append(driverInfo).append("\n");
                    }
                }
            } catch (Exception e) {
                result.addAnomaly("获取GPU驱动信息失败: " + e.getMessage());
            }
            try {
                // Each candidate path is read in turn. Unreadable paths yield an empty string and
                // are skipped. Every path whose text matches adds its own anomaly, so up to four
                // GPU file anomalies can be recorded in one run.
                for (String path : new String[]{"/sys/class/graphics/fb0/name", "/sys/class/graphics/fb0/device/driver", "/proc/driver/gpu", "/sys/kernel/debug/dri/0/name"}) {
                    String content = readFile(path);
                    if (content != null && !content.isEmpty()) {
                        sb.append("【").append(path).append("】\n").append(content).append("\n");
                        if (content.contains("goldfish") || content.contains("qemu") || content.contains("vbox") || content.contains("swiftshader") || content.contains("llvmpipe") || content.contains("virgl")) {
                            result.realDevice = false;
                            result.addAnomaly("GPU文件包含模拟器特征: " + path);
                        }
                    }
                }
            } catch (Exception e) {
                result.addAnomaly("检查GPU文件失败: " + e.getMessage());
            }
            // Added even when no GPU source was readable; in that case the detail holds only the
            // heading.
            result.addDetail(sb.toString());
            try {
                // If getCameraIdList throws, the outer catch records it and the rest of the camera
                // probe is skipped. A null CameraManager skips the probe without any anomaly.
                CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null) {
                    String[] cameraIdList = cameraManager.getCameraIdList();
                    StringBuilder cameraDetails = new StringBuilder();
                    cameraDetails.append("相机信息：\n");
                    for (String cameraId : cameraIdList) {
                        try {
                            // A failure for one camera is caught inside the loop and recorded, so
                            // the remaining ids are still inspected.
                            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                            cameraDetails.append("相机 ").append(cameraId).append(":\n");
                            Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                            if (facing != null) {
                                // Only LENS_FACING_FRONT is labelled front, and every other value
                                // is labelled rear.
                                cameraDetails.append("  方向: ").append(facing == CameraCharacteristics.LENS_FACING_FRONT ? "前置" : "后置").append("\n");
                            }
                            Integer hardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                            if (hardwareLevel != null) {
                                cameraDetails.append("  硬件级别: ");
                                // Maps the supported hardware level to a display label; any other
                                // level gets the unknown label.
                                switch (hardwareLevel) {
                                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                                        cameraDetails.append("LIMITED\n");
                                        break;
                                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                                        cameraDetails.append("FULL\n");
                                        break;
                                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                                        cameraDetails.append("LEGACY\n");
                                        break;
                                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                                        cameraDetails.append("LEVEL_3\n");
                                        break;
                                    default:
                                        cameraDetails.append("未知\n");
                                        break;
                                }
                            }
                            // Only the id string itself is searched for emulator substrings, not
                            // the characteristics read above.
                            if (cameraId.contains("goldfish") || cameraId.contains("qemu") || cameraId.contains("vbox")) {
                                result.realDevice = false;
                                result.addAnomaly("相机ID包含模拟器特征: " + cameraId);
                            }
                        } catch (Exception e) {
                            result.addAnomaly("获取相机 " + cameraId + " 信息失败: " + e.getMessage());
                        }
                    }
                    // An empty id list fails the probe, and in that case the camera text is not
                    // added as a detail.
                    if (cameraIdList.length == 0) {
                        result.addAnomaly("未检测到相机设备");
                        result.realDevice = false;
                    } else {
                        result.addDetail(cameraDetails.toString());
                    }
                }
            } catch (Exception e) {
                result.addAnomaly("获取相机信息失败: " + e.getMessage());
            }
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Unlike the camera and sensor probes, a missing audio service counts against the
                // device.
                if (audioManager == null) {
                    result.addAnomaly("无法获取AudioManager服务");
                    result.realDevice = false;
                } else {
                    StringBuilder audioDetails = new StringBuilder();
                    audioDetails.append("音频设备信息：\n");
                    // From API 23 the device lists are inspected. Older levels only record the
                    // mode, the ringer mode and the A2DP state, with no emulator test at all.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                        audioDetails.append("音频输出设备数量: ").append(devices.length).append("\n");
                        boolean hasSpeaker = false;
                        boolean hasEarpiece = false;
                        for (AudioDeviceInfo audioDeviceInfo : devices) {
                            String productName = audioDeviceInfo.getProductName().toString();
                            int type = audioDeviceInfo.getType();
                            audioDetails.append("设备: ").append(productName).append(" (类型: ").append(deviceTypeName(type)).append(")\n");
                            if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                hasSpeaker = true;
                            }
                            if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                                hasEarpiece = true;
                            }
                            if (productName.contains("goldfish") || productName.contains("qemu") || productName.contains("virtual") || productName.contains("emulator")) {
                                result.realDevice = false;
                                result.addAnomaly("音频设备包含模拟器特征: " + productName);
                            }
                        }
                        // Having neither only adds an anomaly; realDevice is left as it is, so
                        // this on its own never fails the result.
                        if (!hasSpeaker && !hasEarpiece) {
                            result.addAnomaly("未检测到基本音频输出设备（扬声器或听筒）");
                        }
                        AudioDeviceInfo[] inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                        boolean hasBuiltinMic = false;
                        audioDetails.append("音频输入设备数量: ").append(inputDevices.length).append("\n");
                        for (AudioDeviceInfo inputDevice : inputDevices) {
                            String inputName = inputDevice.getProductName().toString();
                            int inputType = inputDevice.getType();
                            audioDetails.append("输入设备: ").append(inputName).append(" (类型: ").append(deviceTypeName(inputType)).append(")\n");
                            if (inputType == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                                hasBuiltinMic = true;
                            }
                            if (inputName.contains("goldfish") || inputName.contains("qemu") || inputName.contains("virtual") || inputName.contains("emulator")) {
                                result.realDevice = false;
                                result.addAnomaly("音频输入设备包含模拟器特征: " + inputName);
                            }
                        }
                        // As with the output check, a missing microphone is reported but does not
                        // clear realDevice.
                        if (!hasBuiltinMic) {
                            result.addAnomaly("未检测到内置麦克风");
                        }
                        boolean lowLatency = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
                        // Both feature flags are only written into the detail text and are never
                        // scored.
                        boolean proAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
                        audioDetails.append("低延迟音频支持: ").append(lowLatency ? "是" : "否").append("\n");
                        audioDetails.append("专业音频支持: ").append(proAudio ? "是" : "否").append("\n");
                    } else {
                        audioDetails.append("Android版本较低，使用兼容性音频检测\n");
                        int mode = audioManager.getMode();
                        audioDetails.append("音频模式: ").append(mode).append("\n");
                        int ringerMode = audioManager.getRingerMode();
                        audioDetails.append("铃声模式: ").append(ringerMode).append("\n");
                        audioDetails.append("蓝牙A2DP支持: ").append(audioManager.isBluetoothA2dpOn() ? "是" : "否").append("\n");
                    }
                    result.addDetail(audioDetails.toString());
                }
            } catch (Exception e) {
                result.addAnomaly("检查音频设备失败: " + e.getMessage());
            }
            try {
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
                    StringBuilder sensorDetails = new StringBuilder();
                    sensorDetails.append("传感器信息：\n");
                    sensorDetails.append("传感器数量: ").append(sensorList.size()).append("\n");
                    for (Sensor sensor : sensorList) {
                        sensorDetails.append("传感器: ").append(sensor.getName()).append(" (").append(sensor.getVendor()).append(")\n");
                        // Both the name and the vendor are searched, so a matching vendor string
                        // alone is enough to fail the probe.
                        if (sensor.getName().contains("goldfish") || sensor.getName().contains("qemu") || sensor.getVendor().contains("goldfish") || sensor.getVendor().contains("qemu")) {
                            result.realDevice = false;
                            result.addAnomaly("传感器包含模拟器特征: " + sensor.getName());
                        }
                    }
                    // Fewer than five sensors fails the probe even when no name matches. For
                    // example, a list of four clean sensors still clears realDevice.
                    if (sensorList.size() < 5) {
                        result.addAnomaly("传感器数量异常少，可能是模拟器");
                        result.realDevice = false;
                    }
                    result.addDetail(sensorDetails.toString());
                }
            } catch (Exception e) {
                result.addAnomaly("获取传感器信息失败: " + e.getMessage());
            }
            try {
                MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
                StringBuilder codecDetails = new StringBuilder();
                codecDetails.append("视频编解码器信息：\n");
                codecDetails.append("编解码器数量: ").append(codecInfos.length).append("\n");
                int hardwareCount = 0;
                for (MediaCodecInfo mediaCodecInfo : codecInfos) {
                    // isHardwareAccelerated is only queried from API 29. On older levels
                    // hardwareCount stays 0, and the zero-count rule below is skipped as well.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mediaCodecInfo.isHardwareAccelerated()) {
                        hardwareCount++;
                    }
                    if (mediaCodecInfo.getName().contains("goldfish") || mediaCodecInfo.getName().contains("qemu") || mediaCodecInfo.getName().contains("swiftshader")) {
                        result.realDevice = false;
                        result.addAnomaly("编解码器包含模拟器特征: " + mediaCodecInfo.getName());
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    codecDetails.append("硬件加速编解码器数量: ").append(hardwareCount).append("\n");
                    // On API 29 and above, a list with no hardware-accelerated codec fails the
                    // probe even when no codec name matches.
                    if (hardwareCount == 0) {
                        result.addAnomaly("未检测到硬件加速编解码器");
                        result.realDevice = false;
                    }
                }
                result.addDetail(codecDetails.toString());
            } catch (Exception e) {
                result.addAnomaly("获取编解码器信息失败: " + e.getMessage());
            }
        } catch (Exception e) {
            // Reached only for exceptions thrown outside the per-probe try blocks. Probes already
            // recorded before the exception are kept in the result.
            result.addAnomaly("硬件检测异常: " + e.getMessage());
            Log.e("EmulatorDetector", "硬件检测异常", e);
        }
        return result;
    }

    /**
     * Looks up a fixed list of keys with DeviceInfoHelper.getSystemProperty and writes every value
     * into one info block. Any key outside the identifier list that has a non-empty value clears
     * realDevice. Identifier keys are printed but never scored.
     */
    public static DetectionResult checkSystemProperties() {
        DetectionResult result = new DetectionResult();
        ArrayList<String> keys = new ArrayList<>();
        keys.add("init.svc.qemud");
        keys.add("init.svc.qemu-props");
        keys.add("qemu.hw.mainkeys");
        keys.add("qemu.settings.system.screen_off_timeout");
        keys.add("ro.bootloader");
        keys.add("ro.bootmode");
        keys.add("ro.hardware");
        keys.add("ro.kernel.android.qemud");
        keys.add("ro.kernel.qemu.gles");
        keys.add("ro.kernel.qemu");
        keys.add("ro.serialno");
        keys.add("ro.boot.serialno");
        keys.add("ril.serialnumber");
        keys.add("ro.kernel.androidboot.serialno");
        keys.add("ro.boot.chipid");
        keys.add("ro.soc_id");
        keys.add("ril.gsm.imei");
        keys.add("ro.rpmb.board");
        keys.add("ro.boot.imei1");
        keys.add("ro.meizu.hardware.imei1");
        keys.add("ro.build.version.sdk");
        keys.add("ro.boot.galnolix_server_addr");
        keys.add("ro.boot.redroid_net_dns1");
        keys.add("ro.redroid_net_ndns");
        keys.add("ro.kernel.redroid.height");
        keys.add("ro.kernel.redroid.width");
        keys.add("ro.ceosfour.device");
        keys.add("ro.lineage.device");
        keys.add("ro.bootleggers.device");
        keys.add("sys.usb.vserialno");
        keys.add("ril.cdma.meid");
        keys.add("ro.boot.imei2");
        keys.add("ro.boot.deviceid");
        keys.add("gsm.serial");
        keys.add("debug.dps.perf.uuid");
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String property = DeviceInfoHelper.getSystemProperty(key);
            // A missing key is written with an empty value.
            sb.append(key).append(" = ").append(property).append("\n");
            // Identifier properties are expected to be set and are not treated as anomalies
            if (property != null && !property.isEmpty() && !Arrays.asList("ro.build.version.sdk", "ro.serialno", "ro.boot.serialno", "ril.serialnumber", "ro.kernel.androidboot.serialno", "ro.boot.chipid", "ro.soc_id", "ril.gsm.imei", "ro.boot.imei1", "ro.boot.imei2", "ro.boot.deviceid", "gsm.serial").contains(key)) {
                // For example, ro.hardware with any non-empty value fails the result, while
                // ro.serialno with a value only appears in the info text.
                result.realDevice = false;
                result.anomalies.add("系统属性异常: " + key + "=" + property);
            }
        }
        // Written straight into infos, so one block holds every key whether or not any of them
        // failed.
        result.infos.add("系统属性信息：\n" + sb.toString());
        return result;
    }

    /**
     * Inspects Wi-Fi only when ConnectivityManager reports an active network. With no active
     * network the result carries neither info nor anomalies.
     */
    public static DetectionResult checkNetwork(Context context) {
        DetectionResult result = new DetectionResult();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null ConnectivityManager or WifiManager throws inside the try. The exception is
            // recorded as an anomaly without clearing realDevice.
            if (connectivityManager.getActiveNetworkInfo() != null) {
                WifiInfo connectionInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                String macAddress = connectionInfo.getMacAddress();
                result.infos.add("MAC地址: " + macAddress);
                // A null address fails the probe, and so does the literal 02:00:00:00:00:00 before
                // Android 6, which from then on gives every app that literal; any other address
                // passes.
                if (macAddress == null || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && macAddress.equals("02:00:00:00:00:00"))) {
                    result.realDevice = false;
                    result.anomalies.add("MAC地址异常: " + macAddress);
                }
            }
        } catch (Exception e) {
            result.anomalies.add("网络检测异常: " + e.getMessage());
        }
        return result;
    }

    public static DetectionResult checkBattery(Context context) {
        DetectionResult result = new DetectionResult();
        try {
            // Registering a null receiver only returns the last sticky battery broadcast. If none
            // is returned, the NullPointerException is caught below, an anomaly is recorded, and
            // realDevice stays unchanged.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The level is a percentage of the scale: level 57 with scale 100 gives 57.0. The
            // multiplication happens in int before the float division. When both extras are
            // missing, -1 * 100 / -1 gives 100.0.
            float level = (float) (batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The temperature extra is in tenths of a degree, so 312 becomes 31.2. A missing extra
            // becomes -0.1.
            float temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0f;
            int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            result.infos.add(String.format("电池信息：\n电量: %.1f%%\n温度: %.1f°C\n电压: %dmV", level, temperature, voltage));
            // Zero or below fails, which also catches the -0.1 that a missing temperature
            // produces.
            if (temperature <= 0.0f) {
                result.realDevice = false;
                result.anomalies.add("电池温度异常: " + temperature + "°C");
            }
            if (voltage <= 0) {
                result.realDevice = false;
                result.anomalies.add("电池电压异常: " + voltage + "mV");
            }
            // Only a negative level fails. With a level of 57 but a missing scale, 5700 / -1 gives
            // -5700.0 and fails.
            if (level < 0.0f) {
                result.realDevice = false;
                result.anomalies.add("电池电量异常: " + level + "%");
            }
        } catch (Exception e) {
            result.anomalies.add("电池检测异常: " + e.getMessage());
        }
        return result;
    }

    /**
     * Runs twenty probes, each into its own DetectionResult, then votes on how many failed.
     * Results are appended in a fixed order, and saveResults pairs each position with a JSON key.
     * Inserting, removing or reordering a probe here therefore needs the same change to
     * detectionKeys.
     */
    public static DetectionResult runAllChecks(Context context) {
        DetectionResult result = new DetectionResult();
        ArrayList<DetectionResult> results = new ArrayList<>();
        // These component probes repeat the reads in detectHardware, but each writes to its own
        // result, so a match fails only that one probe in the vote.
        DetectionResult cpuResult = new DetectionResult();
        try {
            String cpuInfo = readFile("/proc/cpuinfo");
            if (cpuInfo != null && !cpuInfo.isEmpty()) {
                cpuResult.infos.add("CPU信息：\n" + cpuInfo);
                if (cpuInfo.contains("goldfish") || cpuInfo.contains("qemu") || cpuInfo.contains("vbox")) {
                    cpuResult.realDevice = false;
                    cpuResult.anomalies.add("CPU信息包含模拟器特征");
                }
            }
        } catch (Exception e) {
            cpuResult.anomalies.add("CPU检测异常: " + e.getMessage());
        }
        results.add(cpuResult);
        DetectionResult memoryResult = new DetectionResult();
        try {
            String memInfo = readFile("/proc/meminfo");
            if (memInfo != null && !memInfo.isEmpty()) {
                memoryResult.infos.add("内存信息：\n" + memInfo);
                if (memInfo.contains("goldfish") || memInfo.contains("qemu")) {
                    memoryResult.realDevice = false;
                    memoryResult.anomalies.add("内存信息包含模拟器特征");
                }
            }
        } catch (Exception e) {
            memoryResult.anomalies.add("内存检测异常: " + e.getMessage());
        }
        results.add(memoryResult);
        // Unlike detectHardware, this probe skips the kgsl driver file. It also shares one try
        // block across all reads, so any exception before infos.add leaves gpuResult with no info.
        DetectionResult gpuResult = new DetectionResult();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("GPU信息：\n");
            String gpuInfo = readFile("/proc/gpuinfo");
            if (gpuInfo != null && !gpuInfo.isEmpty()) {
                sb.append("【系统GPU信息】\n").append(gpuInfo).append("\n");
                if (gpuInfo.contains("goldfish") || gpuInfo.contains("qemu") || gpuInfo.contains("vbox")) {
                    gpuResult.realDevice = false;
                    gpuResult.anomalies.add("GPU信息包含模拟器特征");
                }
            }
            for (String path : new String[]{"/sys/class/graphics/fb0/name", "/sys/class/graphics/fb0/device/driver", "/proc/driver/gpu", "/sys/kernel/debug/dri/0/name"}) {
                String content = readFile(path);
                if (content != null && !content.isEmpty()) {
                    sb.append("【").append(path).append("】\n").append(content).append("\n");
                    if (content.contains("goldfish") || content.contains("qemu") || content.contains("vbox") || content.contains("swiftshader") || content.contains("llvmpipe") || content.contains("virgl")) {
                        gpuResult.realDevice = false;
                        gpuResult.anomalies.add("GPU文件包含模拟器特征: " + path);
                    }
                }
            }
            gpuResult.infos.add(sb.toString());
        } catch (Exception e) {
            gpuResult.anomalies.add("GPU检测异常: " + e.getMessage());
        }
        results.add(gpuResult);
        DetectionResult cameraResult = new DetectionResult();
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                String[] cameraIdList = cameraManager.getCameraIdList();
                StringBuilder cameraDetails = new StringBuilder();
                cameraDetails.append("相机信息：\n");
                for (String cameraId : cameraIdList) {
                    try {
                        // The characteristics are fetched only so that an inaccessible camera gets
                        // reported as an anomaly; the returned value is not used.
                        cameraManager.getCameraCharacteristics(cameraId);
                        cameraDetails.append("相机 ").append(cameraId).append(":\n");
                        if (cameraId.contains("goldfish") || cameraId.contains("qemu") || cameraId.contains("vbox")) {
                            cameraResult.realDevice = false;
                            cameraResult.anomalies.add("相机ID包含模拟器特征: " + cameraId);
                        }
                    } catch (Exception e) {
                        cameraResult.anomalies.add("获取相机 " + cameraId + " 信息失败: " + e.getMessage());
                    }
                }
                if (cameraIdList.length == 0) {
                    cameraResult.anomalies.add("未检测到相机设备");
                    cameraResult.realDevice = false;
                } else {
                    cameraResult.infos.add(cameraDetails.toString());
                }
            }
        } catch (Exception e) {
            cameraResult.anomalies.add("相机检测异常: " + e.getMessage());
        }
        results.add(cameraResult);
        // This audio probe checks outputs only. It has no microphone test and no fallback for API
        // levels below 23, so on those levels its info is just the heading.
        DetectionResult audioResult = new DetectionResult();
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                StringBuilder audioDetails = new StringBuilder();
                audioDetails.append("音频设备信息：\n");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                    audioDetails.append("音频输出设备数量: ").append(devices.length).append("\n");
                    boolean hasSpeaker = false;
                    boolean hasEarpiece = false;
                    for (AudioDeviceInfo audioDeviceInfo : devices) {
                        String productName = audioDeviceInfo.getProductName().toString();
                        int type = audioDeviceInfo.getType();
                        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            hasSpeaker = true;
                        }
                        if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            hasEarpiece = true;
                        }
                        if (productName.contains("goldfish") || productName.contains("qemu") || productName.contains("virtual") || productName.contains("emulator")) {
                            audioResult.realDevice = false;
                            audioResult.anomalies.add("音频设备包含模拟器特征: " + productName);
                        }
                    }
                    // Because realDevice stays unchanged here, this anomaly is dropped by the
                    // merge further down unless another check in this probe fails.
                    if (!hasSpeaker && !hasEarpiece) {
                        audioResult.anomalies.add("未检测到基本音频输出设备（扬声器或听筒）");
                    }
                }
                audioResult.infos.add(audioDetails.toString());
            }
        } catch (Exception e) {
            audioResult.anomalies.add("音频检测异常: " + e.getMessage());
        }
        results.add(audioResult);
        DetectionResult sensorResult = new DetectionResult();
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
                StringBuilder sensorDetails = new StringBuilder();
                sensorDetails.append("传感器信息：\n");
                sensorDetails.append("传感器数量: ").append(sensorList.size()).append("\n");
                for (Sensor sensor : sensorList) {
                    sensorDetails.append("传感器: ").append(sensor.getName()).append(" (").append(sensor.getVendor()).append(")\n");
                    if (sensor.getName().contains("goldfish") || sensor.getName().contains("qemu") || sensor.getVendor().contains("goldfish") || sensor.getVendor().contains("qemu")) {
                        sensorResult.realDevice = false;
                        sensorResult.anomalies.add("传感器包含模拟器特征: " + sensor.getName());
                    }
                }
                if (sensorList.size() < 5) {
                    sensorResult.anomalies.add("传感器数量异常少，可能是模拟器");
                    sensorResult.realDevice = false;
                }
                sensorResult.infos.add(sensorDetails.toString());
            }
        } catch (Exception e) {
            sensorResult.anomalies.add("传感器检测异常: " + e.getMessage());
        }
        results.add(sensorResult);
        DetectionResult codecResult = new DetectionResult();
        try {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
            StringBuilder codecDetails = new StringBuilder();
            codecDetails.append("视频编解码器信息：\n");
            codecDetails.append("编解码器数量: ").append(codecInfos.length).append("\n");
            int hardwareCount = 0;
            for (MediaCodecInfo mediaCodecInfo : codecInfos) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mediaCodecInfo.isHardwareAccelerated()) {
                    hardwareCount++;
                }
                if (mediaCodecInfo.getName().contains("goldfish") || mediaCodecInfo.getName().contains("qemu") || mediaCodecInfo.getName().contains("swiftshader")) {
                    codecResult.realDevice = false;
                    codecResult.anomalies.add("编解码器包含模拟器特征: " + mediaCodecInfo.getName());
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                codecDetails.append("硬件加速编解码器数量: ").append(hardwareCount).append("\n");
                if (hardwareCount == 0) {
                    codecResult.anomalies.add("未检测到硬件加速编解码器");
                    codecResult.realDevice = false;
                }
            }
            codecResult.infos.add(codecDetails.toString());
        } catch (Exception e) {
            codecResult.anomalies.add("编解码器检测异常: " + e.getMessage());
        }
        results.add(codecResult);
        // Each property group gets a fresh DetectionResult that checkProperties fills and returns.
        // A group with several matching keys still counts as a single failure in the vote, but it
        // contributes one anomaly per key.
        DetectionResult qemuServiceResult = new DetectionResult();
        results.add(checkProperties(qemuServiceResult, new String[]{"init.svc.qemud", "init.svc.qemu-props"}, "QEMU服务属性"));
        DetectionResult qemuHardwareResult = new DetectionResult();
        results.add(checkProperties(qemuHardwareResult, new String[]{"qemu.hw.mainkeys", "qemu.settings.system.screen_off_timeout"}, "QEMU硬件属性"));
        DetectionResult bootResult = new DetectionResult();
        results.add(checkProperties(bootResult, new String[]{"ro.bootloader", "ro.bootmode", "ro.hardware"}, "启动相关属性"));
        DetectionResult kernelQemuResult = new DetectionResult();
        results.add(checkProperties(kernelQemuResult, new String[]{"ro.kernel.android.qemud", "ro.kernel.qemu.gles", "ro.kernel.qemu"}, "内核QEMU属性"));
        DetectionResult serialResult = new DetectionResult();
        // The serial and hardware-id groups contain only allowlisted keys, so they always pass and
        // only record values.
        results.add(checkProperties(serialResult, new String[]{"ro.serialno", "ro.boot.serialno", "ril.serialnumber"}, "序列号属性"));
        DetectionResult hardwareIdResult = new DetectionResult();
        results.add(checkProperties(hardwareIdResult, new String[]{"ro.boot.chipid", "ro.soc_id", "ril.gsm.imei"}, "硬件标识属性"));
        DetectionResult cloudDeviceResult = new DetectionResult();
        results.add(checkProperties(cloudDeviceResult, new String[]{"ro.boot.galnolix_server_addr", "ro.boot.redroid_net_dns1", "ro.redroid_net_ndns"}, "云设备属性"));
        DetectionResult redroidResult = new DetectionResult();
        results.add(checkProperties(redroidResult, new String[]{"ro.kernel.redroid.height", "ro.kernel.redroid.width"}, "Redroid属性"));
        DetectionResult customRomResult = new DetectionResult();
        results.add(checkProperties(customRomResult, new String[]{"ro.ceosfour.device", "ro.lineage.device", "ro.bootleggers.device"}, "定制ROM属性"));
        DetectionResult deviceIdResult = new DetectionResult();
        // Here sys.usb.vserialno and ril.cdma.meid are not allowlisted, so a value in either one
        // fails this group.
        results.add(checkProperties(deviceIdResult, new String[]{"sys.usb.vserialno", "ril.cdma.meid", "ro.boot.deviceid"}, "设备标识属性"));
        results.add(checkSuspiciousFiles());
        results.add(checkNetwork(context));
        results.add(checkBattery(context));
        // A failed probe contributes all of its anomalies. A passing probe contributes none, even
        // if it recorded some, such as a missing speaker. Every probe's infos are kept.
        int failedCount = 0;
        for (DetectionResult item : results) {
            if (!item.realDevice) {
                failedCount++;
                result.anomalies.addAll(item.anomalies);
            }
            result.infos.addAll(item.infos);
        }
        // Five failed probes out of twenty still count as a real device. Six mark the device as
        // not real, and the tally is appended, for example 6/20.
        result.realDevice = failedCount < 6;
        if (!result.realDevice) {
            result.anomalies.add("综合检测失败项数: " + failedCount + "/" + results.size());
        }
        try {
            // saveResults handles IO and JSON errors itself, so this catch only sees other
            // exception types.
            saveResults(context, result, results);
            Log.i("EmulatorDetector", "检测结果已自动保存到check.json文件");
        } catch (Exception e) {
            Log.e("EmulatorDetector", "自动保存检测结果失败: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Reads a text file line by line, ending every line with \n, and returns the collected text.
     * On IOException it logs and returns whatever was read so far. For a file that can't be opened
     * that is an empty string, and the method never returns null.
     */
    public static String readFile(String path) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(path));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line).append("\n");
            }
            bufferedReader.close();
        } catch (IOException e) {
            Log.e("EmulatorDetector", "读取文件异常: " + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Maps audio device type codes to the display labels used in the audio detail text. Codes 3
     * and 4 share one label, and unmatched codes get a label that embeds the raw number.
     */
    public static String deviceTypeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "听筒";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "扬声器";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "有线耳机";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "有线耳机";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "模拟线路";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "数字线路";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "蓝牙通话";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "蓝牙音频";
            case AudioDeviceInfo.TYPE_HDMI:
                return "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "HDMI ARC";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB设备";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "USB配件";
            case AudioDeviceInfo.TYPE_DOCK:
                return "扩展坞";
            case AudioDeviceInfo.TYPE_FM:
                return "FM收音机";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "内置麦克风";
            case AudioDeviceInfo.TYPE_FM_TUNER:
            // TYPE_FM_TUNER shares the default body, so it prints as unknown with its number,
            // 未知设备(16). Placing default here does not affect the cases listed after it.
            default:
                return "未知设备(" + type + ")";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "电视调谐器";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "电话";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "AUX线路";
            case AudioDeviceInfo.TYPE_IP:
                return "网络音频";
            case AudioDeviceInfo.TYPE_BUS:
                return "总线设备";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB耳机";
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return "助听器";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return "安全扬声器";
        }
    }

    /**
     * Fills the caller's DetectionResult in place and returns that same object, so the call can be
     * passed straight to results.add. Scoring matches checkSystemProperties: null, empty or
     * allowlisted values pass, and any other value fails. The title heads a single info block.
     */
    public static DetectionResult checkProperties(DetectionResult result, String[] keys, String title) {
        StringBuilder sb = new StringBuilder();
        sb.append(title).append("：\n");
        for (String key : keys) {
            String property = DeviceInfoHelper.getSystemProperty(key);
            sb.append(key).append(" = ").append(property).append("\n");
            // Identifier properties are expected to be set and are not treated as anomalies
            if (property != null && !property.isEmpty() && !Arrays.asList("ro.build.version.sdk", "ro.serialno", "ro.boot.serialno", "ril.serialnumber", "ro.kernel.androidboot.serialno", "ro.boot.chipid", "ro.soc_id", "ril.gsm.imei", "ro.boot.imei1", "ro.boot.imei2", "ro.boot.deviceid", "gsm.serial").contains(key)) {
                // For example, ro.kernel.qemu with any non-empty value fails this group and
                // records the key and its value.
                result.realDevice = false;
                result.anomalies.add("系统属性异常: " + key + "=" + property);
            }
        }
        result.infos.add(sb.toString());
        return result;
    }

    /**
     * Builds one JSON record for the current run and appends it to the detectionHistory array kept
     * in check.json under the app's files directory. The whole file is rewritten on each call. The
     * root holds lastDetection, the full history, its length and the last update time.
     */
    public static void saveResults(Context context, DetectionResult result, ArrayList<DetectionResult> results) {
        try {
            // The timestamp uses the default locale and the device's local time zone; the same
            // string is stored in the record and as lastUpdateTime.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            File file = new File(context.getFilesDir(), "check.json");
            JSONObject detectionDetails = new JSONObject();
            String[] detectionKeys = {"cpu_detection", "memory_detection", "gpu_detection", "camera_detection", "audio_detection", "sensor_detection", "codec_detection", "qemu_service_props", "qemu_hardware_props", "boot_props", "kernel_qemu_props", "serial_props", "hardware_id_props", "cloud_device_props", "redroid_props", "custom_rom_props", "device_id_props", "filesystem_detection", "network_detection", "battery_detection"};
            int i = 0;
            // Per-probe entries are keyed by position: results[i] is stored under
            // detectionKeys[i]. At most twenty are written, so any result past the key list is
            // left out of detectionDetails but still counted in the totals.
            while (i < Math.min(detectionKeys.length, results.size())) {
                DetectionResult item = results.get(i);
                JSONObject entry = new JSONObject();
                entry.put("isRealDevice", item.realDevice);
                entry.put("status", item.realDevice ? "正常" : "异常");
                JSONArray errors = new JSONArray();
                for (String anomaly : item.anomalies) {
                    errors.put(anomaly);
                }
                entry.put("errors", errors);
                // errorCount repeats the length of the errors array so readers of the file don't
                // need to count it.
                entry.put("errorCount", item.anomalies.size());
                JSONArray details = new JSONArray();
                for (String info : item.infos) {
                    details.put(info);
                }
                entry.put("details", details);
                detectionDetails.put(detectionKeys[i], entry);
                i++;
            }
            JSONObject record = new JSONObject();
            record.put("timestamp", timestamp);
            record.put("isRealDevice", result.realDevice);
            record.put("deviceStatus", result.realDevice ? "真机" : "模拟器");
            record.put("totalDetections", results.size());
            // failedDetections counts results whose realDevice is false. For example, twenty
            // results with seventeen real give 3.
            record.put("failedDetections", results.size() - results.stream().mapToInt(item -> item.realDevice ? 1 : 0).sum());
            record.put("detectionDetails", detectionDetails);
            JSONArray overallErrors = new JSONArray();
            for (String anomaly : result.anomalies) {
                overallErrors.put(anomaly);
            }
            record.put("overallErrors", overallErrors);
            JSONArray overallInfo = new JSONArray();
            for (String info : result.infos) {
                overallInfo.put(info);
            }
            record.put("overallInfo", overallInfo);
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("hardware", Build.HARDWARE);
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("androidVersion", Build.VERSION.RELEASE);
            deviceInfo.put("sdkVersion", Build.VERSION.SDK_INT);
            record.put("deviceInfo", deviceInfo);
            JSONObject root = new JSONObject();
            JSONArray history = new JSONArray();
            // Previous content is read without line breaks, which JSON parsing tolerates. If the
            // file can't be read or parsed, or lacks detectionHistory, the history starts empty
            // and the rewrite leaves only this record.
            if (file.exists()) {
                try {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        } else {
                            sb.append(line);
                        }
                    }
                    bufferedReader.close();
                    JSONObject previous = new JSONObject(sb.toString());
                    if (previous.has("detectionHistory")) {
                        history = previous.getJSONArray("detectionHistory");
                    }
                } catch (Exception e) {
                    Log.w("EmulatorDetector", "读取历史记录失败，将创建新文件: " + e.getMessage());
                }
            }
            // The history grows by one record per run with no cap, so the file grows with every
            // call.
            history.put(record);
            root.put("lastDetection", record);
            root.put("detectionHistory", history);
            root.put("totalDetections", history.length());
            root.put("lastUpdateTime", timestamp);
            FileWriter fileWriter = new FileWriter(file);
            // toString(4) indents nested values by four spaces. FileWriter truncates the file
            // first, so the old content is fully replaced.
            fileWriter.write(root.toString(4));
            fileWriter.close();
            Log.i("EmulatorDetector", "详细检测结果已保存到: " + file.getAbsolutePath());
        } catch (IOException | JSONException e) {
            Log.e("EmulatorDetector", "保存详细检测结果到JSON文件失败: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the text report returned by RootDetector.buildDetectionReport. A line containing the
     * suspicious-list heading turns matching on, and the missing-list or normal-list headings turn
     * it off. Inside the suspicious section, only bullet lines are tested. A non-empty report is
     * always kept in full as info.
     */
    public static DetectionResult checkSuspiciousFiles() {
        DetectionResult result = new DetectionResult();
        try {
            String report = RootDetector.buildDetectionReport();
            if (!report.isEmpty()) {
                result.infos.add(report);
                String[] keywords = {"qemu", "goldfish", "vbox", "emulator", "virtual"};
                boolean inSuspiciousSection = false;
                for (String line : report.split("\n")) {
                    if (line.contains("可疑文件列表：")) {
                        inSuspiciousSection = true;
                    } else if (line.contains("缺失文件列表：") || line.contains("正常文件列表：")) {
                        inSuspiciousSection = false;
                    } else if (inSuspiciousSection && line.trim().startsWith("•")) {
                        for (String keyword : keywords) {
                            // Each keyword is tested separately against the lowercased line, so a
                            // line containing two keywords, such as qemu and virtual, adds two
                            // identical anomalies.
                            if (line.toLowerCase().contains(keyword)) {
                                result.realDevice = false;
                                result.anomalies.add("发现可疑文件: " + line.trim());
                            }
                        }
                    }
                }
            } else {
                // An empty report is only noted as info and does not fail the probe.
                result.infos.add("未获取到系统文件信息\n");
            }
        } catch (Exception e) {
            // An exception from the scanner or the parsing is recorded without clearing
            // realDevice, so this probe then counts as passed in the vote.
            result.anomalies.add("文件系统检测异常: " + e.getMessage());
        }
        return result;
    }
}
