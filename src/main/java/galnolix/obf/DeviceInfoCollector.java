/*
 * Gathers a one-time snapshot of the device into one nested JSONObject: root, Magisk and Xposed
 * traces, emulator and hardware verdicts, build and system properties, battery, SIM, network,
 * Bluetooth, lock-screen and biometric state, certificates, this app's package data and sensors.
 * collectDeviceInfo calls each probe method in a fixed order and stores each result under its own
 * top-level key. saveToJson adds a timestamp and version tag, writes the tree as indented JSON to
 * check.json, and then hands it to logSummary, which reads selected keys back and prints one line
 * per module. Probes that need runtime permissions check them first and fall back to a
 * permission_status of limited_access instead of failing. Most probes catch their own exceptions
 * and store an error string plus fallback values, so one failing check rarely empties the report.
 * The Context given to the constructor is the only instance state, and every non-static probe
 * shares it.
 */
package galnolix.obf;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final, with no mutable state: each probe builds and returns a fresh JSONObject, so two calls to
 * collectDeviceInfo give two independent snapshots.
 */
public final class DeviceInfoCollector {
    /**
     * Used for system services, permission checks, the package manager and the files directory.
     * The static probes (systemPropertiesInfo, fileSystemInfo, buildInfo, certificateInfo,
     * logSummary) never touch it and can run without an instance.
     */
    public final Context context;

    public DeviceInfoCollector(Context context) {
        this.context = context;
    }


    /**
     * Runs every probe below in order on the calling thread and returns one object keyed by module
     * name. All puts share one try block, so a JSONException from any probe stops the remaining
     * probes, and the partly filled object is returned as it stands. Runtime exceptions other than
     * JSONException are not caught here and reach the caller.
     */
    public JSONObject collectDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            // magisk_detection is filled first, and magiskCheck has no catch of its own, so a
            // JSONException there returns an empty object.
            deviceInfo.put("magisk_detection", magiskCheck());
            
            // Root/Xposed检测
            JSONObject rootDetection = new JSONObject();
            // The root detail string and the two root booleans come from three separate
            // RootXposedDetector calls. fileSystemInfo repeats the same queries later under
            // file_system_detection.
            String rootDetail = RootXposedDetector.getRootReport();
            boolean isRooted = RootXposedDetector.checkWhichSu();
            boolean hasSuPath = RootXposedDetector.hasRootPathFile();
            rootDetection.put("is_rooted", isRooted);
            rootDetection.put("has_su_path", hasSuPath);
            rootDetection.put("detailed_result", rootDetail);
            deviceInfo.put("root_detection", rootDetection);
            
            JSONObject xposedDetection = new JSONObject();
            boolean isXposedDetected = XposedDetector.isXposedPresent();
            // The flag and the report come from two independent XposedDetector calls, and only the
            // report uses the Context. The stored text is therefore not derived from the boolean
            // stored beside it.
            String detailedReport = XposedDetector.buildXposedReport(context);
            xposedDetection.put("detected", isXposedDetected);
            xposedDetection.put("detailed_result", detailedReport);
            deviceInfo.put("xposed_detection", xposedDetection);
            
            // The key names used here are the ones logSummary looks up later, so renaming a key
            // means updating logSummary as well.
            deviceInfo.put("emulator_detection", emulatorCheck());
            deviceInfo.put("hardware_features", hardwareInfo());
            deviceInfo.put("system_properties", systemPropertiesInfo());
            deviceInfo.put("file_system_detection", fileSystemInfo());
            deviceInfo.put("network_features", networkFeatures());
            deviceInfo.put("battery_info", batteryInfo());
            deviceInfo.put("sim_card_info", simCardInfo());

