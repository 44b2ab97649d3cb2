package com.dalvono.merlin.library.opengl;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.LinkedHashSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MRenderer implements GLSurfaceView.Renderer {
    public static final String TAG = "MRenderer";

    /**
     * Background color, with channels scaled to 0..1.
     */
    protected final float mBgRed, mBgGreen, mBgBlue, mBgAlpha;

    // object set
    protected LinkedHashSet<GLObject> mObjs = new LinkedHashSet<GLObject>();

    // projection, view, projection-view matrix
    private float[] mProjMatrix = new float[16];
    private float[] mVMatrix = new float[16];
    private float[] mVPMatrix = new float[16];

    /**
     * Constructor of MRenderer
     *
     * @param baseColor background base color
     */
    public MRenderer(int baseColor) {
        // E.g. a channel of 0x80 gives about 0.502.
        mBgRed = Color.red(baseColor) / 255.0f;
        mBgGreen = Color.green(baseColor) / 255.0f;
        mBgBlue = Color.blue(baseColor) / 255.0f;
        mBgAlpha = Color.alpha(baseColor) / 255.0f;
    }

    /**
     * Adds a object to draw
     *
     * @param o GLObject to add
     * @return whether the object is not null
     */
    public boolean add(GLObject o) {
        // The set keeps insertion order, so objects draw in the order added. Adding the same
        // object twice has no effect.
        synchronized (mObjs) {
            if (o != null) {
                mObjs.add(o);
                return true;
            }
            return false;
        }
    }

    /**
     * Removes a object
     *
     * @param o object to remove
     */
    public void remove(GLObject o) {
        synchronized (mObjs) {
            if (mObjs.contains(o)) {
                mObjs.remove(o);
            }
        }
    }

    /*
     * Removes all objects
     */
    public void clear() {
        synchronized (mObjs) {
            mObjs.clear();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
     */
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("glClear");

        // Holding the lock for the whole frame makes add, remove and clear from other threads
        // wait, so the set never changes mid-iteration.
        synchronized (mObjs) {
            for (GLObject o : mObjs) {
                o.onDraw(mVPMatrix);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        checkGlError("glViewport");

        // this projection matrix is applied to object coordinates
        // in the onDrawFrame() method
        Matrix.orthoM(mProjMatrix, 0, -1f, 1f, -1f, 1f, 0, 1);

        // Set the camera position (View matrix)
        Matrix.setLookAtM(mVMatrix, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);

        // VP = projection × view.
        Matrix.multiplyMM(mVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);

        synchronized (mObjs) {
            for (GLObject o : mObjs) {
                o.onSurfaceChanged(gl, width, height);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glClearColor(mBgRed, mBgGreen, mBgBlue, mBgAlpha);
        checkGlError("glClearColor");

        synchronized (mObjs) {
            for (GLObject o : mObjs) {
                // Only objects present now are set up here. Later ones build their programs in
                // onDraw.
                o.onSurfaceCreated(gl, config);
            }
        }
    }

    /**
     * Throw exception if glError occured
     *
     * @param op glFunction
     */
    public static void checkGlError(String op) {
        checkGlError(op, 0);
    }

    /**
     * Throw exception if glError occured
     *
     * @param op glFunction
     * @param program shader program
     */
    public static void checkGlError(String op, int program) {
        // Any pending GL error aborts with a RuntimeException on the GL thread.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            // A nonzero program adds its info log to the message.
            if (program != 0) {
                throw new RuntimeException(op + ": glError " + error + ", programInfoLog: " + GLES20.glGetProgramInfoLog(program));
            } else {
                throw new RuntimeException(op + ": glError " + error);
            }
        }
    }

    /**
     * Clear glError
     */
    public static void clearGlError() {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR);
    }

    /**
     * Check program's status
     *
     * @param program shader program
     */
    public static void checkProgramLink(int program) {
        // GLES20 needs a direct, native-order buffer to write the result into.
        final IntBuffer isLinkedBuffer = ByteBuffer.allocateDirect(4)
                .order(ByteOrder.nativeOrder()).asIntBuffer();
        isLinkedBuffer.position(0);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, isLinkedBuffer);
        isLinkedBuffer.position(0);
        final int isLinked = isLinkedBuffer.get();

        // A link status of 0 means linking failed. The info log explains why.
        if (isLinked == 0) {
            throw new RuntimeException(GLES20.glGetProgramInfoLog(program));
        }
    }
}
