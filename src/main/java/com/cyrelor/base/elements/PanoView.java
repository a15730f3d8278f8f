/*
 * Builds a six-face panorama element on top of InteractiveView. The constructor decodes each
 * configured face image, resizes every face to one common square size and keeps the nine renderer
 * values from the spec. prepareChildren then creates an OpenGL ES 2.0 surface, hands the bitmaps
 * and values to a PanoRenderer and drops its own bitmap references. Drags and pinch scales are
 * queued onto the GL thread as rotate and zoom calls, each followed by a render request. Pause and
 * resume reach the surface only once it exists.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import panorama.gl.render.PanoRenderer;

import com.cyrelor.base.Application;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.pages.PanoSpec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Six-face panorama drawn by PanoRenderer on a GL surface. Drags rotate the view and handleScale
 * zooms it.
 */
@SuppressLint("ViewConstructor")
public class PanoView extends InteractiveView {

    private GLSurfaceView glView;
    private PanoRenderer renderer;
    private boolean started = false;

    private Bitmap panoramaTex1;
    private Bitmap panoramaTex2;
    private Bitmap panoramaTex3;
    private Bitmap panoramaTex4;
    private Bitmap panoramaTex5;
    private Bitmap panoramaTex6;

    private final float rendererParam1;
    private final float rendererParam2;
    private final float rendererParam3;
    private final float rendererParam4;
    private final float rendererParam5;
    private final float rendererParam6;
    private final float rendererParam7;
    private final float rendererParam8;
    private final float rendererParam9;

    public PanoView(Context context, PanoSpec config, AssetSource assets, String baseUri, String pageId) throws IOException {
        super(context, config, assets, baseUri, pageId);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size of face 1, without allocating pixels, to choose
        // the texture size.
        options.inJustDecodeBounds = true;

        int textureSize;

        if(config.faceImage1 != null) {
            InputStream boundsStream = assets.openAsset(baseUri, config.faceImage1);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
        }

        // The first face's width sets the size for all six faces, and each of them is scaled to a
        // square of that side.
        textureSize = options.outWidth;

        // Below 256 from getLargeMemoryClass, the size is forced to 768; a 2048-pixel face then
        // becomes 768×768, about 14% of its pixels.
        if(Application.getLargeMemoryClass() < 256)
            textureSize = 768;

        // A face with no URI stays null; a decoded face is scaled with filtering to a textureSize
        // square.
        panoramaTex1 = (config.faceImage1 != null) ? BitmapFactory.decodeStream(assets.openAsset(baseUri, config.faceImage1)) : null;
        if(panoramaTex1 != null) {
            Bitmap original = panoramaTex1;
            panoramaTex1 = Bitmap.createScaledBitmap(original, textureSize, textureSize, true);
            // createScaledBitmap can return the same bitmap when the size already matches, so the
            // original is recycled only when a new copy was made.
            if(original != panoramaTex1)
                original.recycle();
        }

        panoramaTex2 = (config.faceImage2 != null) ? BitmapFactory.decodeStream(assets.openAsset(baseUri, config.faceImage2)) : null;
        if(panoramaTex2 != null) {
            Bitmap original = panoramaTex2;
            panoramaTex2 = Bitmap.createScaledBitmap(original, textureSize, textureSize, true);
            if(original != panoramaTex2)
                original.recycle();
        }

        panoramaTex3 = (config.faceImage3 != null) ? BitmapFactory.decodeStream(assets.openAsset(baseUri, config.faceImage3)) : null;
        if(panoramaTex3 != null) {
            Bitmap original = panoramaTex3;
            panoramaTex3 = Bitmap.createScaledBitmap(original, textureSize, textureSize, true);
            if(original != panoramaTex3)
                original.recycle();
        }

        panoramaTex4 = (config.faceImage4 != null) ? BitmapFactory.decodeStream(assets.openAsset(baseUri, config.faceImage4)) : null;
        if(panoramaTex4 != null) {
            Bitmap original = panoramaTex4;
            panoramaTex4 = Bitmap.createScaledBitmap(original, textureSize, textureSize, true);
            if(original != panoramaTex4)
                original.recycle();
        }

        panoramaTex5 = (config.faceImage5 != null) ? BitmapFactory.decodeStream(assets.openAsset(baseUri, config.faceImage5)) : null;
        if(panoramaTex5 != null) {
            Bitmap original = panoramaTex5;
            panoramaTex5 = Bitmap.createScaledBitmap(original, textureSize, textureSize, true);
            if(original != panoramaTex5)
                original.recycle();
        }

        panoramaTex6 = (config.faceImage6 != null) ? BitmapFactory.decodeStream(assets.openAsset(baseUri, config.faceImage6)) : null;
        if(panoramaTex6 != null) {
            Bitmap original = panoramaTex6;
            panoramaTex6 = Bitmap.createScaledBitmap(original, textureSize, textureSize, true);
            if(original != panoramaTex6)
                original.recycle();
        }

        this.rendererParam1 = config.rendererParam1;
        this.rendererParam2 = config.rendererParam2;
        this.rendererParam3 = config.rendererParam3;
        this.rendererParam4 = config.rendererParam4;
        this.rendererParam5 = config.rendererParam5;
        this.rendererParam6 = config.rendererParam6;
        this.rendererParam7 = config.rendererParam7;
        this.rendererParam8 = config.rendererParam8;
        this.rendererParam9 = config.rendererParam9;

    }

