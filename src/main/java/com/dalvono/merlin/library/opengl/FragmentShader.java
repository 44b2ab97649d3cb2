/*
 * Holds GLSL ES fragment shader sources as string constants and compiles one through load, which
 * passes the fragment stage to the inherited Shader loader. An object stores one of these strings,
 * such as Dot with DOT, and GLObject.prepareProgram links it with a vertex shader.
 */
package com.dalvono.merlin.library.opengl;

import android.opengl.GLES20;

/**
 * Fragment shader
 */
public class FragmentShader extends Shader {

    /**
     * Fragments with z below 3.14 are opaque white; others get uniColor scaled by the absolute
     * sine of z, alpha included. For example, z of 4.71 gives full color, while z near 6.28 fades
     * to transparent under the blending Dot enables.
     */
    public static final String DOT =
        "uniform mediump vec4 uniColor;" +
        "varying mediump float z;" +
        "void main() {" +
        "   if (z < 3.14) {" +
        "       gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0);;" +
        "   } else {" +
        "       gl_FragColor = abs(sin(z)) * uniColor;" +
        "   }" +
        "}";

    /**
     * The x coordinate gives stripes: brightness follows the absolute sine of 94.2 times x, which
     * repeats every 1/30 of a unit in x.
     */
    public static final String TICK =
        "varying mediump float x;" +
        "void main() {" +
        "   gl_FragColor = abs(sin(3.14 * 30.0 * x)) * vec4(0.1, 0.1, 0.1, 1.0);" +
        "}";

    /**
     * Keeps only fragments whose zw.x is exactly 1.0, and scales uniColor by a factor between 0.5
     * and 1.5 taken from the sine of zw.y.
     */
    public static final String TREND =
        "uniform mediump vec4 uniColor;" +
        "varying mediump vec2 zw;" +
        "void main() {" +
        "   if (zw.x != 1.0) {" +
        "       discard;" +
        "   }" +
        "   gl_FragColor = 0.5 * (2.0 + sin(zw.y)) * uniColor;" +
        "}";

    public static final String TEXTURE =
        "uniform mediump sampler2D texture;" +
        "varying mediump vec2 tPos;" +
        "void main() {" +
        "    gl_FragColor = texture2D(texture, tPos);" +
        "}";

    public static final String WHITE =
        "void main() {" +
        "   gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0);" +
        "}";

    /**
     * Only alpha varies. If uniBarBegin is above uniBarEnd the band wraps: x below the end ramps
     * up over the width before it, and x at or past the begin ramps up over the width after it.
     * Otherwise x in the span ramps from 0 to 1, so begin 0.2 and end 0.6 give 0.5 at x 0.4.
     */
    public static final String WAVEFORM =
        "uniform mediump float uniBarBegin;" +
        "uniform mediump float uniBarWidth;" +
        "uniform mediump float uniBarEnd;" +

        "varying mediump float x;" +
        "void main() {" +
        "   lowp float fading = 1.0;" +
        "   if (uniBarBegin > uniBarEnd) {" +
        "       if (x < uniBarEnd) {" +
        "           fading = smoothstep(uniBarEnd - uniBarWidth, uniBarEnd, x);" +
        "       } else if (x >= uniBarBegin) {" +
        "           fading = smoothstep(uniBarBegin, uniBarBegin + uniBarWidth, x);" +
        "       }" +
        "   } else if (x >= uniBarBegin && x < uniBarEnd) {" +
        "       fading = smoothstep(uniBarBegin, uniBarEnd, x);" +
        "   }" +
        "   gl_FragColor = vec4(1.0, 1.0, 1.0, fading);" +
        "}";

    public static int load(String shader) {
        return load(GLES20.GL_FRAGMENT_SHADER, shader);
    }
}
