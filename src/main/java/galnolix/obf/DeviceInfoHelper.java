/*
 * Builds one JSON snapshot of the device in collectDeviceInfo, which calls the other static
 * helpers in a fixed order and nests each result under its own key. The helpers read platform
 * state through system services, hidden platform classes reached by reflection, EGL and GLES,
 * MediaDrm, the Android keystore, /proc files and native calls on Native and NativeInfo. Most
 * helpers catch their own failures and return a default such as 0, "", "0", an empty JSON
 * container or null, so a missing source usually leaves a gap instead of aborting.
 * collectDeviceInfo itself returns null when anything escapes a helper. generateAttestationCerts
 * and getCertificateChain share the keystore alias "AT_SB": the first creates a key under it and
 * the second reads that key's chain back.
 */
package galnolix.obf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.galnolix.reportinfo.jni.Native;
import com.galnolix.reportinfo.jni.NativeInfo;
import com.blankj.utilcode.util.SizeUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares only static methods and no fields, so callers use it without an instance and the only
 * lasting side effect is the keystore entry written by generateAttestationCerts.
 */
public abstract class DeviceInfoHelper {
    /**
     * Creates the hidden PowerProfile class by reflection with the Context, then invokes its
     * no-argument getBatteryCapacity. Any failure, such as a missing class, a hidden method or a
     * non-Double return, is printed and the method returns 0, so 0 means "unknown" as well as a
     * real zero.
     */
    public static double getBatteryCapacity(Context context) {
        double batteryCapacity = 0;
        Object powerProfile;
        try {
            powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class)
                    .newInstance(context);

            // The Object from invoke is cast to Double and unboxed; a different return type raises
            // ClassCastException, which the catch below absorbs, leaving the default 0.
            batteryCapacity = (double) Class
                    .forName("com.android.internal.os.PowerProfile")
                    .getMethod("getBatteryCapacity")
                    .invoke(powerProfile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return batteryCapacity;

    }

    
    /**
     * Uses the property name itself as the JSON key, so "ro.build.id" becomes a key of the target
     * object; a JSONException is only printed and the key is then absent.
     */
    public static void putSystemProperty(String key, JSONObject jsonObject) {
        try {
            jsonObject.put(key, getSystemProperty(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Produces one JSON object per sensor from getSensorList(TYPE_ALL), in the order the
     * SensorManager returns them. A failure on one sensor drops only that entry, while a null
     * SensorManager throws to the caller.
     */
    public static JSONArray collectSensors(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        JSONArray sensorArray = new JSONArray();

        for (Sensor sensor : deviceSensors) {
            try {
                JSONObject sensorInfo = new JSONObject();
                sensorInfo.put("name", sensor.getName());
                sensorInfo.put("type", sensor.getType());
                sensorInfo.put("typeString", sensor.getStringType());
                sensorInfo.put("vendor", sensor.getVendor());
                sensorInfo.put("version", sensor.getVersion());
                sensorInfo.put("power", sensor.getPower());
                sensorInfo.put("resolution", sensor.getResolution());
                sensorInfo.put("maxRange", sensor.getMaximumRange());
                sensorInfo.put("maxDelay", sensor.getMaxDelay());
                sensorInfo.put("minDelay", sensor.getMinDelay());
                sensorInfo.put("fifoMaxEventCount", sensor.getFifoMaxEventCount());
                sensorInfo.put("fifoReservedEventCount", sensor.getFifoReservedEventCount());
                sensorArray.put(sensorInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sensorArray;
    }

    /**
     * Builds a throwaway GLES 2 context so that GLES20.glGetString has a current context to answer
     * from, then reads GL and EGL strings. The steps are: default display, initialise, choose one
     * ES2-capable config, create a window surface on a SurfaceTexture, create a context, make it
     * current. Each failure is only logged and the method carries on, so the GL strings can come
     * back null when no context became current; the EGL strings need only an initialised display.
     */
    public static JSONObject getGpuInfo() {
        JSONObject gpuInfo = new JSONObject();
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY) {
            Log.e("NewDeviceInfoHelper", "eglGetDisplay failed");
        }

        int[] version = new int[2];
        if (!egl.eglInitialize(display, version)) {
            Log.e("NewDeviceInfoHelper", "eglInitialize failed");
        }
        // The EGL_NONE-terminated attribute list asks for any config that can render with OpenGL
        // ES 2.
        int[] configAttribs = {
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGLSurface surface = null;
        EGLContext context = null;
        SurfaceTexture surfaceTexture = null;
        // Only one config slot is requested; a successful call with numConfigs[0] <= 0 still means
        // no match, so both cases are treated as failure.
        if (!egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs)
                || numConfigs[0] <= 0) {
            Log.e("NewDeviceInfoHelper", "eglChooseConfig failed");
        } else {
            // The SurfaceTexture, created with texture name 0, serves only as the native window
            // handed to eglCreateWindowSurface.
            surfaceTexture = new SurfaceTexture(0);
            surface = egl.eglCreateWindowSurface(display, configs[0], surfaceTexture, null);
            if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
                Log.e("NewDeviceInfoHelper", "eglCreateWindowSurface failed");
            } else {
                // EGL_CONTEXT_CLIENT_VERSION 2 requests an ES 2 context, matching the ES2 bit
                // required of the config above.
                int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
                        contextAttribs);
                if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                    Log.e("NewDeviceInfoHelper", "eglCreateContext failed");
                }
                if (!egl.eglMakeCurrent(display, surface, surface, context)) {
                    Log.e("NewDeviceInfoHelper", "eglMakeCurrent failed");
                }
                // Now we can get GL strings
            }
        }
        // All puts share one try, so if one throws, every later key is missing; Throwable is
        // caught so that errors from the GL bindings are covered too.
        try {
            gpuInfo.put("gles20.vendor", GLES20.glGetString(GLES20.GL_VENDOR));
            gpuInfo.put("gles20.renderer", GLES20.glGetString(GLES20.GL_RENDERER));
            gpuInfo.put("gles20.version", GLES20.glGetString(GLES20.GL_VERSION));
            gpuInfo.put("gles20.extensions", GLES20.glGetString(GLES20.GL_EXTENSIONS));
            gpuInfo.put("egl.vendor", egl.eglQueryString(display, EGL10.EGL_VENDOR));
            gpuInfo.put("egl.version", egl.eglQueryString(display, EGL10.EGL_VERSION));
            gpuInfo.put("egl.extensions", egl.eglQueryString(display, EGL10.EGL_EXTENSIONS));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Cleanup runs only when a context was created. Unbinding first means the destroy calls
        // can free the context and surface at once, because EGL defers destroying a context or
        // surface while it is still current.
        if (context != null) {
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(display, context);
            egl.eglDestroySurface(display, surface);
        }
        // The SurfaceTexture and the display are released on every path; Android counts a
        // display's initialisations, so terminating it leaves other users of EGL working.
        if (surfaceTexture != null) surfaceTexture.release();
        egl.eglTerminate(display);
        return gpuInfo;
    }

    // 设备指纹信息收集方法
    public static JSONObject collectDeviceInfo(Context context) {
        // Each section is built inside its own block, so local names such as statFs and screen can
        // repeat between sections. The order matters only for what is already in deviceInfo when
        // something throws: any exception not caught inside a helper ends the whole build and the
        // method returns null, so callers must handle null.
        try {
            JSONObject deviceInfo = new JSONObject();
            {
                // Flat map of system properties keyed by property name; when reflection fails,
                // getSystemProperty yields "", so such a key is present with an empty value.
                JSONObject props = new JSONObject();
                putSystemProperty("ro.product.brand", props);
                putSystemProperty("ro.product.model", props);
                putSystemProperty("ro.product.manufacturer", props);
                putSystemProperty("ro.product.device", props);
                putSystemProperty("ro.product.name", props);

                // 构建和固件信息
                putSystemProperty("ro.build.version.incremental", props);
                putSystemProperty("ro.build.id", props);
                putSystemProperty("ro.build.fingerprint", props);
                putSystemProperty("ro.build.description", props);
                putSystemProperty("ro.build.type", props); // user, userdebug, eng
                putSystemProperty("ro.build.tags", props); // release-keys, test-keys
                putSystemProperty("ro.build.platform", props);
                putSystemProperty("ro.build.flavor", props);
                putSystemProperty("ro.product.board", props);
                putSystemProperty("ro.build.product", props);
                putSystemProperty("ro.hardware", props);
                putSystemProperty("ro.bootloader", props);

                // The boot-verification properties go into the same flat "props" map as the build
                // properties.
                putSystemProperty("ro.boot.vbmeta.digest", props); // vbmeta摘要
                putSystemProperty("ro.boot.vbmeta.device_state", props); // 启动设备状态
                putSystemProperty("ro.boot.verifiedbootstate", props); // 验证启动状态

                deviceInfo.put("props", props);
            }

            // 硬件信息
            deviceInfo.put("display", getDisplayInfo(context));
            deviceInfo.put("input", getInputDevices(context));
            deviceInfo.put("codec", getCodecInfo());
            {
                JSONObject battery = new JSONObject();
                // Stays 0 whenever PowerProfile cannot be read, so "cap" is always present.
                double cap = getBatteryCapacity(context);
                battery.put("cap", cap);
                deviceInfo.put("battery", battery);
            }

            {
                JSONObject screen = new JSONObject();
                // Width, height, dpi and density all come from the single getRealMetrics call,
                // which reports the full display size without subtracting system decorations.
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(realDisplayMetrics);
                screen.put("widthPixels", realDisplayMetrics.widthPixels);
                screen.put("heightPixels", realDisplayMetrics.heightPixels);
                screen.put("xdpi", realDisplayMetrics.xdpi);
                screen.put("ydpi", realDisplayMetrics.ydpi);

                screen.put("density", realDisplayMetrics.density);
                screen.put("densityDpi", realDisplayMetrics.densityDpi);
                screen.put("scaledDensity", realDisplayMetrics.scaledDensity);
                int statusBarHeight = 0;//状态栏高度
                // getIdentifier returns 0 when the dimen is absent, which leaves the height at 0.
                // Otherwise the pixel size is converted to dp by SizeUtils.px2dp: a 72 px bar at
                // density 3.0 is reported as 24.
                int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = SizeUtils.px2dp(context.getResources().getDimensionPixelSize(resourceId));
                    Log.e("am", "statusBarHeight ===> " + statusBarHeight);
                }
                screen.put("statusBarHeight", statusBarHeight);
                //获取NavigationBar（底部虚拟按键栏）高度
                int navigationBarHeight = 0;
                int resourceId2 = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId2 > 0) {
                    navigationBarHeight = SizeUtils.px2dp(context.getResources().getDimensionPixelSize(resourceId2));
                    Log.e("am", "navigationBarHeight ===> " + navigationBarHeight);
                }
                // The same navigation-bar value is written under both a camelCase and a snake_case
                // key, so readers of either name get it.
                screen.put("navigationBarHeight", navigationBarHeight);
                screen.put("navigationbar_height", navigationBarHeight);

                deviceInfo.put("screen", screen);
            }

            // app 信息
            {
                JSONObject app = new JSONObject();
                // These come from the app's resource metrics rather than getRealMetrics, so they
                // can be smaller than the screen values above.
                int appWidth = context.getResources().getDisplayMetrics().widthPixels;
                int appHeight = context.getResources().getDisplayMetrics().heightPixels;
                app.put("appWidth", appWidth);
                app.put("appHeight", appHeight);
                deviceInfo.put("app", app);
            }

            // 内存信息
            {
                JSONObject mem = new JSONObject();
                // Memory total comes straight from the native call, in whatever unit that call
                // returns.
                mem.put("totalSize", Native.getMemTotalSize());
                deviceInfo.put("mem", mem);
            }

            // 磁盘信息
            {
                JSONObject disk = new JSONObject();
                {
                    // Total bytes are block size times block count, for example 4096-byte blocks
                    // times 1,000,000 blocks gives 4,096,000,000. StatFs throws
                    // IllegalArgumentException for a path it cannot stat, which ends the whole
                    // build with null.
                    StatFs statFs = new StatFs("/data");
                    long blockSize = statFs.getBlockSizeLong();
                    long blockCount = statFs.getBlockCountLong();
                    disk.put("data.totalSize", blockSize * blockCount);
                }
                {
                    StatFs statFs = new StatFs("/sdcard");
                    long blockSize = statFs.getBlockSizeLong();
                    long blockCount = statFs.getBlockCountLong();
                    disk.put("sdcard.totalSize", blockSize * blockCount);
                }
                {
                    StatFs statFs = new StatFs("/system");
                    long blockSize = statFs.getBlockSizeLong();
                    long blockCount = statFs.getBlockCountLong();
                    disk.put("system.totalSize", blockSize * blockCount);
                }

                // Filesystem type strings for /data and for the root mount come from native code.
                disk.put("data.fstype", Native.getFsType("/data"));
                disk.put("root.fstype", Native.getFsType("/"));
                deviceInfo.put("disk", disk);
            }

            {
                JSONObject uname = new JSONObject();
                // Expects at least five entries in uname order (sysname, nodename, release,
                // version, machine); a shorter array throws ArrayIndexOutOfBoundsException, which
                // is caught by the outer handler and turns the result into null.
                String[] data = Native.uname();
                uname.put("sysname", data[0]);
                uname.put("nodename", data[1]);
                uname.put("release", data[2]);
                uname.put("version", data[3]);
                uname.put("machine", data[4]);

                deviceInfo.put("uname", uname);
            }

            // 安全信息
            {
                JSONObject keystore = new JSONObject();
                // Each flag reports whether PackageManager lists the named keystore feature; all
                // four are written on every API level.
                keystore.put("support_strongbox", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE));
                keystore.put("support_app_attest_key", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_KEYSTORE_APP_ATTEST_KEY));
                keystore.put("support_hardware_keystore", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE));
                keystore.put("support_device_id_attestation", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ID_ATTESTATION));
                // Certificates are generated only on API 31 (S) or newer, where
                // KeyGenParameterSpec.Builder has setDevicePropertiesAttestationIncluded, which
                // generateAttestationCerts calls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Generating the certificates creates or replaces a key under the alias
                    // "AT_SB" in the Android keystore as a side effect of collecting.
                    keystore.put("certs", generateAttestationCerts());
                }
                deviceInfo.put("keystore", keystore);
            }
            {
                JSONObject sensor = new JSONObject();
                JSONArray sensorArray = collectSensors(context);
                sensor.put("allSensor", sensorArray);
                // The count equals the array length, so it covers only the sensors that serialised
                // without error, not every sensor the manager listed.
                sensor.put("count", sensorArray.length());
                deviceInfo.put("sensor", sensor);
            }

