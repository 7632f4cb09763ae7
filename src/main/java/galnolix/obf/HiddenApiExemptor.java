/*
 * Requests an exemption from hidden API restrictions for the prefix L, which every class
 * descriptor starts with, and picks the mechanism by SDK level. Above 29, or on a 29 preview, it
 * uses the HiddenApiBypass library. On 28, a released 29 or a 27 preview, it calls VMRuntime
 * through reflection. On a released 27 and below 27 it does nothing.
 */
package galnolix.obf;

import android.os.Build;

import java.lang.reflect.Method;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

public abstract class HiddenApiExemptor {
    public static void exempt() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt > Build.VERSION_CODES.Q) {
            HiddenApiBypass.setHiddenApiExemptions("L");
        } else if (sdkInt >= Build.VERSION_CODES.O_MR1) {
            int previewSdkInt = 0;
            // PREVIEW_SDK_INT is read only on 27 and 29. If the read fails, the value stays 0 and
            // the build is treated as a release.
            if (sdkInt != Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    previewSdkInt = Build.VERSION.PREVIEW_SDK_INT;
                } catch (Throwable ignore) {

                }
            }
            if (sdkInt == Build.VERSION_CODES.Q && previewSdkInt > 0) {
                HiddenApiBypass.setHiddenApiExemptions("L");
            } else if (sdkInt != Build.VERSION_CODES.O_MR1 || previewSdkInt > 0) {
                // 通过反射调用 VMRuntime.setHiddenApiExemptions
                try {
                    // forName and getDeclaredMethod are themselves fetched and invoked
                    // reflectively, so the VMRuntime lookups are made through Class rather than
                    // directly from this class.
                    Method forName = Class.class.getDeclaredMethod("forName", String.class);
                    Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
                    Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
                    Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", new Class[0]);
                    Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});
                    Object vmRuntime = getRuntime.invoke(null);
                    // The String array is wrapped as the single element of an Object array so that
                    // invoke passes it as one argument.
                    setHiddenApiExemptions.invoke(vmRuntime, new Object[]{new String[]{"L"}});
                } catch (Throwable throwable) {
                    // Failures are only printed, so exempt does not throw from this branch.
                    throwable.printStackTrace();
                }
            }
        }
    }
}
