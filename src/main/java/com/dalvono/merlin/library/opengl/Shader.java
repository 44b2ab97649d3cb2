/*
 * Compiles GLSL source into a new shader object of the given type and returns its GL handle,
 * calling MRenderer.checkGlError after each step.
 */
package com.dalvono.merlin.library.opengl;

import android.opengl.GLES20;

public class Shader {
    static protected int load(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        MRenderer.checkGlError("glCreateShader");
        
        GLES20.glShaderSource(shader, shaderCode);
        MRenderer.checkGlError("glShaderSource");

        GLES20.glCompileShader(shader);
        MRenderer.checkGlError("glCompileShader");

        return shader;
    }
}
