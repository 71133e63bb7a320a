/*
 * Draws a face box as four corner brackets instead of a full rectangle, picking the stroke color
 * from the recognized and liveness flags. Stroke width and colors are static fields read from
 * MoldApplication's resource context.
 */
package uz.datalab.vision;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import uz.mold.MoldApplication;

/**
 * Draws corner brackets around a face within an associated graphic overlay view,
 * colored by its recognition and emotion-check state.
 */
public class VisionFaceGraphic extends VisionGraphicOverlay.Graphic {
    private static Resources getResources() {
        return MoldApplication.getResourceContext().getResources();
    }

    /**
     * Resolved at class load, so the resource context must already be available before this class
     * is first used.
     */
    private static final float BOX_STROKE_WIDTH = getResources().getDimension(R.dimen.face_border_width);

    private static final int COLOR_CHOICES[] = {
            getResources().getColor(R.color.face_border_green),
            getResources().getColor(R.color.face_border_red),
            getResources().getColor(R.color.face_border_blue)
    };
    private Paint mBoxPaint;

    /**
     * Read once into a local in draw so all eight lines use the same rectangle.
     */
    private volatile Rect mFaceRect;

    public VisionFaceGraphic(VisionGraphicOverlay overlay, Rect faceRect, boolean recognized, boolean liveness) {
        super(overlay);

        mBoxPaint = new Paint();
        // recognized and liveness gives index 0, recognized alone gives index 2, and unrecognized
        // always gives index 1.
        mBoxPaint.setColor(recognized && liveness ? COLOR_CHOICES[0] :
                recognized ? COLOR_CHOICES[2] : COLOR_CHOICES[1]);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);

        mFaceRect = faceRect;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = mFaceRect;
        int i = 6;
        // Integer division happens before the float conversion, e.g. a width of 125 gives w = 20.
        float w = box.width() / i;
        float h = box.height() / i;

        // Each edge is moved inward by half a bracket length, e.g. w = 20 shifts it 10 pixels.
        float left = translateX(box.right) + w / 2;
        float top = translateY(box.top) + h / 2;
        float right = translateX(box.left) - w / 2;
        float bottom = translateY(box.bottom) - h / 2;

        // Each corner gets one horizontal line of length w and one vertical line of length h.
        canvas.drawLine(left, top, left + w, top, mBoxPaint);
        canvas.drawLine(left, top, left, top + h, mBoxPaint);
        canvas.drawLine(right - w, top, right, top, mBoxPaint);
        canvas.drawLine(right, top, right, top + h, mBoxPaint);
        canvas.drawLine(left, bottom, left + w, bottom, mBoxPaint);
        canvas.drawLine(left, bottom - h, left, bottom, mBoxPaint);
        canvas.drawLine(right - w, bottom, right, bottom, mBoxPaint);
        canvas.drawLine(right, bottom - h, right, bottom, mBoxPaint);
    }
}
