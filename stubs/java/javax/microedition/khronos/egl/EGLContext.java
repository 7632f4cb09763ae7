/*
 * Stand-in for the device's EGL (stubs/): takes the place of android-all's EGLContext on the test
 * class path, since that one's EGL needs the device's native EGL library and Robolectric never
 * instruments javax.* classes, so no shadow reaches it. getEGL() gives an EGL10 whose display,
 * config, surface and context exist only as objects, and which names itself as the EGL vendor:
 * the JVM has no GPU to render with.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new StandInEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static final class StandInEgl implements EGL10 {
        @Override
        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return new EGLDisplay() {
            };
        }

        @Override
        public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
            return true;
        }

        @Override
        public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
            configs[0] = new EGLConfig() {
            };
            count[0] = 1;
            return true;
        }

        @Override
        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
            return new EGLSurface() {
            };
        }

        @Override
        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
            return new EGLContext() {
                @Override
                public GL getGL() {
                    return null;
                }
            };
        }

        @Override
        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            return true;
        }

        @Override
        public String eglQueryString(EGLDisplay display, int name) {
            return name == EGL_VENDOR ? "Robolectric stand-in" : name == EGL_VERSION ? "1.4" : "";
        }

        @Override
        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        @Override
        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        @Override
        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    }
}