    @Override
    public void resumeChildren() {
        // glView exists only after prepareChildren, so started gates forwarding resume and pause
        // to it.
        if(started) {
            glView.onResume();
        }
        super.resumeChildren();
    }

    @Override
    public void prepareChildren() {
        super.prepareChildren();

        Context context = getContext();
        glView = new GLSurfaceView(context);
        // Asks for an OpenGL ES 2.0 context; GLSurfaceView needs this before setRenderer.
        glView.setEGLContextClientVersion(2);

        renderer = new PanoRenderer(context,
                panoramaTex1,
                panoramaTex2,
                panoramaTex3,
                panoramaTex4,
                panoramaTex5,
                panoramaTex6,
                rendererParam1,
                rendererParam2,
                rendererParam3,
                rendererParam4,
                rendererParam5,
                rendererParam6,
                rendererParam7,
                rendererParam8,
                rendererParam9);

        // The view drops its references once the renderer has the bitmaps, so this view no longer
        // keeps them alive.
        panoramaTex1 = null;
        panoramaTex2 = null;
        panoramaTex3 = null;
        panoramaTex4 = null;
        panoramaTex5 = null;
        panoramaTex6 = null;

        // setRenderer starts the GL thread and must come before setRenderMode, which GLSurfaceView
        // only accepts once a renderer is set.
        glView.setRenderer(renderer);
        started = true;

        // WHEN_DIRTY draws a frame only on requestRender, which is why each gesture handler
        // requests a render after changing the view.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Index 0 places the GL surface beneath the indicator added by InteractiveView.
        addView(glView, 0);
    }

    @Override
    public void pauseChildren() {
        super.pauseChildren();

        if(started)
            glView.onPause();
    }

    @Override
    public boolean handleScroll(final float x, final float y, final float distanceX, final float distanceY) {
        // queueEvent runs the rotation on the GL thread, so renderer state changes there instead
        // of on the calling thread; the drag distances are negated before rotating.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.rotate(-distanceX, -distanceY);
                glView.requestRender();
            }
        });
        // Any drag hides the indicator, and returning true reports the gesture as handled.
        fadeOutIndicator();
        return true;
    }

    @Override
    public boolean handleScale(float x, float y, final float scale) {

        // Runs on the GL thread, like the rotation, and asks for a redraw there.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.zoom(scale);
                glView.requestRender();
            }
        });
        fadeOutIndicator();
        return true;
    }

}
