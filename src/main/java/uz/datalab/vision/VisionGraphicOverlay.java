package uz.datalab.vision;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that shows the graphics of the latest frame. Graphics
 * give their positions in the upright frame's coordinates; Graphic.translateX and translateY
 * map them to the view. clear and add may be called from any thread.
 */
public class VisionGraphicOverlay extends View {

    private final Object        mLock           = new Object();
    private final List<Graphic> mGraphics       = new ArrayList<>();
    private       int           mPreviewWidth   = 0;
    private       int           mPreviewHeight  = 0;
    private       float         mWidthScaleFactor  = 1.0f;
    private       float         mHeightScaleFactor = 1.0f;

    public VisionGraphicOverlay(Context context) {
        super(context);
    }

    /**
     * A thing drawn over the preview, such as a face's box.
     */
    public static abstract class Graphic {
        private final VisionGraphicOverlay mOverlay;

        public Graphic(VisionGraphicOverlay overlay) {
            mOverlay = overlay;
        }

        /**
         * Draws the graphic; positions go through translateX and translateY.
         */
        public abstract void draw(Canvas canvas);

        /**
         * A frame x as a view x, scaled and mirrored: the preview shows the front camera
         * mirrored, and Face pre-flips the back camera's boxes (see
         * Face.getVisionFaceBoundingBox), so x is mirrored for both.
         */
        public float translateX(float x) {
            // With a view width of 1080 and a scale of 2.25 (frames 480 wide), x 100 maps to 1080
            // - 225 = 855.
            return mOverlay.getWidth() - x * mOverlay.mWidthScaleFactor;
        }

        /**
         * A frame y as a view y.
         */
        public float translateY(float y) {
            return y * mOverlay.mHeightScaleFactor;
        }
    }

    /**
     * The size of the upright preview frames that the graphics' coordinates refer to. The
     * facing needs no handling of its own here (see Graphic.translateX).
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
        }
        // postInvalidate, not invalidate, because these methods may run off the UI thread.
        postInvalidate();
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The list is drawn under the lock, so clear and add on other threads cannot change it
        // mid-loop. draw must not call add or clear, since the lock is reentrant and the list
        // would change during the loop.
        synchronized (mLock) {
            if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                // The factors follow the view's current size on every draw. Until setCameraInfo
                // gives a size, they stay 1. For example, 1080 / 480 = 2.25.
                mWidthScaleFactor = (float) getWidth() / (float) mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / (float) mPreviewHeight;
            }

            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