            // getGpuInfo creates and tears down its own EGL context on each call.
            deviceInfo.put("gpu", getGpuInfo());

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            deviceInfo.put("certificate_chain", getCertificateChain(ks));

            // An empty string here means the DRM scheme was unsupported; other MediaDrm failures
            // propagate and make the whole result null.
            deviceInfo.put("mediaUniqueId", getMediaUniqueId());

            // 区域设置信息
            {
                // getRawOffset ignores daylight saving, and integer division truncates toward
                // zero: an offset of +5:30 (19,800,000 ms) gives 5 and -3:30 gives -3, so the
                // stored value looks like "<zone id>,5".
                TimeZone timeZone = TimeZone.getDefault();
                String timeZoneId = timeZone.getID();
                int timeZoneOffsetHours = timeZone.getRawOffset() / 60 / 60 / 1000;
                deviceInfo.put("regional_time_zone", timeZoneId+","+timeZoneOffsetHours);

                // 语言和国家 (language_countries)
                Locale currentLocale = context.getResources().getConfiguration().locale;
                String language = currentLocale.getLanguage();
                String country = currentLocale.getCountry();
                String languageCountries = language + "_" + country;
                deviceInfo.put("language_countries", languageCountries);
            }

            // getCpuArchType throws IOException on an unreadable or non-ELF executable, which the
            // outer catch turns into a null result for the whole build.
            deviceInfo.put("cpu_arch_type", getCpuArchType());

