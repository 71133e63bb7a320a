/*
 * A FrameLayout that shows a Mobile Vision CameraSource preview in a SurfaceView, with a graphic
 * overlay stacked on top, and feeds the frames to a VisionDetector. onStart builds the detector
 * and camera source. Starting waits until both a start request and a live surface exist, because
 * startIfReady is called from onStart, surfaceCreated and onLayout. onLayout sizes both children
 * to cover the view at the preview's aspect ratio, centred horizontally. The listener and
 * similarity setters forward to the detector, so they only work after onStart.
 */
package uz.datalab.vision;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.mlkit.vision.barcode.Barcode;

import java.io.IOException;

import uz.mold.collection.MyArray;

public class VisionCamera extends FrameLayout {

    private SurfaceView mSurfaceView;
    private CameraSource mCameraSource;
    private VisionDetector mDetector;
    private VisionGraphicOverlay mGraphicOverlay;
    /**
     * Set by onStart and cleared after a successful start, so the camera starts once per onStart
     * call.
     */
    private boolean mStartRequested;
    /**
     * Tracks the SurfaceHolder callbacks; the camera cannot start without a surface.
     */
    private boolean mSurfaceAvailable;
    /**
     * Read only in onStart, so a change takes effect at the next onStart.
     */
    private int mCameraFacing = CameraSource.CAMERA_FACING_FRONT;

    public VisionCamera(@NonNull Context context) {
        super(context);
        init(context);
    }

    public VisionCamera(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VisionCamera(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());

        mGraphicOverlay = new VisionGraphicOverlay(context);
        addView(mGraphicOverlay);
    }

    public interface OnFaceListener {
        void result(MyArray<Face> faces);
    }

    public void setOnFaceListener(@Nullable OnFaceListener listener) {
        // mDetector is created in onStart; calling this earlier dereferences null.
        mDetector.setOnFaceListener(listener);
    }

    public interface OnBarcodeListener {
        void result(MyArray<Barcode> barcodes);
    }

    public void setOnBarcodeListener(@Nullable OnBarcodeListener listener) {
        mDetector.setOnBarcodeListener(listener);
    }

    public interface OnFaceRecognitionListener {
        String recognition(Bitmap frame);
    }

    public void setOnFaceRecognitionListener(@Nullable OnFaceRecognitionListener listener) {
        mDetector.setOnFaceRecognitionListener(listener);
    }

    public void setFaceMatchSimilarity(float matchSimilarity) {
        mDetector.setFaceMatchSimilarity(matchSimilarity);
    }

    public void setCameraFacing(int cameraFacing) {
        mCameraFacing = cameraFacing;
    }

    public Bitmap getCurrentFrame() {
        return mDetector.getCurrentFrame();
    }