            // device_info holds the raw Build fields. system_properties above repeats several of
            // them under ro_* names, next to the EmulatorDetector verdict.
            deviceInfo.put("device_info", buildInfo());
            deviceInfo.put("network_info", networkDetails());
            deviceInfo.put("bluetooth_info", bluetoothInfo());
            deviceInfo.put("security_detection", securityInfo());
            deviceInfo.put("certificate_detection", certificateInfo());
            deviceInfo.put("application_info", appInfo());
            deviceInfo.put("sensor_list", sensorInfo());
        } catch (JSONException e) {
            // The error is only logged. The caller still receives the object with whatever keys
            // were added before the failure.
            Log.e(TAG, "Error creating device info JSON", e);
        }
        return deviceInfo;
    }


    /**
     * 检测Magisk的多重机制
     */
    public JSONObject magiskCheck() throws JSONException {
        // Three independent passes (file paths, property lookups, installed packages) can each set
        // detected, so the flag ends true if any single hit occurs in any pass. Each pass records
        // its own hits, which shows which check fired. Empty arrays mean that pass found nothing.
        JSONObject result = new JSONObject();
        boolean detected = false;
        
        // 1. Magisk文件路径检测
        JSONArray foundFiles = new JSONArray();
        String[] magiskPaths = {
            "/sbin/magisk",
            "/system/bin/magisk",
            "/system/xbin/magisk",
            "/data/adb/magisk",
            "/data/magisk",
            "/cache/magisk",
            "/system/app/MagiskManager",
            "/data/adb/modules",
            "/data/adb/post-fs-data.d",
            "/data/adb/service.d"
        };
        
        // Existing paths are recorded in declaration order. For example, if only /data/adb/modules
        // exists, found_files is ["/data/adb/modules"] and detected becomes true.
        for (String path : magiskPaths) {
            if (new File(path).exists()) {
                detected = true;
                foundFiles.put(path);
            }
        }
        
        // 2. 系统属性检测
        JSONArray foundProperties = new JSONArray();
        String[] propertiesToCheck = {
            "ro.magisk.disable",
            "ro.magisk.hide",
            "ro.boot.verifiedbootstate",
            "ro.boot.warranty_bit",
            "ro.warranty_bit",
            "ro.debuggable"
        };
        
        for (String prop : propertiesToCheck) {
            String value = DeviceInfoHelper.getSystemProperty(prop);
            // Presence alone counts as a hit. The value's content is never compared against
            // anything; it is only recorded next to the property name as a {property, value} pair.
            if (value != null && !value.isEmpty()) {
                detected = true;
                JSONObject propResult = new JSONObject();
                propResult.put("property", prop);
                propResult.put("value", value);
                foundProperties.put(propResult);
            }
        }
        
        // 3. 包管理检测
        JSONArray foundPackages = new JSONArray();
        String[] packagesToCheck = {
            "io.github.vvb2060.magisk",
            "com.topjohnwu.magisk",
            "io.github.lsposed.manager",
            "org.lsposed.manager"
        };
        
        PackageManager pm = context.getPackageManager();
        for (String packageName : packagesToCheck) {
            try {
                // A normal return means the package is visible to this app, and that counts as a
                // hit; the returned PackageInfo is discarded. NameNotFoundException means the
                // package was not found and the loop moves on. Any other exception leaves
                // magiskCheck uncaught.
                pm.getPackageInfo(packageName, 0);
                detected = true;
                foundPackages.put(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // 包不存在，继续检查下一个
            }
        }
        
        result.put("detected", detected);
        result.put("found_files", foundFiles);
        result.put("found_properties", foundProperties);
        result.put("found_packages", foundPackages);
        return result;
    }

    /**
     * 模拟器检测
     */
    public JSONObject emulatorCheck() throws JSONException {
        // Turns the EmulatorDetector.runAllChecks result into strings: anomalies go to
        // error_messages, details go to info_messages, and the full report is stored as well. On
        // any exception, is_real_device is written as true along with an error message, so a
        // failed check reads as a real device, not an emulator.
        JSONObject result = new JSONObject();
        try {
            DetectionResult checkResult = EmulatorDetector.runAllChecks(context);
            result.put("is_real_device", checkResult.realDevice);
            
            // 检测到的异常
            if (!checkResult.anomalies.isEmpty()) {
                StringBuilder anomaliesBuilder = new StringBuilder();
                for (String anomaly : checkResult.anomalies) {
                    // Each entry becomes "• " + text + a newline. For anomalies ["a", "b"] the
                    // stored string is "• a\n• b\n", which keeps a trailing newline after the last
                    // item.
                    anomaliesBuilder.append("• ").append(anomaly).append("\n");
                }
                String anomalies = anomaliesBuilder.toString();
                result.put("error_messages", anomalies);
            } else {
                // An empty list stores a fixed placeholder sentence rather than an empty string,
                // so error_messages is always present and never blank.
                result.put("error_messages", "未检测到异常");
            }
            
            // 详细信息
            if (!checkResult.infos.isEmpty()) {
                StringBuilder detailsBuilder = new StringBuilder();
                for (String detail : checkResult.infos) {
                    detailsBuilder.append("• ").append(detail).append("\n");
                }
                String details = detailsBuilder.toString();
                result.put("info_messages", details);
            } else {
                result.put("info_messages", "无详细信息");
            }
            
            // 完整报告
            result.put("full_message", checkResult.toReport());
            
        } catch (Exception e) {
            Log.e(TAG, "模拟器检测失败", e);
            result.put("error", "模拟器检测失败: " + e.getMessage());
            result.put("is_real_device", true);
        }
        return result;
    }

    /**
     * 硬件特征检测
     */
    public JSONObject hardwareInfo() throws JSONException {
        // cpu_abi is the first entry of Build.SUPPORTED_ABIS, the device's preferred ABI.
        // cpu_cores is the Runtime processor count at call time. If detectHardware throws, the
        // catch branch still writes these two values and sets is_hardware_genuine to true.
        JSONObject result = new JSONObject();
        try {
            // detectHardware runs before any put. When it throws, nothing from the try branch has
            // been written yet, which is why the catch branch rebuilds the basic fields.
            DetectionResult checkResult = EmulatorDetector.detectHardware(context);
            
            // 添加硬件基本信息
            result.put("cpu_abi", Build.SUPPORTED_ABIS[0]);
            result.put("cpu_cores", Runtime.getRuntime().availableProcessors());
            
            // 添加原始检测结果
            result.put("hardware_check_result", checkResult.toReport());
            result.put("is_hardware_genuine", checkResult.realDevice);
            
        } catch (Exception e) {
            Log.e(TAG, "硬件特征检测失败", e);
            result.put("error", "硬件特征检测失败: " + e.getMessage());
            result.put("cpu_abi", Build.SUPPORTED_ABIS[0]);
            result.put("cpu_cores", Runtime.getRuntime().availableProcessors());
            result.put("is_hardware_genuine", true);
        }
        return result;
    }

    /**
     * 系统属性信息检测
     */
    public static JSONObject systemPropertiesInfo() throws JSONException {
        // Static, so it needs no Context. The Build-derived ro_* fields are written only after
        // EmulatorDetector.checkSystemProperties returns; if that call throws, the catch branch
        // writes the same fields. The basic properties are therefore present on both paths, while
        // properties_check_result appears only on success and properties_genuine falls back to
        // true.
        JSONObject systemProperties = new JSONObject();
        try {
            DetectionResult checkResult = EmulatorDetector.checkSystemProperties();
            
            // 基本系统属性
            systemProperties.put("ro_build_version_release", Build.VERSION.RELEASE);
            systemProperties.put("ro_build_version_sdk", Build.VERSION.SDK_INT);
            systemProperties.put("ro_product_model", Build.MODEL);
            systemProperties.put("ro_product_manufacturer", Build.MANUFACTURER);
            systemProperties.put("ro_product_brand", Build.BRAND);
            systemProperties.put("ro_build_fingerprint", Build.FINGERPRINT);
            systemProperties.put("ro_build_type", Build.TYPE);
            systemProperties.put("ro_build_tags", Build.TAGS);
            
            // 详细检测报告
            systemProperties.put("properties_check_result", checkResult.toReport());
            systemProperties.put("properties_genuine", checkResult.realDevice);
            
        } catch (Exception e) {
            Log.e(TAG, "系统属性检测失败", e);
            systemProperties.put("error", "系统属性检测失败: " + e.getMessage());
            // 添加基本属性作为回退
            systemProperties.put("ro_build_version_release", Build.VERSION.RELEASE);
            systemProperties.put("ro_build_version_sdk", Build.VERSION.SDK_INT);
            systemProperties.put("ro_product_model", Build.MODEL);
            systemProperties.put("ro_product_manufacturer", Build.MANUFACTURER);
            systemProperties.put("ro_product_brand", Build.BRAND);
            systemProperties.put("ro_build_fingerprint", Build.FINGERPRINT);
            systemProperties.put("ro_build_type", Build.TYPE);
            systemProperties.put("ro_build_tags", Build.TAGS);
            systemProperties.put("properties_genuine", true);
        }
        return systemProperties;
    }

    /**
     * 文件系统异常检测
     */
    public static JSONObject fileSystemInfo() throws JSONException {
        // Static wrapper over RootXposedDetector that stores the root detail and Xposed report
        // strings, then the two root booleans. If any call throws, is_rooted and has_su_path are
        // forced to false, and any report strings already stored before the failure stay in the
        // object.
        JSONObject fileSystem = new JSONObject();
        try {
            String xposedReport = RootXposedDetector.getXposedReport();
            String rootDetail = RootXposedDetector.getRootReport();
            fileSystem.put("root_check", rootDetail);
            fileSystem.put("xposed_check", xposedReport);

            boolean isRooted = RootXposedDetector.checkWhichSu();
            boolean hasSuPath = RootXposedDetector.hasRootPathFile();

            fileSystem.put("is_rooted", isRooted);
            fileSystem.put("has_su_path", hasSuPath);
        } catch (Exception e) {
            Log.e(TAG, "文件系统检测失败", e);
            fileSystem.put("error", "文件系统检测失败: " + e.getMessage());
            fileSystem.put("is_rooted", false);
            fileSystem.put("has_su_path", false);
        }
        return fileSystem;
    }

    /**
     * Copies Build constants directly, with no try block. The values are fixed for the process, so
     * repeated calls return the same content. build_time is Build.TIME, milliseconds since the
     * epoch, stored as a number rather than a formatted date.
     */
    public static JSONObject buildInfo() throws JSONException {
        JSONObject buildInfo = new JSONObject();
        buildInfo.put("model", Build.MODEL);
        buildInfo.put("manufacturer", Build.MANUFACTURER);
        buildInfo.put("brand", Build.BRAND);
        buildInfo.put("product", Build.PRODUCT);
        buildInfo.put("device", Build.DEVICE);
        buildInfo.put("board", Build.BOARD);
        buildInfo.put("hardware", Build.HARDWARE);
        buildInfo.put("serial", Build.SERIAL);
        buildInfo.put("fingerprint", Build.FINGERPRINT);
        buildInfo.put("id", Build.ID);
        buildInfo.put("type", Build.TYPE);
        buildInfo.put("tags", Build.TAGS);
        buildInfo.put("android_version", Build.VERSION.RELEASE);
        buildInfo.put("sdk_version", Build.VERSION.SDK_INT);
        buildInfo.put("build_time", Build.TIME);
        buildInfo.put("build_user", Build.USER);
        buildInfo.put("build_host", Build.HOST);
        return buildInfo;
    }

    /**
     * EmulatorDetector.checkNetwork is called only when ACCESS_WIFI_STATE is granted. Without that
     * permission the object holds limited_access, an explanatory note and network_genuine true,
     * with no network_check_result. An exception also leaves network_genuine true, so the flag is
     * false only when EmulatorDetector itself reports it.
     */
    public JSONObject networkFeatures() throws JSONException {
        JSONObject networkInfo = new JSONObject();
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                // 仅在有权限时调用
                DetectionResult checkResult = EmulatorDetector.checkNetwork(context);

                // 添加详细信息
                networkInfo.put("network_check_result", checkResult.toReport());
                networkInfo.put("network_genuine", checkResult.realDevice);

                // 权限状态标记
                networkInfo.put("permission_status", "full_access");
            } else {
                // 无权限时不报错，只添加权限状态标记
                networkInfo.put("permission_status", "limited_access");
                networkInfo.put("note", "需要ACCESS_WIFI_STATE权限获取详细信息");
                networkInfo.put("network_genuine", true); // 默认认为正常
            }
        } catch (Exception e) {
            Log.e(TAG, "网络特征检测失败", e);
            networkInfo.put("error", "网络特征检测失败: " + e.getMessage());
            networkInfo.put("network_genuine", true); // 默认认为正常
        }
        return networkInfo;
    }

    /**
     * 电池信息检测
     */
    public JSONObject batteryInfo() throws JSONException {
        // Reads the sticky ACTION_BATTERY_CHANGED broadcast twice: the first read is mapped to an
        // internal code, and the second supplies the unmapped EXTRA_PLUGGED value and the charge
        // level. Registering a null receiver only returns the last sticky intent and leaves nothing
        // registered, so nothing needs unregistering.
        JSONObject batteryInfo = new JSONObject();
        
        // 获取充电类型
        int plugType = 5; // 默认UNKNOWN
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            Log.w("BatteryUtils", "batteryStatus is null");
        } else {
            // EXTRA_PLUGGED is 0 when running on battery and a BatteryManager constant when
            // charging; -1 is used when the extra is absent. Trace: a USB charger gives
            // BATTERY_PLUGGED_USB, plugType becomes 3 and plug_type is "USB". An absent extra
            // gives -1, which falls to default, code 5, "UNKNOWN".
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    plugType = 2; // AC
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    plugType = 3; // USB
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    plugType = 4; // WIRELESS
                    break;
                case 0:
                    plugType = 1; // NONE
                    break;
                default:
                    plugType = 5; // UNKNOWN
                    break;
            }
        }
        
    // 获取原始的plugged值
    Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int rawPlugged = -1;
    if (batteryIntent != null) {
        rawPlugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        batteryInfo.put("level", batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
    }
        
    String plugTypeValue;
    switch (plugType) {
        case 2:
            plugTypeValue = "AC";
            break;
        case 3:
            plugTypeValue = "USB";
            break;
        case 4:
            plugTypeValue = "WIRELESS";
            break;
        case 1:
            plugTypeValue = "NONE";
            break;
        case 5:
            plugTypeValue = "UNKNOWN";
            break;
        default:
            plugTypeValue = "Unknown";
    }
    // Besides the charge level, only plug_type and raw_plugged_value are stored; no status or
    // temperature is read here.
    batteryInfo.put("plug_type", plugTypeValue);
    
    batteryInfo.put("raw_plugged_value", rawPlugged);

        return batteryInfo;
    }

    /**
     * 证书检测
     */
    public static JSONObject certificateInfo() throws JSONException {
        // Static. Lists at most three X.509 entries from AndroidCAStore, the system and user CA
        // trust store, and every alias in AndroidKeyStore, the provider holding keys created by
        // this app. Both stores are loaded with null parameters, which these Android providers
        // accept.
        JSONObject certificateInfo = new JSONObject();
        try {
            // 检测系统证书
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);
            Enumeration<String> aliases = keyStore.aliases();
            JSONArray systemCerts = new JSONArray();
            int count = 0;
            // count rises only for X.509 entries, so other entry types are skipped without using
            // up one of the three slots. Which three appear depends on the keystore's enumeration
            // order, not on any choice made here.
            while (aliases.hasMoreElements() && count < 3) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) cert;
                    JSONObject certInfo = new JSONObject();
                    certInfo.put("alias", alias);
                    certInfo.put("issuer", x509.getIssuerDN().getName());
                    certInfo.put("subject", x509.getSubjectDN().getName());
                    // BigInteger.toString(16) gives lowercase hex with no leading zeros or
                    // separators; a serial of 255 is stored as "ff".
                    certInfo.put("serial_number", x509.getSerialNumber().toString(16));
                    certInfo.put("signature_algorithm", x509.getSigAlgName());
                    systemCerts.put(certInfo);
                    count++;
                }
            }
            certificateInfo.put("system_certificates", systemCerts);

            // 检测用户证书
            KeyStore userKeyStore = KeyStore.getInstance("AndroidKeyStore");
            userKeyStore.load(null);
            Enumeration<String> userAliases = userKeyStore.aliases();
            JSONArray userCerts = new JSONArray();
            // Only alias names are collected; no certificate or key material is read from
            // AndroidKeyStore.
            while (userAliases.hasMoreElements()) {
                userCerts.put(userAliases.nextElement());
            }
            certificateInfo.put("user_certificates", userCerts);
        } catch (Exception e) {
            // One catch covers both stores. If the AndroidKeyStore step fails, the
            // system_certificates already stored is kept. If getMessage returns null, put stores
            // nothing, so the error key is then absent.
            certificateInfo.put("error", e.getMessage());
        }
        return certificateInfo;
    }

    /**
     * SIM卡信息检测
     */
    public JSONObject simCardInfo() throws JSONException {
        // Detail is added in stages: sim_state whenever a TelephonyManager exists; operator and
        // country only for a ready SIM with READ_PHONE_STATE; per-subscription entries only on API
        // 29+ with at least one active subscription. A null TelephonyManager returns an empty
        // object. Every path returns the same object after storing what it could.
        JSONObject simCardInfo = new JSONObject();

        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager == null) {
                return simCardInfo;
            }

            // 使用静默检测
            int simState = telephonyManager.getSimState();

            String simStateDesc;
            // States not listed, such as NOT_READY or PERM_DISABLED, map to the unknown-state
            // text. sim_state_code keeps the raw integer, so consumers can still tell these states
            // apart.
            switch (simState) {
                case TelephonyManager.SIM_STATE_ABSENT:
                    simStateDesc = "无SIM卡";
                    break;
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    simStateDesc = "需要PIN码";
                    break;
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    simStateDesc = "需要PUK码";
                    break;
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    simStateDesc = "需要网络锁PIN码";
                    break;
                case TelephonyManager.SIM_STATE_READY:
                    simStateDesc = "正常";
                    break;
                default:
                    simStateDesc = "未知状态";
                    break;
            }

            simCardInfo.put("sim_state", simStateDesc);
            simCardInfo.put("sim_state_code", simState);

            // 如果SIM卡准备就绪，检查权限后再获取详细信息
            if (simState == TelephonyManager.SIM_STATE_READY) {
                // 检查权限
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 没有权限，只返回基本状态信息
                    simCardInfo.put("permission_status", "limited_access");
                    simCardInfo.put("note", "需要READ_PHONE_STATE权限获取详细信息");
                    return simCardInfo;
                }

                try {
                    // 有权限，获取详细信息
                    simCardInfo.put("network_operator_name", telephonyManager.getNetworkOperatorName());
                    simCardInfo.put("network_country_iso", telephonyManager.getNetworkCountryIso());

                    // 添加权限状态标记
                    simCardInfo.put("permission_status", "full_access");

                    // 多SIM卡检测 (API 29+)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        SubscriptionManager subscriptionManager =
                                SubscriptionManager.from(context);

                        if (subscriptionManager != null) {
                            List<SubscriptionInfo> subscriptions =
                                    subscriptionManager.getActiveSubscriptionInfoList();

                            // A null or empty subscription list adds no sim_cards key, and the
                            // method then returns through the same exit as the pre-API-29 path.
                            if (subscriptions != null && !subscriptions.isEmpty()) {
                                JSONArray simCards = new JSONArray();

                                for (SubscriptionInfo subInfo : subscriptions) {
                                    JSONObject simInfo = new JSONObject();
                                    simInfo.put("slot_index", subInfo.getSimSlotIndex());
                                    simInfo.put("carrier_name", subInfo.getCarrierName());
                                    simInfo.put("country_iso", subInfo.getCountryIso());

                                    try {
                                        // 这些可能需要特殊权限
                                        simInfo.put("icc_id", subInfo.getIccId());
                                        simInfo.put("number", subInfo.getNumber());
                                    } catch (SecurityException e) {
                                        // 权限不足，写入占位值
                                        simInfo.put("icc_id", "[权限不足]");
                                        simInfo.put("number", "[权限不足]");
                                    }

                                    simCards.put(simInfo);
                                }
                                simCardInfo.put("sim_cards", simCards);
                                return simCardInfo;
                            }
                        }
                    }
                    return simCardInfo;

                } catch (SecurityException e) {
                    // Catches SecurityException from the operator queries or the subscription
                    // list. Fields stored before the failure stay, and permission_status becomes
                    // denied, replacing the full_access already written.
                    simCardInfo.put("error", "权限不足: " + e.getMessage());
                    simCardInfo.put("permission_status", "denied");
                    return simCardInfo;
                }
            }
            return simCardInfo;
        } catch (Exception e) {
            // Any other exception from the try block, including a JSONException from its puts,
            // becomes an error entry that keeps whatever sim_state fields were already stored.
            simCardInfo.put("error", "获取SIM卡信息失败: " + e.getMessage());
            return simCardInfo;
        }
    }

    /**
     * Detailed info from NetworkUtils.describeNetwork needs both READ_PHONE_STATE and ACCESS_WIFI_STATE. If
     * either is missing, the method stores limited_access and falls back to the
     * ConnectivityManager's active network. With no ConnectivityManager or no active network, only
     * permission_status and the fixed detailed_info sentence remain.
     */
    public JSONObject networkDetails() throws JSONException {
        JSONObject network = new JSONObject();

        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // 获取详细的WiFi和网络信息
                    network.put("detailed_info", NetworkUtils.describeNetwork(context));
                    network.put("permission_status", "full_access");
                    return network;
                }
            }
            // Reached whenever either permission is missing, because the full-access path has
            // already returned.
            network.put("permission_status", "limited_access");
            network.put("detailed_info", "权限不足，无法获取完整网络信息");
            // 权限不足时只获取基本网络状态
                    ConnectivityManager cm = (ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (cm != null) {
                        // getActiveNetworkInfo describes the default network. Without
                        // ACCESS_NETWORK_STATE it throws SecurityException, which the catch below
                        // turns into permission_status denied, replacing the limited_access
                        // already stored.
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        if (activeNetwork != null) {
                            network.put("network_type", activeNetwork.getTypeName());
                            network.put("is_connected", activeNetwork.isConnected());
                            network.put("is_available", activeNetwork.isAvailable());
                        }
                    }

        } catch (SecurityException e) {
            network.put("error", "权限不足: " + e.getMessage());
            network.put("permission_status", "denied");
        } catch (Exception e) {
            network.put("error", "获取网络信息失败: " + e.getMessage());
        }

        return network;
    }


    /**
     * 蓝牙信息
     */
    public JSONObject bluetoothInfo() throws JSONException {
        // A null default adapter means no Bluetooth hardware, and only supported false is
        // returned. Otherwise supported and enabled are always written. On API 31+ without
        // BLUETOOTH_CONNECT the method stops there with limited_access; on older levels it goes
        // straight to the detailed reads.
        JSONObject bluetooth = new JSONObject();
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                bluetooth.put("supported", false);
                return bluetooth;
            }
            bluetooth.put("supported", true);
            bluetooth.put("enabled", bluetoothAdapter.isEnabled());

            // 检查蓝牙权限 (API 31+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 没有权限，只返回基本状态
                    bluetooth.put("permission_status", "limited_access");
                    bluetooth.put("note", "需要BLUETOOTH_CONNECT权限获取详细信息");
                    return bluetooth;
                }
            }

            // 有权限或低版本，获取详细信息
            try {
                bluetooth.put("name", bluetoothAdapter.getName());
                // The adapter name, address and bonded devices are read only past the permission
                // gate. For ordinary apps on current platforms, getAddress returns a constant
                // placeholder rather than the hardware address.
                bluetooth.put("address", bluetoothAdapter.getAddress());
                bluetooth.put("discovering", bluetoothAdapter.isDiscovering());

                // 获取配对设备
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                JSONArray devices = new JSONArray();
                // getBondedDevices returns devices already paired, not devices in range. type and
                // bond_state are stored as the platform's integer constants, not as names.
                for (BluetoothDevice device : pairedDevices) {
                    JSONObject deviceInfo = new JSONObject();
                    deviceInfo.put("name", device.getName());
                    deviceInfo.put("address", device.getAddress());
                    deviceInfo.put("type", device.getType());
                    deviceInfo.put("bond_state", device.getBondState());
                    devices.put(deviceInfo);
                }
                bluetooth.put("paired_devices", devices);
                bluetooth.put("permission_status", "full_access");

            } catch (SecurityException e) {
                // A SecurityException in the detailed reads keeps supported, enabled and any
                // fields written before it, and adds error plus permission_status denied.
                bluetooth.put("error", "权限不足: " + e.getMessage());
                bluetooth.put("permission_status", "denied");
            }

        } catch (Exception e) {
            bluetooth.put("error", "获取蓝牙信息失败: " + e.getMessage());
        }
        return bluetooth;
    }

    /**
     * Security detection information.
     */
    public JSONObject securityInfo() throws JSONException {
        // Seven probes, each in its own try, so one failing does not block the rest. A failure
        // stores false for that key plus a <key>_error entry with the message. A false value can
        // therefore mean either the feature is off or the check failed; the matching _error key
        // tells the two apart.
        JSONObject securityDetection = new JSONObject();
        
        // 检测是否启用了设备安全（设备是否设置了锁屏密码）
        try {
            boolean isDeviceSecure = BiometricUtils.isDeviceSecure(context);
            securityDetection.put("device_secure", isDeviceSecure);
        } catch (Exception e) {
            Log.e(TAG, "检测设备安全状态失败", e);
            securityDetection.put("device_secure", false);
            securityDetection.put("device_secure_error", e.getMessage());
        }
        
        // 检测锁屏是否安全
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            
            boolean isKeyguardSecure = false;
            if (keyguardManager != null) {
                // isKeyguardSecure is true when a PIN, pattern or password is set; a null
                // KeyguardManager leaves it false. The outcome is also logged under a separate
                // tag, at info level when secure and at warning level when not.
                isKeyguardSecure = keyguardManager.isKeyguardSecure();
            }
            
            if (isKeyguardSecure) {
                Log.i("BiometricUtils", "KeyguardManager#isKeyguardSecure: 设备启用了安全锁屏（如密码、图案或指纹识别）");
            } else {
                Log.w("BiometricUtils", "KeyguardManager#isKeyguardSecure: 设备未启用安全锁屏");
            }
            
            securityDetection.put("keyguard_secure", isKeyguardSecure);
        } catch (Exception e) {
            Log.e(TAG, "检测锁屏安全状态失败", e);
            securityDetection.put("keyguard_secure", false);
            securityDetection.put("keyguard_secure_error", e.getMessage());
        }
        
        // 检测指纹硬件和可用性
        try {
            boolean isFingerprintAvailable = BiometricUtils.hasFingerprintHardware(context);
            securityDetection.put("fingerprint_available", isFingerprintAvailable);
        } catch (Exception e) {
            Log.e(TAG, "检测指纹可用性失败", e);
            securityDetection.put("fingerprint_available", false);
            securityDetection.put("fingerprint_available_error", e.getMessage());
        }
        
        // 检测是否已注册指纹
        try {
            boolean hasEnrolledFingerprints = BiometricUtils.hasEnrolledFingerprints(context);
            securityDetection.put("has_enrolled_fingerprints", hasEnrolledFingerprints);
        } catch (Exception e) {
            Log.e(TAG, "检测已注册指纹失败", e);
            securityDetection.put("has_enrolled_fingerprints", false);
            securityDetection.put("has_enrolled_fingerprints_error", e.getMessage());
        }
        
        // 检测生物识别是否可用（包括指纹、面部识别等）
        try {
            boolean hasBiometricHardware = BiometricUtils.hasBiometricHardware(context);
            securityDetection.put("biometric_available", hasBiometricHardware);
        } catch (Exception e) {
            Log.e(TAG, "检测生物识别可用性失败", e);
            securityDetection.put("biometric_available", false);
            securityDetection.put("biometric_available_error", e.getMessage());
        }
        
        // 检测 ADB 状态
        try {
            // Settings.Global values are read with a default of 0, so a missing setting counts as
            // disabled, and only exactly 1 counts as enabled.
            int adbEnabled = Settings.Global.getInt(context.getContentResolver(), 
                                                   Settings.Global.ADB_ENABLED, 0);
            securityDetection.put("adb_enabled", adbEnabled == 1);
        } catch (Exception e) {
            Log.e(TAG, "检测ADB状态失败", e);
            securityDetection.put("adb_enabled", false);
            securityDetection.put("adb_enabled_error", e.getMessage());
        }
        
        // 检测开发者选项状态
        try {
            int devOptions = Settings.Global.getInt(context.getContentResolver(),
                                                   Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            // Same rule as ADB. logSummary treats the device as secure only when both this flag
            // and adb_enabled are false.
            securityDetection.put("developer_options_enabled", devOptions == 1);
        } catch (Exception e) {
            Log.e(TAG, "检测开发者选项状态失败", e);
            securityDetection.put("developer_options_enabled", false);
            securityDetection.put("developer_options_enabled_error", e.getMessage());
        }
        
        return securityDetection;
    }



    /**
     * 应用信息检测
     */
    public JSONObject appInfo() throws JSONException {
        // Describes this app's own package, looked up by its package name with no extra flags.
        // versionCode is the legacy int field, so a long version code contributes only its lower
        // 32 bits. flags is the raw ApplicationInfo bit mask stored as one integer, and readers
        // must test bits such as FLAG_DEBUGGABLE themselves.
        JSONObject applicationInfo = new JSONObject();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // 基本应用信息
            applicationInfo.put("package_name", context.getPackageName());
            applicationInfo.put("version_name", packageInfo.versionName);
            applicationInfo.put("version_code", packageInfo.versionCode);
            applicationInfo.put("first_install_time", packageInfo.firstInstallTime);
            applicationInfo.put("last_update_time", packageInfo.lastUpdateTime);

            // 检查安装来源
            String installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // getInstallerPackageName returns null for packages installed without an installer
            // app, for example through adb. A null value makes put store nothing, so
            // installer_package is then absent.
            applicationInfo.put("installer_package", installerPackage);

            // 目标SDK、最低SDK与应用标志
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            applicationInfo.put("target_sdk_version", appInfo.targetSdkVersion);
            applicationInfo.put("min_sdk_version", appInfo.minSdkVersion);
            applicationInfo.put("flags", appInfo.flags);
        } catch (Exception e) {
            applicationInfo.put("error", e.getMessage());
        }
        return applicationInfo;
    }

    /**
     * 传感器信息检测
     */
    public JSONObject sensorInfo() throws JSONException {
        // Lists every sensor from Sensor.TYPE_ALL with name, vendor, numeric type, a display name,
        // version, power in mA, resolution and maximum range; sensor_count equals the number of
        // entries. There is no try block, so any exception here propagates to collectDeviceInfo.
        JSONObject sensorDetection = new JSONObject();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        JSONArray sensorList = new JSONArray();
        for (Sensor sensor : sensors) {
            JSONObject sensorInfo = new JSONObject();
            sensorInfo.put("name", sensor.getName());
            sensorInfo.put("vendor", sensor.getVendor());
            sensorInfo.put("type", sensor.getType());
            int type = sensor.getType();
            String typeName;
            // Only the listed types get a name. Any other type, including vendor-specific ones,
            // gets the unknown text with the number appended; for example,
            // Sensor.TYPE_GAME_ROTATION_VECTOR (15) becomes "未知类型 (15)". type and type_name are
            // both kept, so the numeric value is never lost.
            switch (type) {
                case Sensor.TYPE_ACCELEROMETER:
                    typeName = "加速度传感器";
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    typeName = "磁场传感器";
                    break;
                case Sensor.TYPE_ORIENTATION:
                    typeName = "方向传感器";
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    typeName = "陀螺仪";
                    break;
                case Sensor.TYPE_LIGHT:
                    typeName = "光线传感器";
                    break;
                case Sensor.TYPE_PRESSURE:
                    typeName = "压力传感器";
                    break;
                case Sensor.TYPE_TEMPERATURE:
                    typeName = "温度传感器";
                    break;
                case Sensor.TYPE_PROXIMITY:
                    typeName = "距离传感器";
                    break;
                case Sensor.TYPE_GRAVITY:
                    typeName = "重力传感器";
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    typeName = "线性加速度传感器";
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    typeName = "旋转向量传感器";
                    break;
                case Sensor.TYPE_RELATIVE_HUMIDITY:
                    typeName = "相对湿度传感器";
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    typeName = "环境温度传感器";
                    break;
                case Sensor.TYPE_STEP_DETECTOR:
                    typeName = "步数检测器";
                    break;
                case Sensor.TYPE_STEP_COUNTER:
                    typeName = "步数计数器";
                    break;
                case Sensor.TYPE_HEART_RATE:
                    typeName = "心率传感器";
                    break;
                default:
                    typeName = "未知类型 (" + type + ")";
                    break;
            }
            sensorInfo.put("type_name", typeName);
            sensorInfo.put("version", sensor.getVersion());
            sensorInfo.put("power", sensor.getPower());
            sensorInfo.put("resolution", sensor.getResolution());
            sensorInfo.put("maximum_range", sensor.getMaximumRange());
            sensorList.put(sensorInfo);
        }

        sensorDetection.put("sensor_list", sensorList);
        sensorDetection.put("sensor_count", sensors.size());

        return sensorDetection;
    }

    /**
     * 将设备信息JSON写入文件
     * @param parentPath 父路径，将在其中创建check.json文件
     * @return 成功返回true，失败返回false
     */
    public boolean saveToJson(String parentPath) {
        // Collects a fresh snapshot, stamps it, writes it and then logs a summary. Returns true
        // only after the file has been written and closed; any exception is logged and returns
        // false. A null or empty parentPath selects the app's private files directory. The file
        // name is always check.json, and an existing file is overwritten.
        try {
            // 1. 收集设备信息
            JSONObject deviceInfoJson = collectDeviceInfo();
            // 格式化时间戳
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The pattern has second precision and uses the device's default time zone and locale,
            // so the same instant can read differently on devices set to different zones.
            String formattedTimestamp = sdf.format(new Date());

            deviceInfoJson.put("timestamp", formattedTimestamp);
            deviceInfoJson.put("collection_version", "1.0.0");

            // 2. 确定文件路径
            File jsonFile;
            if (parentPath != null && !parentPath.isEmpty()) {
                // 使用父路径
                jsonFile = new File(parentPath, "check.json");
            } else {
                // 使用默认路径（应用内部文件目录）
                jsonFile = new File(context.getFilesDir(), "check.json");
            }

            // 3. 确保父目录存在
            File parentDir = jsonFile.getParentFile();
            // mkdirs creates every missing ancestor, and its result is not checked. If the
            // directory cannot be created, the failure surfaces when FileWriter cannot open the
            // file, and the method returns false.
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 4. 将JSON写入文件
            try (FileWriter fileWriter = new FileWriter(jsonFile)) {
                // FileWriter uses the platform default charset, which is UTF-8 on Android, so the
                // Chinese strings in the report are written intact. toString(4) indents each
                // nesting level by four spaces.
                fileWriter.write(deviceInfoJson.toString(4)); // 格式化输出，带缩进
            }

            // 5. 输出成功日志
            Log.i(TAG, "=== 设备信息采集结果 ===");
            Log.i(TAG, "检测结果已保存到: " + jsonFile.getAbsolutePath());
            // length is read after close, so it reflects the bytes on disk. The item count in the
            // next log line is fixed text, not computed.
            Log.i(TAG, "文件大小: " + jsonFile.length() + " 字节");
            Log.i(TAG, "采集时间: " + formattedTimestamp);
            Log.i(TAG, "包含检测项目: 18项");

            // 打印摘要
            logSummary(deviceInfoJson);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存设备信息到JSON文件失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 删除check.json文件
     */
    public void deleteCheckFile() {
        // Always targets check.json in the app's files directory, the default location used by
        // saveToJson, so a file written under a custom parentPath is never touched. A missing file
        // and a failed delete are both only logged as warnings, and nothing is returned to the
        // caller.
        try {
            File jsonFile = new File(context.getFilesDir(), "check.json");
            if (jsonFile.exists()) {
                boolean deleted = jsonFile.delete();
                if (deleted) {
                    Log.i(TAG, "check.json文件已删除: " + jsonFile.getAbsolutePath());
                } else {
                    Log.w(TAG, "删除check.json文件失败: " + jsonFile.getAbsolutePath());
                }
            } else {
                Log.w(TAG, "check.json文件不存在，无需删除: " + jsonFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "删除check.json文件时发生错误: " + e.getMessage(), e);
        }
    }


    /**
     * 打印检测结果摘要
     */
    public static void logSummary(JSONObject deviceInfo) {
        // Static and read-only: pulls a few fields out of the collected object with optX lookups,
        // so an absent key falls back to the given default instead of throwing. Modules whose
        // object is absent print no line, except items 7 to 9. Items 11 to 13, 15 and 16 are fixed
        // text printed unconditionally.
        try {
            Log.i(TAG, "=== 各模块检测结果摘要 ===");

            // 1. Magisk检测
            JSONObject magisk = deviceInfo.optJSONObject("magisk_detection");
            if (magisk != null) {
                boolean detected = magisk.optBoolean("detected", false);
                Log.i(TAG, "1. Magisk检测: " + (detected ? "❌ 检测到Magisk" : "✅ 未检测到"));
            }

            // 2. Root检测
            JSONObject root = deviceInfo.optJSONObject("root_detection");
            if (root != null) {
                boolean isRooted = root.optBoolean("is_rooted", false);
                Log.i(TAG, "2. Root检测: " + (isRooted ? "❌ 设备已Root" : "✅ 设备未Root"));
            }

            // 3. Xposed检测
            JSONObject xposed = deviceInfo.optJSONObject("xposed_detection");
            if (xposed != null) {
                boolean detected = xposed.optBoolean("detected", false);
                Log.i(TAG, "3. Xposed检测: " + (detected ? "❌ 检测到Xposed" : "✅ 未检测到"));
            }

            // 4. 模拟器检测
            JSONObject emulator = deviceInfo.optJSONObject("emulator_detection");
            if (emulator != null) {
                // Defaults to true, matching emulatorCheck's fallback, so a missing flag prints as
                // a real device.
                boolean isRealDevice = emulator.optBoolean("is_real_device", true);
                Log.i(TAG, "4. 模拟器检测: " + (isRealDevice ? "✅ 真实设备" : "❌ 模拟器环境"));
            }

            // 5. 硬件特征
            JSONObject hardware = deviceInfo.optJSONObject("device_info");
            if (hardware != null) {
                String model = hardware.optString("model", "Unknown");
                String manufacturer = hardware.optString("manufacturer", "Unknown");
                Log.i(TAG, "5. 硬件特征: " + manufacturer + " " + model);
            }

            // 6. 系统属性
            JSONObject systemProps = deviceInfo.optJSONObject("system_properties");
            if (systemProps != null) {
                String androidVersion = systemProps.optString("ro_build_version_release", "Unknown");
                int sdkVersion = systemProps.optInt("ro_build_version_sdk", 0);
                Log.i(TAG, "6. 系统属性: Android " + androidVersion + " (SDK " + sdkVersion + ")");
            }

            // 7. 文件系统检测
            JSONObject fileSystem = deviceInfo.optJSONObject("file_system_detection");
            JSONObject networkFeatures = deviceInfo.optJSONObject("network_features");
            JSONObject batteryInfo = deviceInfo.optJSONObject("battery_info");

            // Items 7 to 9 print even when their module object is absent: a null object makes the
            // status false and prints the abnormal mark. Each status depends only on the single
            // key read here and its default.
            boolean fileSystemOk = fileSystem != null && !fileSystem.optBoolean("is_rooted", false);
            boolean networkOk = networkFeatures != null && networkFeatures.optBoolean("network_genuine", false);
            boolean batteryOk = batteryInfo != null && batteryInfo.optDouble("level", 0) > 0;

            Log.i(TAG, "7. 文件系统: " + (fileSystemOk ? "✅ 正常" : "❌ 异常"));
            Log.i(TAG, "8. 网络特征: " + (networkOk ? "✅ 正常" : "❌ 异常"));
            Log.i(TAG, "9. 电池信息: " + (batteryOk ? "✅ 正常" : "❌ 异常"));

            // 10. SIM卡检测
            JSONObject simCardInfo = deviceInfo.optJSONObject("sim_card_info");
            if (simCardInfo != null) {
                boolean hasSim = simCardInfo.optInt("sim_state_code") == TelephonyManager.SIM_STATE_READY;
                Log.i(TAG, "10. SIM卡检测: " + (hasSim ? "✅ 有SIM卡" : "❌ 无SIM卡"));
            }

            // 11-13. 其他模块
            Log.i(TAG, "11. 设备信息: ✅ 已采集");
            Log.i(TAG, "12. 网络信息: ✅ 已采集");
            Log.i(TAG, "13. 蓝牙信息: ✅ 已采集");

            // 14. 安全检测
            JSONObject security = deviceInfo.optJSONObject("security_detection");
            if (security != null) {
                boolean adbEnabled = security.optBoolean("adb_enabled", false);
                boolean devOptionsEnabled = security.optBoolean("developer_options_enabled", false);
                // The verdict depends only on ADB and developer options; the lock-screen and
                // biometric results in the same object do not enter it.
                boolean isSecure = !adbEnabled && !devOptionsEnabled;
                Log.i(TAG, "14. 安全检测: " + (isSecure ? "✅ 安全" : "⚠️ 存在风险"));
            }

            // 15. 证书检测
            Log.i(TAG, "15. 证书检测: ✅ 已采集");

            // 16. 应用信息
            Log.i(TAG, "16. 应用信息: ✅ 已采集");

            // 17. GMS验证
            JSONObject gms = deviceInfo.optJSONObject("gms_verification");
            // Printed only when a gms_verification object is present in the input.
            if (gms != null) {
                boolean hasPlayStore = gms.optBoolean("play_store_installed", false);
                Log.i(TAG, "17. GMS验证: " + (hasPlayStore ? "✅ 已安装" : "❌ 未安装"));
            }

            // 18. 传感器列表
            JSONObject sensorList = deviceInfo.optJSONObject("sensor_list");
            if (sensorList != null) {
                int sensorCount = sensorList.optInt("sensor_count", 0);
                Log.i(TAG, "18. 传感器列表: ✅ 共" + sensorCount + "个传感器");
            }

            Log.i(TAG, "=== 设备信息采集完成 ===");
        } catch (Exception e) {
            Log.e(TAG, "打印设备信息摘要失败: " + e.getMessage(), e);
        }
    }

    /**
     * Shared log tag for this class; the battery and keyguard log lines use their own tags
     * instead.
     */
    private static final String TAG = "DeviceInfoCollector";
}
