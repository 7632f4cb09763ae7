/*
 * Exposes one native call through the shared INSTANCE, loading the infoct library when the
 * class initializes.
 */
package com.galnolix.reportinfo.jni;

import org.jetbrains.annotations.NotNull;

public final class NativeInfo {

    public static final NativeInfo INSTANCE = new NativeInfo();

    @NotNull
    public final native String getBinderVersion();

    static {
        System.loadLibrary("infoct");
    }
}
