/*
 * Brings up a minimal offscreen OpenGL ES 2 context on the default EGL display, reads the renderer
 * string and classifies it. The finally block releases whatever EGL objects were made, whether the
 * probe succeeded or not. Any failure along the way is logged and becomes a Result with a null
 * renderer, adreno false and model 0, so probe never throws to its caller.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads GL_RENDERER through a throwaway EGL pbuffer context and tells whether it is an Adreno GPU. */
final class GpuProbe {
    private static final String TAG = "GpuProbe";
    /**
     * Case-insensitive; it skips any non-digits after the word and captures the first run of
     * digits, e.g. "Adreno (TM) 740" gives 740.
     */
    private static final Pattern ADRENO = Pattern.compile("adreno\\D*(\\d+)", Pattern.CASE_INSENSITIVE);

    static final class Result {
        final String renderer;
        final boolean adreno;
        final int adrenoModel;

        Result(String renderer, boolean adreno, int adrenoModel) {
            this.renderer = renderer;
            this.adreno = adreno;
            this.adrenoModel = adrenoModel;
        }
    }

    private GpuProbe() {
    }

    static Result probe() {
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // Major and minor versions are written into the one array at indexes 0 and 1; neither
            // is read afterwards.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                throw new Exception("eglInitialize failed");
            }
            int[] configAttribs = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for at most one config that can render ES2 into a pbuffer; false or a zero
            // count means none matched.
            if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                throw new Exception("No EGL config");
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1×1 pbuffer suffices because glGetString only needs a current context, not any
            // drawing.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            boolean adreno = renderer != null && renderer.toLowerCase(Locale.US).contains("adreno");
            // Non-Adreno renderers are matched against an empty string, so their model stays 0; an
            // Adreno name without digits also gives 0.
            Matcher m = ADRENO.matcher(adreno ? renderer : "");
            return new Result(renderer, adreno, m.find() ? Integer.parseInt(m.group(1)) : 0);
        } catch (Throwable t) {
            Log.w(TAG, "GPU probe failed: " + t.getMessage());
            return new Result(null, false, 0);
        } finally {
            // Unbinds first, then destroys the surface and context, then terminates; all of it is
            // skipped when no display was obtained.
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, surface);
                }
                if (context != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, context);
                }
                EGL14.eglTerminate(display);
            }
        }
    }
}
