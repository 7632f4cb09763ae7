/*
 * Binds native routines in the infoct library to static Java methods; the Java side keeps no state
 * and passes each result straight through.
 */
package com.galnolix.reportinfo.jni;

import kotlin.jvm.JvmStatic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract with only static members, so it is never instantiated.
 */
public abstract class Native {

    static {
        // Runs once on class initialization, so the library is loaded before any native call; if
        // loading fails, the class cannot be used.
        System.loadLibrary("infoct");
    }

    @JvmStatic
    public static final native long getMemTotalSize();

    /**
     * Unlike getEnvironmentVariables, this result may be null, so check it before indexing.
     */
    @JvmStatic
    @Nullable
    public static final native String[] uname();

    @JvmStatic
    public static final native long getFsType(@Nullable String str);

    @JvmStatic
    public static final native long getDataUserAccessTime();

    @JvmStatic
    public static final native int checkVpnUsage();

    @JvmStatic
    @NotNull
    public static final native String[] getEnvironmentVariables();

    @JvmStatic
    @NotNull
    public static final native String getRtldDbDlactivityAddress();

    @JvmStatic
    public static final native long getRtldDbDlactivityValue();

    @JvmStatic
    @NotNull
    public static final native String getDlStartAddress();

    @JvmStatic
    public static final native int getDumpableStatus();

    @JvmStatic
    public static final native int getDumpableDebugStatus();

    @JvmStatic
    @NotNull
    public static final native String checkVpnByIoctl();

    /**
     * The native side defines what the arguments mean; target may be null.
     */
    @JvmStatic
    public static final native int getVvar(int flags, @Nullable String target);

    @JvmStatic
    public static final native int getSystemLibInodes(int flags, @Nullable String target);
}
