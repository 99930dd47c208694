/*
 * Stand-in for the device's drawing surface: a Robolectric shadow of SurfaceView, on the test class
 * path only. Robolectric's own SurfaceView never reports a surface and its lockCanvas gives null.
 * Like a device, this one creates the surface once the attached view is laid out (surfaceCreated,
 * then surfaceChanged with the view's size) and destroys it when the view is detached. While the
 * surface exists, lockCanvas gives a Canvas over a bitmap of the view's size, and
 * unlockCanvasAndPost keeps that frame so that a run can read it.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

@Implements(SurfaceView.class)
public class ShadowSurfaceView extends ShadowView {
    @RealObject
    private SurfaceView view;

    private final List<SurfaceHolder.Callback> callbacks = new CopyOnWriteArrayList<>();
    private final ReentrantLock surfaceLock = new ReentrantLock();
    private Bitmap surface;
    private Canvas canvas;
    private volatile Bitmap frame;

    private final SurfaceHolder holder = new SurfaceHolder() {
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setFixedSize(int width, int height) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        public Canvas lockCanvas() {
            surfaceLock.lock();
            if (canvas == null) {
                surfaceLock.unlock();
            }
            return canvas;
        }

        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        public void unlockCanvasAndPost(Canvas posted) {
            frame = surface.copy(Bitmap.Config.ARGB_8888, false);
            surfaceLock.unlock();
        }

        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }

        public Surface getSurface() {
            return null;
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        final ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (view.isAttachedToWindow() && (view.getWidth() == 0 || view.getHeight() == 0))
                    return;
                observer.removeOnGlobalLayoutListener(this);
                if (!view.isAttachedToWindow())
                    return;
                surfaceLock.lock();
                surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(surface);
                surfaceLock.unlock();
                for (SurfaceHolder.Callback callback : callbacks) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (canvas == null)
            return;
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceDestroyed(holder);
        }
        surfaceLock.lock();
        canvas = null;
        surface = null;
        surfaceLock.unlock();
    }

    /** The last frame posted through unlockCanvasAndPost, or null before the first. */
    public Bitmap getFrame() {
        return frame;
    }
}