            deviceInfo.put("binderVersion", NativeInfo.INSTANCE.getBinderVersion());

            deviceInfo.put("dataUserAccessTime", Native.getDataUserAccessTime());

            deviceInfo.put("vpnUsage", Native.checkVpnUsage());

            deviceInfo.put("accessibilityEnabled", getAccessibilityEnabled(context));


            // A null array from native code becomes an empty JSON array, so the key is always
            // present.
            String[] environmentVariables = Native.getEnvironmentVariables();
            JSONArray environmentVariablesArray = new JSONArray();
            if (environmentVariables != null) {
                for (String variable : environmentVariables) {
                    environmentVariablesArray.put(variable);
                }
            }
            deviceInfo.put("environmentVariables", environmentVariablesArray);


            deviceInfo.put("automationSoftware", checkAutomationSoftware(context));



            // The native values are stored unchanged under short keys.
            deviceInfo.put("atify", Native.getRtldDbDlactivityAddress());
            deviceInfo.put("notify", Native.getRtldDbDlactivityValue());
            deviceInfo.put("cba", Native.getDlStartAddress());

            // "dp" packs the ApplicationInfo flags, the native dumpable status and a literal 0
            // into one comma-separated string; flags 2 with status 1 gives "2,1,0".
            int appFlags = context.getApplicationInfo().flags;
            int dumpableStatus = Native.getDumpableStatus();
            deviceInfo.put("dp", appFlags+","+dumpableStatus+","+0);

