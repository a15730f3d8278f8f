package panorama.gl.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for panorama.gl.render.PanoRenderer, the unserved renderer of six-face panoramas. It is
 * a plain GLSurfaceView.Renderer: it keeps the faces and parameters it is given and the rotation
 * and zoom it is told, and clears the surface on each frame instead of drawing the cube.
 */
public class PanoRenderer implements GLSurfaceView.Renderer {
    private final Bitmap[] faces;
    private final float[] params;
    private float yaw;
    private float pitch;
    private float zoom = 1f;

    public PanoRenderer(Context context, Bitmap face1, Bitmap face2, Bitmap face3, Bitmap face4, Bitmap face5, Bitmap face6,
                        float p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, float p9) {
        this.faces = new Bitmap[]{face1, face2, face3, face4, face5, face6};
        this.params = new float[]{p1, p2, p3, p4, p5, p6, p7, p8, p9};
    }

    public void rotate(float dx, float dy) {
        yaw += dx;
        pitch += dy;
    }

    public void zoom(float scale) {
        zoom *= scale;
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
