/*
 * Base for drawable OpenGL objects: a subclass sets its vertex and fragment shader sources, then
 * prepareProgram compiles and links them and looks up the uniMatrix uniform and attVertex
 * attribute. The program is built in onSurfaceCreated, or lazily by onDraw while mProgram is still
 * 0, so subclasses call super.onDraw first and then check mProgram. Subclasses fill mMMatrix in
 * updateMatrix and combine it with the renderer's view-projection matrix in mMVPMatrix.
 */
package com.dalvono.merlin.library.opengl;

import android.opengl.GLES20;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL Object to draw
 */
public abstract class GLObject {
    public static final String TAG = "GLObject";

    // waveform ids
    public static final int WAVEFORM_ID_START = 0;
    public static final int PLETH_ID = 0;
    public static final int SIG_IQ_ID = 1;

    // trend ids
    public static final int TREND_ID_START = 100;
    public static final int SPO2_TREND_ID = 101;
    public static final int PR_TREND_ID = 102;
    public static final int PI_TREND_ID = 104;

    /**
     * Used to compute vertex strides in bytes, such as 3 floats times 4 giving 12 for Dot.
     */
    public static final int FLOAT_SIZE_BYTES = 4; //float size

    protected String mVertexShader; // vertex shader
    protected String mFragmentShader; //fragment shader
    protected int mProgram = 0; //shader program
    protected int mMatrixHandle = 0; //handle of matrix
    protected int mVertexHandle = 0; //handle of vertex

    /**
     * Column-major 4x4 matrices in the layout android.opengl.Matrix and glUniformMatrix4fv expect.
     */
    protected float[] mMMatrix = new float[16]; // model matrix
    protected float[] mMVPMatrix = new float[16]; // model*view*projection matrix

    protected int mOrientation = 0;

    /**
     * Makes shader program
     */
    protected void prepareProgram() {
        // Both source strings must be set before this runs, as the Dot constructor does.
        // Subclasses that override this call it first and then look up their own uniforms on
        // mProgram.
        int vertexShader = VertexShader.load(mVertexShader);
        int fragmentShader = FragmentShader.load(mFragmentShader);

        mProgram = GLES20.glCreateProgram();
        MRenderer.checkGlError("glCreateProgram");

        GLES20.glAttachShader(mProgram, vertexShader);
        MRenderer.checkGlError("glAttachShader");
        GLES20.glAttachShader(mProgram, fragmentShader);
        MRenderer.checkGlError("glAttachShader");

        GLES20.glLinkProgram(mProgram);
        MRenderer.checkGlError("glLinkProgram");

        // A failed link throws with the program info log, so the handle lookups below only run on
        // a linked program.
        MRenderer.checkProgramLink(mProgram);

        mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uniMatrix");
        MRenderer.checkGlError("glGetUniformLocation");

        mVertexHandle = GLES20.glGetAttribLocation(mProgram, "attVertex");
        MRenderer.checkGlError("glGetAttribLocation");
    }

    /*
     * (non-Javadoc)
     * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        prepareProgram();
    }

    /*
     * (non-Javadoc)
     * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
     */
    public abstract void onSurfaceChanged(GL10 gl, int width, int height);

    /*
     * (non-Javadoc)
     * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
     */
    public void onDraw(float[] vpMatrix) {
        // A zero program means nothing has been built yet, so the build happens here on the GL
        // thread at the first draw.
        if (mProgram == 0) {
            prepareProgram();
        }
    }

    /**
     * Sets orientation
     *
     * @param orientation of a view
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Updates matrix for image
     */
    public abstract void updateMatrix();
}
