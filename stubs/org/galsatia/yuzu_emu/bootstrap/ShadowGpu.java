/*
 * Stand-in for the device's GPU: a Robolectric shadow of GLES20.glGetString that answers GL_RENDERER with
 * the setting gpu.renderer (null when unset). Apply it with @Config(shadows = ShadowGpu.class).
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGpu {
    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_RENDERER ? System.getProperty("gpu.renderer") : null;
    }
}
