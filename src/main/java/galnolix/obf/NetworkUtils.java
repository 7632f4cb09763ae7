/*
 * Builds a readable, multi-section report of the device's network state and returns it as one
 * string. describeNetwork runs six sections in a fixed order: WiFi, active connection, cellular
 * and phone identity, interfaces that are up and not loopback, DNS properties, and the first
 * routes. Each section appends bullet lines to a single StringBuilder. Each section also runs
 * under its own try block, so a failure writes an error line into that section and the next
 * section still runs. The static helpers turn raw platform values (network type codes, WiFi
 * standard codes, packed IPv4 ints, MAC bytes) into text, hold no state, and can be called on
 * their own.
 */
package galnolix.obf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 网络工具类，用于获取网络信息
 */
public abstract class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * 获取网络详情信息
     *
     * @param context 应用上下文
     * @return 包含网络详情的格式化字符串
     */
    public static String describeNetwork(Context context) {
        // The builder is the only output channel: every branch, including every failure path,
        // appends to it, so the method returns text rather than throwing for an Exception.
        StringBuilder sb = new StringBuilder();
        sb.append("=== 网络信息详情 ===\n\n");

        // Each section header is appended before its inner try, so the header appears even when
        // that section's body fails. The inner catches keep a failure in one section from skipping
        // the later ones.
        try {
            // 1. WiFi 网络信息
            sb.append("1. WiFi信息：\n");
            try {
                // WifiManager is looked up through the application context, unlike the other
                // services, which use the passed context. A null result yields the "not available"
                // line instead of an exception.
                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                if (wifiManager != null) {
                    // A null WifiInfo gets its own line, separate from a missing service, so the
                    // reader can tell which lookup failed.
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        sb.append("• SSID: ").append(wifiInfo.getSSID() != null ? wifiInfo.getSSID() : "未知").append("\n");
                        sb.append("• BSSID: ").append(wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "未知").append("\n");
                        sb.append("• 信号强度: ").append(wifiInfo.getRssi()).append(" dBm\n");
                        sb.append("• 链接速度: ").append(wifiInfo.getLinkSpeed()).append(" Mbps\n");
                        sb.append("• 频率: ").append(wifiInfo.getFrequency()).append(" MHz\n");
                        sb.append("• 网络ID: ").append(wifiInfo.getNetworkId()).append("\n");

                        // IP地址
                        int ipAddress = wifiInfo.getIpAddress();
                        // The packed int from getIpAddress is turned into dotted text by
                        // formatIpv4; a value of 0 prints as 0.0.0.0.
                        sb.append("• IP地址: ").append(formatIpv4(ipAddress)).append("\n");

                        // Android 11+ WiFi标准信息
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try {
                                // getWifiStandard exists only from API 30, hence the SDK check
                                // around it. An exception here still leaves the WiFi lines already
                                // written in place.
                                sb.append("• WiFi标准: ").append(wifiStandardName(wifiInfo.getWifiStandard())).append("\n");
                            } catch (Exception e) {
                                sb.append("• WiFi标准: 获取失败 - ").append(e.getMessage()).append("\n");
                            }
                        } else {
                            sb.append("• WiFi标准: 需要Android 11+\n");
                        }
                    } else {
                        sb.append("• WiFi信息: 无法获取\n");
                    }
                } else {
                    sb.append("• WiFi服务: 不可用\n");
                }
            } catch (Exception e) {
                sb.append("• WiFi信息获取失败: ").append(e.getMessage()).append("\n");
            }

            // 2. 连接管理器信息
            sb.append("\n2. 连接管理器信息：\n");
            try {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager != null) {
                    // getActiveNetworkInfo returns null when there is no active network, and that
                    // case is reported as "none" rather than as an error.
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        sb.append("• 活动网络类型: ").append(networkInfo.getTypeName() != null ? networkInfo.getTypeName() : "未知").append("\n");
                        sb.append("• 子类型: ").append(networkInfo.getSubtypeName() != null ? networkInfo.getSubtypeName() : "未知").append("\n");
                        sb.append("• 连接状态: ").append(networkInfo.getState()).append("\n");
                        sb.append("• 详细状态: ").append(networkInfo.getDetailedState()).append("\n");
                        sb.append("• 是否连接: ").append(networkInfo.isConnected() ? "是" : "否").append("\n");
                        sb.append("• 是否可用: ").append(networkInfo.isAvailable() ? "是" : "否").append("\n");
                    } else {
                        sb.append("• 活动网络: 无\n");
                    }
                } else {
                    sb.append("• 连接管理器: 不可用\n");
                }
            } catch (Exception e) {
                sb.append("• 连接管理器信息获取失败: ").append(e.getMessage()).append("\n");
            }

            // 3. 移动网络信息
            sb.append("\n3. 移动网络信息：\n");
            try {
                TelephonyManager telephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (telephonyManager != null) {
                    try {
                        // The numeric type from getNetworkType goes through networkTypeName, so
                        // any code it does not list prints as 未知 instead of a number.
                        sb.append("• 网络类型: ").append(networkTypeName(telephonyManager.getNetworkType())).append("\n");
                        // Each getter is called twice, once for the null check and once for the
                        // value. The fallback 未知 appears only when the getter returns null, so an
                        // empty string prints as empty.
                        sb.append("• 运营商名称: ").append(telephonyManager.getNetworkOperatorName() != null ? telephonyManager.getNetworkOperatorName() : "未知").append("\n");
                        sb.append("• 运营商代码: ").append(telephonyManager.getNetworkOperator() != null ? telephonyManager.getNetworkOperator() : "未知").append("\n");
                        sb.append("• 国家代码: ").append(telephonyManager.getNetworkCountryIso() != null ? telephonyManager.getNetworkCountryIso() : "未知").append("\n");

                        // 设备ID：Android 10及以上跳过
                        try {
                            // What is read depends on API level. At Q and above nothing is read
                            // and fixed placeholder lines are written. From O up to Q, both the
                            // device ID and the IMEI are read. Below O only the device ID line
                            // appears, because getImei needs API 26.
                            int apiLevel = Build.VERSION.SDK_INT;
                            if (apiLevel >= Build.VERSION_CODES.Q) {
                                // Android 10及以上，不再使用getDeviceId()，直接标记为不可用
                                sb.append("• 设备ID: [需要特殊权限，已跳过]\n");
                                sb.append("• IMEI: [需要特殊权限，已跳过]\n");
                            } else {
                                String deviceId = telephonyManager.getDeviceId();
                                sb.append("• 设备ID: ").append(deviceId != null ? deviceId : "未知").append("\n");

                                // IMEI (API 26+)
                                if (apiLevel >= Build.VERSION_CODES.O) {
                                    String imei = telephonyManager.getImei();
                                    sb.append("• IMEI: ").append(imei != null ? imei : "未知").append("\n");
                                }
                            }
                        } catch (SecurityException e) {
                            // A SecurityException from either identifier call lands here and
                            // writes the permission placeholder for both identifiers.
                            sb.append("• 设备ID: [权限不足]\n");
                            sb.append("• IMEI: [权限不足]\n");
                        }

                        // 手机号
                        try {
                            // The number is read in its own try, so a missing permission affects
                            // only this line. Both null and empty strings are shown as 未知.
                            String line1Number = telephonyManager.getLine1Number();
                            sb.append("• 手机号: ").append(line1Number != null && !line1Number.isEmpty() ? line1Number : "未知").append("\n");
                        } catch (SecurityException e) {
                            sb.append("• 手机号: [权限不足]\n");
                        }
                    } catch (Exception e) {
                        // Catches any non-security exception from the telephony reads above. Lines
                        // appended before the failure stay in the report.
                        sb.append("• 获取移动网络信息失败: ").append(e.getMessage()).append("\n");
                    }

                } else {
                    sb.append("• 电话服务: 不可用\n");
                }
            } catch (Exception e) {
                sb.append("• 移动网络信息获取失败: ").append(e.getMessage()).append("\n");
            }

            // 4. 网络接口信息
            sb.append("\n4. 网络接口信息：\n");
            try {
                // getNetworkInterfaces may throw SocketException, which has its own catch below,
                // or return null, which is reported as an unavailable list.
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                int activeInterfaces = 0;

                if (interfaces != null) {
                    // At most ten interfaces are printed. The counter rises only after an
                    // interface's block completes, so interfaces that are down, loopback, or fail
                    // part-way do not use up the limit.
                    while (interfaces.hasMoreElements() && activeInterfaces < 10) { // 限制数量
                        NetworkInterface netInterface = interfaces.nextElement();
                        if (netInterface == null) continue;

                        if (netInterface.isUp() && !netInterface.isLoopback()) {
                            try {
                                sb.append("• 接口名称: ").append(netInterface.getDisplayName() != null ?
                                        netInterface.getDisplayName() : "未知").append("\n");

                                // 获取IP地址
                                Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
                                // Only the first address of each interface is shown, in
                                // enumeration order. On an interface that carries several
                                // addresses, for example IPv4 and IPv6, the rest are omitted.
                                if (addresses != null && addresses.hasMoreElements()) {
                                    InetAddress address = addresses.nextElement();
                                    if (address != null) {
                                        sb.append("• 接口地址: ").append(address.getHostAddress()).append("\n");
                                    } else {
                                        sb.append("• 接口地址: 未知\n");
                                    }
                                } else {
                                    sb.append("• 接口地址: 未知\n");
                                }

                                // MAC地址
                                try {
                                    byte[] mac = netInterface.getHardwareAddress();
                                    // formatMac handles the null that getHardwareAddress gives for
                                    // interfaces without a hardware address. The inner catch keeps
                                    // a failure here from dropping the MTU and flag lines that
                                    // follow.
                                    sb.append("• MAC地址: ").append(formatMac(mac)).append("\n");
                                } catch (Exception e) {
                                    sb.append("• MAC地址: 获取失败\n");
                                }

                                // 接口状态
                                sb.append("• MTU: ").append(netInterface.getMTU()).append("\n");
                                sb.append("• 是否回环: ").append(netInterface.isLoopback() ? "是" : "否").append("\n");
                                sb.append("• 是否点对点: ").append(netInterface.isPointToPoint() ? "是" : "否").append("\n");
                                sb.append("• 是否虚拟: ").append(netInterface.isVirtual() ? "是" : "否").append("\n");
                                sb.append("• 是否启用: ").append(netInterface.isUp() ? "是" : "否").append("\n");
                                sb.append("\n");

                                // 只统计成功输出的接口
                                activeInterfaces++;
                            } catch (Exception e) {
                                // A failure part-way through keeps the lines already written for
                                // that interface and does not count the interface toward the limit
                                // of ten.
                                sb.append("• 接口信息获取失败: ").append(e.getMessage()).append("\n");
                            }
                        }
                    }

                    // Zero means no interface finished its block, whether none were up or all of
                    // them failed.
                    if (activeInterfaces == 0) {
                        sb.append("• 未找到活动的网络接口\n");
                    }
                } else {
                    sb.append("• 无法获取网络接口列表\n");
                }
            } catch (SocketException e) {
                sb.append("• 获取网络接口信息失败: ").append(e.getMessage()).append("\n");
            } catch (Exception e) {
                sb.append("• 网络接口信息获取失败: ").append(e.getMessage()).append("\n");
            }

            // 5. DNS信息
            sb.append("\n5. DNS信息：\n");
            try {
                // 方法1：通过系统属性获取DNS
                boolean dnsFound = false;

                // Every line read from the command's output marks DNS as found and is copied
                // trimmed. If the output is empty, the flag stays false and the per-property
                // fallback below runs. A shell runs the pipe, in which getprop lists every property.
                Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "getprop | grep dns"});
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    dnsFound = true;
                    sb.append("• ").append(line.trim()).append("\n");
                }
                process.destroy();

                // 方法2：尝试通过其他系统属性获取
                if (!dnsFound) {
                    // The fallback reads only the first output line of each getprop call and skips
                    // blank or missing values. Any exception here is swallowed, leaving the flag
                    // as it was.
                    try {
                        process = Runtime.getRuntime().exec("getprop net.dns1");
                        reader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));
                        String dns1 = reader.readLine();
                        process.destroy();

                        if (dns1 != null && !dns1.trim().isEmpty()) {
                            sb.append("• DNS1: ").append(dns1.trim()).append("\n");
                            dnsFound = true;
                        }

                        process = Runtime.getRuntime().exec("getprop net.dns2");
                        reader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));
                        String dns2 = reader.readLine();
                        process.destroy();

                        if (dns2 != null && !dns2.trim().isEmpty()) {
                            sb.append("• DNS2: ").append(dns2.trim()).append("\n");
                            dnsFound = true;
                        }
                    } catch (Exception e) {
                        // 忽略异常
                    }
                }

                // The flag is still false only when neither the first command nor either property
                // produced usable text.
                if (!dnsFound) {
                    sb.append("• DNS配置: 无法获取\n");
                }
            } catch (IOException e) {
                sb.append("• 获取DNS信息失败: ").append(e.getMessage()).append("\n");
            } catch (Exception e) {
                sb.append("• DNS信息获取失败: ").append(e.getMessage()).append("\n");
            }

            // 6. 路由信息
            sb.append("\n6. 路由信息：\n");
            try {
                // Lines from the route command are taken in output order; blank lines are skipped
                // and do not count.
                Process process = Runtime.getRuntime().exec("ip route");
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line;
                int count = 0;
                // The count test comes after readLine in the condition, so once five routes are
                // shown one more line is read and dropped. For example, with seven routes the loop
                // appends routes 1 to 5, reads route 6 and stops.
                while ((line = reader.readLine()) != null && count < 5) { // 限制显示数量
                    if (line.trim().length() > 0) {
                        sb.append("• ").append(line.trim()).append("\n");
                        count++;
                    }
                }
                process.destroy();

                // Zero covers both an empty command output and output made only of blank lines.
                if (count == 0) {
                    sb.append("• 路由表: 无数据\n");
                }
            } catch (IOException e) {
                sb.append("• 获取路由信息失败: ").append(e.getMessage()).append("\n");
            } catch (Exception e) {
                sb.append("• 路由信息获取失败: ").append(e.getMessage()).append("\n");
            }

        } catch (Exception e) {
            // Reached only by exceptions the section handlers let through. The message is appended
            // to the partial report and logged under TAG, and the method still returns what was
            // built.
            sb.append("\n错误: 网络信息获取过程中发生异常: ").append(e.getMessage()).append("\n");
            Log.e(TAG, "网络信息获取失败", e);
        }

        return sb.toString();
    }

    /**
     * 获取网络类型名称
     */
    public static String networkTypeName(int type) {
        // Maps TelephonyManager network type constants to short names. Anything not listed,
        // including the unknown-type constant, returns 未知.
        switch(type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO rev. A";
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO rev. B";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "iDEN";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD-SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR: return "5G";
            default:
                return "未知";
        }
    }

    /**
     * 获取WiFi标准名称（Android 11+）
     */
    public static String wifiStandardName(int standard) {
        // Only four codes are named. Any other value returns 未知 with the code appended, so for
        // example 7 yields "未知 (标准代码: 7)" and the raw value is kept.
        switch (standard) {
            case ScanResult.WIFI_STANDARD_11N: return "802.11n";
            case ScanResult.WIFI_STANDARD_11AC: return "802.11ac";
            case ScanResult.WIFI_STANDARD_11AX: return "802.11ax (WiFi 6)";
            case ScanResult.WIFI_STANDARD_LEGACY: return "Legacy (802.11a/b/g)";
            default: return "未知 (标准代码: " + standard + ")";
        }
    }

    /**
     * 格式化IPv4地址
     */
    public static String formatIpv4(int ip) {
        return String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));
    }

    /**
     * 格式化MAC地址
     */
    public static String formatMac(byte[] mac) {
        // null returns 未知, while an empty array returns an empty string. Each byte prints as two
        // uppercase hex digits, with colons between bytes and none after the last. Formatter
        // prints a negative byte as its unsigned value, so (byte)0xAB prints AB, and {0x02, 0x00,
        // (byte)0xAB} gives "02:00:AB".
        if (mac == null) return "未知";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
        }
        return sb.toString();
    }
}
