/*
 * A GLSurfaceView that uses an OpenGL ES 2.0 context and a renderer from the overridable
 * createRenderer factory, which by default is built with Color.BLACK. It redraws only when asked
 * to. Adding, removing and clearing drawable objects are handed straight to that renderer.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.dalvono.merlin.library.opengl.GLObject;
import com.dalvono.merlin.library.opengl.MRenderer;

public class MGLSurfaceView extends GLSurfaceView {

    protected MRenderer mRenderer;

    public MGLSurfaceView(Context context) {
        super(context);
        init();
    }

    public MGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        // This must come before setRenderer, because GLSurfaceView rejects a client version change
        // once a renderer is set.
        setEGLContextClientVersion(2);

        // This runs from the constructor, so an overriding createRenderer executes before the
        // subclass's own fields are initialised.
        mRenderer = createRenderer();
        setRenderer(mRenderer);
        // This is called after setRenderer, which creates the rendering thread that the mode
        // applies to.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    protected MRenderer createRenderer() {
        return new MRenderer(Color.BLACK);
    }

    public void addGlObject(GLObject glObject) {
        mRenderer.add(glObject);
    }

    public void removeGlObject(GLObject glObject) {
        mRenderer.remove(glObject);
    }

    public void clearGlObject() {
        mRenderer.clear();
    }

    /**
     * Requests a redraw when the configuration changes, since the surface
     * only renders on demand.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        requestRender();
        super.onConfigurationChanged(newConfig);
    }
}
