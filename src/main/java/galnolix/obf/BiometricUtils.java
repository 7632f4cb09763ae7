/*
 * Answers yes/no questions about biometric and lock-screen capability, each method logging its
 * outcome under the BiometricUtils tag. Each asks a different system service through the given
 * Context and returns false when the API level is too low or, for the fingerprint and keyguard
 * checks, when the service is absent. Nothing is stored between calls, so the checks can be called
 * in any order and combined by the caller.
 */
package galnolix.obf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

public abstract class BiometricUtils {

    public static boolean hasBiometricHardware(Context context) {
        // Below API 29 the result is false without querying any service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 获取 BiometricManager 对象
            BiometricManager biometricManager = (BiometricManager) context.getSystemService(Context.BIOMETRIC_SERVICE);
            // The no-argument canAuthenticate reports whether authentication can succeed now, so
            // the answer depends on enrollment as well as hardware.
            int canAuthenticate = biometricManager.canAuthenticate();
            switch (canAuthenticate) {
                // Only success returns true; a device with a sensor but nothing enrolled takes the
                // NONE_ENROLLED case and returns false.
                case BiometricManager.BIOMETRIC_SUCCESS:
                    Log.i("BiometricUtils", "BIOMETRIC_SUCCESS 设备支持生物识别认证");
                    return true;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    Log.e("BiometricUtils", "BIOMETRIC_ERROR_HW_UNAVAILABLE 生物识别硬件不可用");
                    return false;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    Log.w("BiometricUtils", "BIOMETRIC_ERROR_NONE_ENROLLED 没有已注册的生物识别数据");
                    return false;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    Log.e("BiometricUtils", "BIOMETRIC_ERROR_NO_HARDWARE 设备不支持生物识别硬件");
                    return false;
                // Any other code logs its number and returns false.
                default:
                    Log.e("BiometricUtils", "无法进行生物识别认证，错误代码: " + canAuthenticate);
                    return false;
            }

        } else {
            // Android 10 以下，返回 false
            return false;
        }
    }


    /**
     * 检查设备是否支持指纹识别
     *
     * @param context 上下文对象
     * @return {@code true}: 设备支持指纹识别，{@code false}: 否则
     */
    public static boolean hasFingerprintHardware(Context context) {


        // FingerprintManager exists from API 23 on; older devices log a warning and get false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Build.VERSION_CODES.M == 23
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // A null service is treated as no hardware and returns false instead of throwing.
            if (fingerprintManager != null) {
                // 使用 FingerprintManager#isHardwareDetected() 来检查硬件支持
                if (fingerprintManager.isHardwareDetected()) {
                    // 设备支持指纹识别硬件
                    Log.i("BiometricUtils", "FingerprintManager#isFingerprintAvailable: 设备支持指纹硬件");
                    // Hardware presence alone is enough here; enrollment is checked separately by
                    // hasEnrolledFingerprints.
                    return true;
                } else {
                    // 设备不支持指纹硬件
                    Log.e("BiometricUtils", "FingerprintManager#isFingerprintAvailable: 设备不支持指纹硬件");
                    return false;
                }
            } else {
                // 无法获取 FingerprintManager 实例
                Log.e("BiometricUtils", "无法获取 FingerprintManager 实例");
                return false;
            }
        } else {
            // 低版本 Android 设备不支持指纹硬件
            Log.w("BiometricUtils", "设备不支持指纹识别（需要Android 6.0及以上）");
            return false;
        }
    }

    /**
     * 检查设备是否已注册指纹
     *
     * @param context 上下文对象
     * @return {@code true}: 设备已注册指纹，{@code false}: 否则
     */
    public static boolean hasEnrolledFingerprints(Context context) {
        // Below API 23 control falls to the final return false without logging, unlike
        // hasFingerprintHardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Build.VERSION_CODES.M == 23
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

            // A null service returns false after logging an error.
            if (fingerprintManager != null) {
                // 使用 FingerprintManager#hasEnrolledFingerprints() 检查是否已注册指纹
                if (fingerprintManager.hasEnrolledFingerprints()) {
                    // 设备已注册指纹
                    Log.i("BiometricUtils", "FingerprintManager#hasEnrolledFingerprints: 设备已注册指纹");
                    return true;
                } else {
                    // 设备未注册指纹
                    Log.w("BiometricUtils", "FingerprintManager#hasEnrolledFingerprints: 设备未注册指纹");
                    return false;
                }
            } else {
                // 无法获取 FingerprintManager 实例
                Log.e("BiometricUtils", "FingerprintManager 服务未实现");
                return false;
            }
        }

        // 低于 Android 6.0 的版本返回 false
        return false;
    }

    /**
     * 检查设备是否启用了屏幕锁定（如PIN、密码、图案锁定、指纹等）
     *
     * @param context 上下文对象
     * @return {@code true}: 设备启用了屏幕锁定，{@code false}: 否则
     */
    public static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A null KeyguardManager counts as not secure; the && keeps isDeviceSecure from being
        // called on null.
        boolean isSecure = keyguardManager != null && keyguardManager.isDeviceSecure();

        if (isSecure) {
            // 设备启用了屏幕锁定
            Log.i("BiometricUtils", "KeyguardManager#isDeviceSecure: 设备启用了安全锁定（如屏幕锁、密码、PIN 或指纹）");
        } else {
            // 设备未启用屏幕锁定
            Log.w("BiometricUtils", "KeyguardManager#isDeviceSecure: 设备未启用安全锁定");
        }

        // Logging never changes the value; it is returned as computed.
        return isSecure;
    }

}
