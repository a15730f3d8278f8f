package panorama.gl.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for panorama.gl.render.PanoRenderer, the unserved renderer of six-face panoramas. It is
 * a plain GLSurfaceView.Renderer that takes the faces, parameters, rotations and zooms it is given
 * and clears the surface on each frame instead of drawing the cube.
 */
public class PanoRenderer implements GLSurfaceView.Renderer {

    public PanoRenderer(Context context, Bitmap face1, Bitmap face2, Bitmap face3, Bitmap face4, Bitmap face5, Bitmap face6,
                        float p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, float p9) {
    }

    public void rotate(float dx, float dy) {
    }

    public void zoom(float scale) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }
}