    public void onStart(int previewSize) {
        // A non-positive size falls back to 1000; the same value is requested for both width and
        // height.
        if (previewSize <= 0) previewSize = 1000;
        Context context = getContext();
        // A non-front camera gets setCameraFlip(true).
        mDetector = new VisionDetector(context, mGraphicOverlay).setCameraFlip(mCameraFacing != CameraSource.CAMERA_FACING_FRONT);
        mCameraSource = new CameraSource.Builder(context, mDetector)
                            .setRequestedPreviewSize(previewSize, previewSize)
                            .setFacing(mCameraFacing)
                            .setRequestedFps(15.0f)
                            .setAutoFocusEnabled(true)
                            .build();

        mStartRequested = true;
        try {
            startIfReady();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private void startIfReady() throws IOException {
        // Both conditions are needed, so whichever event comes last actually starts the camera.
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            if (mGraphicOverlay != null) {
                Size size = mCameraSource.getPreviewSize();
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());

                // If a layout already ran before the preview size was known, a re-layout after 100
                // ms is forced by changing the bottom by one pixel, which runs onLayout again with
                // the real preview size.
                if(mLeft != -1) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layout(mLeft, mTop, mRight, mBottom + 1);
                        }
                    }, 100);
                }

                // The overlay gets the preview dimensions in the current orientation so its
                // drawing lines up with the preview.
                if (isPortraitMode()) {
                    // Swap width and height sizes when in portrait, since it will be rotated by 90 degrees
                    mGraphicOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                } else {
                    mGraphicOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                }
                mGraphicOverlay.clear();
            }

            mStartRequested = false;
        }
    }

    private int mLeft = -1;
    private int mTop = -1;
    private int mRight = -1;
    private int mBottom = -1;
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Saved for the delayed re-layout in startIfReady.
        mLeft = l;mTop=t;mRight=r;mBottom=b;
        // Fallback size used before a camera source or preview size exists.
        int width = 240;
        int height = 320;
        CameraSource cameraSource = mCameraSource;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                if(isPortraitMode()) {
                    width = Math.min(size.getWidth(), size.getHeight());
                    height = Math.max(size.getWidth(), size.getHeight());
                } else {
                    width = Math.max(size.getWidth(), size.getHeight());
                    height = Math.min(size.getWidth(), size.getHeight());
                }
            }
        }

        int previewWidth = width;
        int previewHeight = height;
        // Swap width and height sizes when in portrait, since it will be rotated 90 degrees
        if (isPortraitMode()) {
            // Short side first in portrait, long side first in landscape.
            previewWidth = Math.min(height, width);
            previewHeight = Math.max(previewWidth, height);
        } else {
            previewWidth = Math.max(height, width);
            previewHeight = Math.min(previewWidth, height);
        }

        int viewWidth = r - l;
        int viewHeight = b - t;

        int childXOffset = 0;
        int childYOffset = 0;
        int childWidth = viewWidth;
        // In landscape the child fills the view width and scales its height; in portrait it fills
        // the height and scales its width.
        int childHeight = (int) (((float) viewWidth / (float) previewWidth) * previewHeight);
        if (isPortraitMode()) {
            childWidth = (int) (((float) viewHeight / (float) previewHeight) * previewWidth);
            childHeight = viewHeight;
        }

        // If the child falls short in either direction, both sides grow by the larger shortfall as
        // a fraction of the view. For a 1000x800 view and a 1000x600 child: heightDiff 200, coef
        // 200/8/100 = 0.25, so the child becomes 1250x800.
        if(viewWidth > childWidth || viewHeight > childHeight) {
            int widthDiff = viewWidth - childWidth;
            int heightDiff = viewHeight - childHeight;
            int max = Math.max(widthDiff, heightDiff);

            float coef;
            if(widthDiff > heightDiff) {
                coef = ((((float)max)/((float)viewWidth/100f)))/100f;
            } else {
                coef = ((((float)max)/((float)viewHeight/100f)))/100f;
            }
            childWidth += (int)((float)viewWidth * coef);
            childHeight += (int)((float)viewHeight * coef);
        }
        // Horizontal overflow is split equally: a 1250-wide child in a 1000-wide view gets offset
        // 125 and spans -125 to 1125. Vertical overflow is not offset.
        if((viewWidth - childWidth) < 0) {
            childXOffset = (childWidth - viewWidth) / 2;
        }

        for (int i = 0; i < getChildCount(); ++i) {
            // The surface and the overlay share one rectangle, so overlay coordinates match the
            // preview.
            getChildAt(i).layout(-1 * childXOffset, childYOffset, childWidth - childXOffset, childHeight + childYOffset);
        }

        // CameraSource.start needs the camera permission; here a SecurityException is only logged.
        try {
            startIfReady();
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                System.out.println("Could not start camera source.");
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Later startIfReady calls do nothing until a new surface is created.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Orientations other than portrait, such as undefined, are treated as landscape.
     */
    private boolean isPortraitMode() {
        int orientation = getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;
    }

    public void onStop() {
        // onStart builds a new camera source and detector, so these are released here.
        if (mCameraSource != null) {
            // A later onStart builds a fresh source, so release here does not block restarting.
            mCameraSource.stop();
            mCameraSource.release();
        }
    }

}