            // The dumpable status is read again here as its own value, next to a separate
            // debug-status call.
            deviceInfo.put("dump", Native.getDumpableStatus());
            deviceInfo.put("dump2", Native.getDumpableDebugStatus());

            deviceInfo.put("ntn", Native.checkVpnByIoctl());

            return deviceInfo;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Opens MediaDrm for the scheme identified by the UUID, reads the byte-array property
     * "deviceUniqueId" and returns it as Base64 without line breaks. Only
     * UnsupportedSchemeException is caught, and it yields ""; any other failure propagates to the
     * caller.
     */
    public static String getMediaUniqueId() {
        UUID widevineUuid = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
        try {
            MediaDrm drm = new MediaDrm(widevineUuid);
            byte[] widevineIdByteArray = drm.getPropertyByteArray("deviceUniqueId");
            drm.release();
            return Base64.encodeToString(widevineIdByteArray, Base64.NO_WRAP);
        } catch (UnsupportedSchemeException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the ELF header of /proc/self/exe, the running process's executable, and maps its
     * e_machine field to a small code: 0x28 gives 1, 0xB7 gives 2 and any other value gives 0. It
     * throws IOException when the header is short or the magic bytes do not match.
     */
    public static int getCpuArchType() throws IOException {
        try (FileInputStream is = new FileInputStream("/proc/self/exe")) {
            // Twenty bytes span the 16-byte e_ident block plus e_type and e_machine, two bytes
            // each.
            byte[] elfHeader = new byte[20]; // Only the first 20 bytes of the ELF header are needed
            // A single read that returns fewer than 20 bytes is treated as failure rather than
            // retried.
            int bytesRead = is.read(elfHeader);
            if (bytesRead != elfHeader.length) {
                throw new IOException("Unable to read ELF header.");
            }

            // Check ELF magic number: 0x7F 'E' 'L' 'F'
            if (elfHeader[0] != 0x7F || elfHeader[1] != 'E' || elfHeader[2] != 'L' || elfHeader[3] != 'F') {
                throw new IOException("Not an ELF file");
            }

            // Set ByteOrder: 1 for little endian, 2 for big endian
            ByteOrder byteOrder = elfHeader[5] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;

            // Architecture (e_machine) is at bytes 18-19
            is.getChannel().position(18);
            byte[] eMachine = new byte[2];
            is.read(eMachine);
            // Decodes with the header's own byte order: bytes B7 00 read little-endian give
            // 0x00B7, which maps to 2.
            short architecture = ByteBuffer.wrap(eMachine).order(byteOrder).getShort();

            // Masking with 0xFFFF turns the signed short into its unsigned value, so e_machine
            // values of 0x8000 and above do not compare as negative.
            switch (architecture & 0xFFFF) {
                case 0x28:
                    return 1;
                case 0xB7:
                    return 2;
            }
            return 0;
        }
    }

    // 辅助方法：获取 Display 相关信息
    public static JSONObject getDisplayInfo(Context context) {
        // For every display, stores its name plus every non-static primitive, String or boxed
        // field declared on its runtime class, read by name through ReflectHelper.getFieldValue.
        // The key set therefore depends on the platform's Display implementation, and inherited
        // fields are not included. A field that cannot be read is skipped alone, while a failure
        // outside that loop leaves "displays" unset and returns an empty object.
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        JSONObject displayInfo = new JSONObject();
        try {
            JSONArray display = new JSONArray();
            for (Display d : displayManager.getDisplays()) {
                JSONObject obj = new JSONObject();
                // putOpt skips null names and values, so a display with no name simply has no
                // "name" key.
                obj.putOpt("name", d.getName());
                for (Field field : d.getClass().getDeclaredFields()) {
                    // Skip static fields
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    Class<?> type = field.getType();
                    // Only handle primitive, String, and their wrappers
                    if (!(type.isPrimitive()
                            || type == String.class
                            || type == Boolean.class
                            || type == Byte.class
                            || type == Character.class
                            || type == Short.class
                            || type == Integer.class
                            || type == Long.class
                            || type == Float.class
                            || type == Double.class)) continue;
                    String name = field.getName();
                    try {
                        obj.putOpt(name, ReflectHelper.getFieldValue(d, name));
                    } catch (Throwable e) {
                        // Ignore and continue
                    }
                }
                display.put(obj);
            }
            displayInfo.put("displays", display);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return displayInfo;
    }

    // 辅助方法：获取 MediaCodec 信息
    public static JSONObject getCodecInfo() {
        // Lists every codec from MediaCodecList.ALL_CODECS with its name and supported MIME types.
        // Any failure leaves "codecs" unset and returns an empty object.
        JSONObject json = new JSONObject();
        try {
            JSONArray codecs = new JSONArray();
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                JSONObject codecInfo = new JSONObject();
                codecInfo.put("getName", info.getName());
                // getCanonicalName exists only from API 29, so older devices get just getName.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    codecInfo.put("getCanonicalName", info.getCanonicalName());
                }

                JSONArray types = new JSONArray();
                for (String type : info.getSupportedTypes()) {
                    types.put(type);
                }
                codecInfo.put("getSupportedTypes", types);
                codecs.put(codecInfo);
            }
            json.put("codecs", codecs);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json;
    }

    // 辅助方法：获取输入设备信息
    public static JSONArray getInputDevices(Context context) {
        // Uses two sources: InputManager first, and only when that yields no devices at all, a
        // parse of /proc/bus/input/devices. The result is an array, empty when both sources fail.
        JSONArray inputDevices = new JSONArray();

        try {
            InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);

            if (inputManager != null) {
                int[] deviceIds = inputManager.getInputDeviceIds();
                // "id" is a 1-based counter of devices actually added, not the platform device id,
                // and "controllerNumber" is always written as 0.
                int controllerNumber = 1;

                for (int deviceId : deviceIds) {
                    InputDevice device = inputManager.getInputDevice(deviceId);
                    if (device != null) {
                        JSONObject deviceObj = new JSONObject();

                        String deviceName = device.getName();
                        deviceObj.put("name", deviceName);
                        deviceObj.put("vendorId", device.getVendorId());
                        deviceObj.put("productId", device.getProductId());
                        deviceObj.put("id", controllerNumber++);
                        deviceObj.put("controllerNumber", 0);

                        String descriptor = device.getDescriptor();
                        // A missing descriptor is replaced by the MD5 of name and id, for example
                        // the MD5 of "gpio-keys_3".
                        if (descriptor == null || descriptor.isEmpty()) {
                            descriptor = Md5Util.INSTANCE.md5String(deviceName + "_" + deviceId);
                        }
                        deviceObj.put("descriptor", descriptor);

                        inputDevices.put(deviceObj);
                    }
                }
            }

            if (inputDevices.length() == 0) {
                try {
                    // Reads the command's whole stdout before waitFor; stderr is not read.
                    Process process = Runtime.getRuntime().exec("cat /proc/bus/input/devices");
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream())
                    );

                    StringBuilder output = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }

                    reader.close();
                    process.waitFor();

                    String deviceInfo = output.toString();
                    // Output containing "Permission denied" anywhere is treated as unreadable, and
                    // nothing from it is parsed.
                    if (!deviceInfo.isEmpty() && !deviceInfo.contains("Permission denied")) {

                        String[] lines = deviceInfo.split("\n");
                        JSONObject currentDevice = null;

                        // Records are separated by blank lines. An "I:" line starts a new device,
                        // "N:" gives its name and "U:" its unique id. A device is added only if it
                        // has a name when its block ends, and a descriptor is filled from the
                        // name's MD5 when there is no Uniq value.
                        for (String inputLine : lines) {
                            if (inputLine.trim().isEmpty()) {
                                if (currentDevice != null && currentDevice.has("name")) {
                                    if (!currentDevice.has("descriptor") && currentDevice.has("name")) {
                                        currentDevice.put("descriptor", Md5Util.INSTANCE.md5String(currentDevice.getString("name")));
                                    }
                                    inputDevices.put(currentDevice);
                                }
                                currentDevice = null;
                                continue;
                            }

                            if (inputLine.startsWith("I:")) {
                                currentDevice = new JSONObject();

                                // For "I: Bus=0019 Vendor=0001 Product=0002 Version=0100", the
                                // tokens are parsed as hex, giving vendorId 1 and productId 2; a
                                // malformed token keeps the default 0.
                                String ids = inputLine.substring(2).trim();
                                String[] parts = ids.split("\\s+");

                                currentDevice.put("vendorId", 0);
                                currentDevice.put("productId", 0);

                                // The id is the number of devices already added plus one, so ids
                                // are 1-based positions among kept devices.
                                currentDevice.put("id", inputDevices.length() + 1);
                                currentDevice.put("controllerNumber", 0);

                                for (String part : parts) {
                                    if (part.startsWith("Vendor=")) {
                                        try {
                                            String vendorStr = part.substring(7);
                                            int vendorId = Integer.parseInt(vendorStr, 16);
                                            currentDevice.put("vendorId", vendorId);
                                        } catch (NumberFormatException e) {
                                            // Ignore parse error
                                        }
                                    } else if (part.startsWith("Product=")) {
                                        try {
                                            String productStr = part.substring(8);
                                            int productId = Integer.parseInt(productStr, 16);
                                            currentDevice.put("productId", productId);
                                        } catch (NumberFormatException e) {
                                            // Ignore parse error
                                        }
                                    }
                                }
                            }
                            else if (currentDevice != null) {
                                if (inputLine.startsWith("N:")) {
                                    String name = inputLine.substring(2).trim();
                                    if (name.startsWith("Name=")) {
                                        name = name.substring(5);
                                        // Surrounding quotes are removed, so Name="gpio-keys"
                                        // becomes gpio-keys.
                                        if (name.startsWith("\"") && name.endsWith("\"")) {
                                            name = name.substring(1, name.length() - 1);
                                        }
                                        currentDevice.put("name", name);
                                    }
                                }
                                else if (inputLine.startsWith("U:")) {
                                    String unique = inputLine.substring(2).trim();
                                    if (unique.startsWith("Uniq=")) {
                                        String descriptor = unique.substring(5);
                                        // An empty Uniq= value is ignored, so the MD5-of-name
                                        // fallback applies later.
                                        if (!descriptor.isEmpty()) {
                                            currentDevice.put("descriptor", descriptor);
                                        }
                                    }
                                }
                            }
                        }
                        // Flushes the last block when the output does not end with a blank line.
                        if (currentDevice != null && currentDevice.has("name")) {
                            if (!currentDevice.has("descriptor") && currentDevice.has("name")) {
                                currentDevice.put("descriptor", Md5Util.INSTANCE.md5String(currentDevice.getString("name")));
                            }
                            inputDevices.put(currentDevice);
                        }
                    }
                } catch (Exception e) {
                    Log.e("NewDeviceInfoHelper", "Error reading from /proc/bus/input/devices: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error getting input devices: " + e.getMessage());
        }
        return inputDevices;
    }

