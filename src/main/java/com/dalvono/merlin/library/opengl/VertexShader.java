/*
 * Holds GLSL ES vertex shader sources and compiles them for the vertex stage. Every variant reads
 * a position from attVertex and multiplies it by uniMatrix. The variants differ in which raw input
 * component they pass on to the fragment stage as a varying, and in whether depth comes from the
 * input or is fixed.
 */
package com.dalvono.merlin.library.opengl;

import android.opengl.GLES20;

public class VertexShader extends Shader {

    public static final String DEFAULT =
                    "attribute mediump vec4 attVertex;" +
                    "uniform mediump mat4 uniMatrix;" +

                    "void main() {" +
                    "   gl_Position = uniMatrix * attVertex;" +
                    "}";

    /**
     * z carries the input's third component to the fragment stage, while the position uses a fixed
     * depth of 0.6.
     */
    public static final String DOT =
                    "attribute mediump vec4 attVertex;" +
                    "uniform mediump mat4 uniMatrix;" +
                    "varying mediump float z;" +

                    "void main() {" +
                    "   z = attVertex.z;" +
                    "   gl_Position = uniMatrix * vec4(attVertex.xy, 0.6, 1.0);" +
                    "}";

    /**
     * Both extra input components travel on together as zw, and the drawn depth is fixed at 0.5.
     */
    public static final String TREND =
                    "attribute mediump vec4 attVertex;" +
                    "uniform mediump mat4 uniMatrix;" +
                    "varying mediump vec2 zw;" +

                    "void main() {" +
                    "   zw.x = attVertex.z;" +
                    "   zw.y = attVertex.w;" +
                    "   gl_Position = uniMatrix * vec4(attVertex.xy, 0.5, 1.0);" +
                    "}";

    /**
     * Passes on the untransformed x, which is -1 or 1 for the lines TrendScale builds, and fixes
     * the depth at 0.4.
     */
    public static final String TICK =
                    "attribute mediump vec4 attVertex;" +
                    "uniform mediump mat4 uniMatrix;" +
                    "varying mediump float x;" +

                    "void main() {" +
                    "   x = attVertex.x;" +
                    "   gl_Position = uniMatrix * vec4(attVertex.xy, 0.4, 1.0);" +
                    "}";

    /**
     * When SigIq feeds this shader, x is the raw slot index rather than a screen coordinate; its
     * 2-component input gets z 0 and w 1 from GL's attribute defaults.
     */
    public static final String WAVEFORM =
                    "attribute mediump vec4 attVertex;" +
                    "uniform mediump mat4 uniMatrix;" +
                    "varying mediump float x;" +

                    "void main() {" +
                    "   x = attVertex.x;" +
                    "   gl_Position = uniMatrix * attVertex;" +
                    "}";

    /**
     * Passes the vertex stage type together with the source to the inherited two-argument load.
     */
    public static int load(String code) {

        return load(GLES20.GL_VERTEX_SHADER, code);
    }
}
