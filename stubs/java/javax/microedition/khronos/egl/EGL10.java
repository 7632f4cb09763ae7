/*
 * Stand-in for the device's EGL (stubs/): takes the place of android-all's EGL10 on the test class
 * path, whose constants are objects of the device's native GL classes. It keeps the values and
 * calls that the collection uses; see EGLContext, which answers them.
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {
    Object EGL_DEFAULT_DISPLAY = null;
    EGLDisplay EGL_NO_DISPLAY = null;
    EGLContext EGL_NO_CONTEXT = null;
    EGLSurface EGL_NO_SURFACE = null;

    int EGL_SUCCESS = 0x3000;
    int EGL_NONE = 0x3038;
    int EGL_RENDERABLE_TYPE = 0x3040;
    int EGL_VENDOR = 0x3053;
    int EGL_VERSION = 0x3054;
    int EGL_EXTENSIONS = 0x3055;

    EGLDisplay eglGetDisplay(Object nativeDisplay);

    boolean eglInitialize(EGLDisplay display, int[] majorMinor);

    boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count);

    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs);

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs);

    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);

    String eglQueryString(EGLDisplay display, int name);

    boolean eglDestroyContext(EGLDisplay display, EGLContext context);

    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

    boolean eglTerminate(EGLDisplay display);
}