    /**
     * Reads "accessibility_enabled" through the settings provider's call method "GET_system" and
     * returns its "value" string. A null bundle, a null value or any exception all map to "0".
     */
    public static String getAccessibilityEnabled(Context context) {
        try {
            Bundle b = context.getContentResolver().call(Uri.parse("content://settings/system"), "GET_system", "accessibility_enabled", null);
            if (b == null) {
                return "0";
            }
            String value = b.getString("value");
            Log.i("NewDeviceInfoHelper", "accessibility_enabled: " + value);
            return null != value ? value : "0";
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error getting accessibility_enabled", e);
            return "0";
        }
    }

    /**
     * Returns "1" when at least one enabled accessibility service is reported and "0" otherwise,
     * including when the manager is absent or any exception occurs. Per-service details are only
     * logged; the result depends on the list size alone.
     */
    public static String checkAutomationSoftware(Context context) {
        try {
            JSONArray accessibilityArray = new JSONArray();
            AccessibilityManager accessibilityManager = (AccessibilityManager)
                    context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager == null) {
                Log.i("NewDeviceInfoHelper", "No automation software detected");
                return "0";
            }

            List<AccessibilityServiceInfo> enabledAccessibilityServices =
                    accessibilityManager.getEnabledAccessibilityServiceList(
                            AccessibilityEvent.TYPES_ALL_MASK
                    );

            Log.i("NewDeviceInfoHelper", "Found " + enabledAccessibilityServices.size() + " enabled accessibility services");

            for (AccessibilityServiceInfo service : enabledAccessibilityServices) {
                try {
                    JSONObject serviceObj = new JSONObject();
                    String packageName = service.getResolveInfo().serviceInfo.packageName;
                    String serviceName = service.getResolveInfo().serviceInfo.name;

                    serviceObj.put("packageName", packageName);
                    serviceObj.put("serviceName", serviceName);
                    serviceObj.put("id", service.getId());
                    serviceObj.put("capabilities", service.getCapabilities());

                    accessibilityArray.put(serviceObj);
                    Log.i("NewDeviceInfoHelper", "Accessibility service found: " + packageName + "/" + serviceName);
                } catch (Exception e) {
                    Log.e("NewDeviceInfoHelper", "Error processing accessibility service", e);
                }
            }

            // Services that failed to serialise still count here, since the size of the original
            // list decides.
            if (enabledAccessibilityServices.size() > 0) {
                Log.i("NewDeviceInfoHelper", "Automation software detected: " + enabledAccessibilityServices.size() + " services");
                return "1";
            }
            Log.i("NewDeviceInfoHelper", "No automation software detected");
            return "0";
        } catch (Exception e) {
            Log.e("NewDeviceInfoHelper", "Error checking automation software", e);
            return "0";
        }
    }

    /**
     * Calls the hidden SystemProperties.get(String) by reflection. The first argument to invoke is
     * ignored because the method is static. Any reflection failure is printed and "" is returned.
     */
    public static String getSystemProperty(String key) {
        String valueString = "";
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            valueString = (String) get.invoke(systemProperties, key);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("NewDeviceInfoHelper", "systemProperties " + valueString);
        return valueString;
    }


    /**
     * Opens MediaDrm for the scheme in widevineUuid and reads four string properties plus the
     * byte-array "deviceUniqueId". Each read has its own try, so one failure stores "" and the
     * rest continue. UnsupportedSchemeException yields "error" plus supportedScheme "None". Any
     * other failure yields only "error" alongside whatever keys were already written. release is
     * reached only on the success path.
     */
    public static JSONObject getDrmInfo() {
        JSONObject drmInfo = new JSONObject();
        UUID widevineUuid = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
        
        try {
            MediaDrm mediaDrm = new MediaDrm(widevineUuid);

            // Widevine system id
            try {
                drmInfo.put("systemId", mediaDrm.getPropertyString("systemId"));
            } catch (Exception e) {
                Log.w("DrmInfo", "Failed to get systemId", e);
                drmInfo.put("systemId", "");
            }

            // Widevine vendor
            try {
                drmInfo.put("vendor", mediaDrm.getPropertyString("vendor"));
            } catch (Exception e) {
                Log.w("DrmInfo", "Failed to get vendor", e);
                drmInfo.put("vendor", "");
            }

            // Widevine version
            try {
                drmInfo.put("version", mediaDrm.getPropertyString("version"));
            } catch (Exception e) {
                Log.w("DrmInfo", "Failed to get version", e);
                drmInfo.put("version", "");
            }

            // Widevine security level
            try {
                drmInfo.put("securityLevel", mediaDrm.getPropertyString("securityLevel"));
            } catch (Exception e) {
                Log.w("DrmInfo", "Failed to get securityLevel", e);
                drmInfo.put("securityLevel", "");
            }

            // Widevine device unique id
            try {
                byte[] widevineIdByteArray = mediaDrm.getPropertyByteArray("deviceUniqueId");
                String widevineIdBase64 = Base64.encodeToString(widevineIdByteArray, Base64.NO_WRAP);
                drmInfo.put("deviceUniqueId", widevineIdBase64);
            } catch (Exception e) {
                Log.w("DrmInfo", "Failed to get deviceUniqueId", e);
                drmInfo.put("deviceUniqueId", "");
            }

            // The scheme label is fixed, and the UUID is stored in its canonical string form.
            drmInfo.put("supportedScheme", "Widevine");
            drmInfo.put("schemeUuid", widevineUuid.toString());
            mediaDrm.release();

        } catch (UnsupportedSchemeException e) {
            Log.e("DrmInfo", "Widevine DRM not supported", e);
            try {
                drmInfo.put("error", "Widevine DRM not supported: " + e.getMessage());
                drmInfo.put("supportedScheme", "None");
            } catch (JSONException ignored) {
                // 字符串键值不会触发 JSONException
            }
        } catch (Exception e) {
            Log.e("DrmInfo", "Failed to get DRM info", e);
            try {
                drmInfo.put("error", "Failed to get DRM info: " + e.getMessage());
            } catch (JSONException ignored) {
                // 字符串键值不会触发 JSONException
            }
        }

        return drmInfo;
    }

    /**
     * 获取证书链信息
     */
    public static ArrayList getCertificateChain(KeyStore ks) {
        // Reads the chain under the same alias that generateAttestationCerts writes; the key must
        // already exist for a chain to be found.
        String alias = "AT_SB";
        try {
            // 获取证书链
            Certificate[] chain = ks.getCertificateChain(alias);
            
            // A missing or empty chain throws, is caught below and becomes a null return.
            if (chain == null || chain.length == 0) {
                throw new IllegalArgumentException("No certificate chain found for alias: " + alias);
            }

            ArrayList list = new ArrayList();
            for (int i = 0; i < chain.length; i++) {
                Certificate cert = chain[i];
                // Each certificate is stored as Base64 of its DER encoding, in the order the
                // keystore returns them, which for KeyStore.getCertificateChain is leaf first.
                list.add(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Generates an EC signing key under "AT_SB" with a fresh attestation challenge, so the
     * keystore attaches an attestation chain, then reads that chain back. Each call replaces any
     * existing entry under the alias. The method returns the empty list if generation throws, and
     * null when getCertificateChain finds no chain.
     */
    public static List generateAttestationCerts() {
        List<String> list = Collections.emptyList();
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("AT_SB", KeyProperties.PURPOSE_SIGN);
            // The key may not require StrongBox or user authentication, and device properties are
            // left out of the attestation.
            builder.setIsStrongBoxBacked(false);
            builder.setDevicePropertiesAttestationIncluded(false);
            builder.setUserAuthenticationRequired(false);

            builder.setDigests(new String[]{KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256});
            // Validity starts at the current time, and the certificate gets a fixed subject and
            // serial number 1.
            Date currentDate = new Date(System.currentTimeMillis());
            builder.setKeyValidityStart(currentDate);
            X500Principal subject = new X500Principal("CN=Android Keystore Key");
            builder.setCertificateSubject(subject);
            BigInteger serialNumber = BigInteger.valueOf(1);
            builder.setCertificateSerialNumber(serialNumber);
            // 密钥证明所需的随机挑战值
            byte[] attestationChallenge = new byte[32];
            (new SecureRandom()).nextBytes(attestationChallenge);

            builder.setAttestationChallenge(attestationChallenge);
            builder.setInvalidatedByBiometricEnrollment(true);

            // initialize must come before generateKeyPair, and the key must exist before the chain
            // can be read from a freshly loaded keystore.
            keyPairGenerator.initialize(builder.build());
            keyPairGenerator.generateKeyPair();

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            list = getCertificateChain(ks);
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return list;
    }

}
