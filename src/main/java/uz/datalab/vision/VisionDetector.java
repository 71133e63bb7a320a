/*
 * Bridges a Play Services vision Detector pipeline to the face and barcode processors by turning
 * each incoming Frame into an NV21 InputImage and handing it to whichever processors have a
 * listener set. Results never come back through the SparseArray; they arrive through per-frame
 * callbacks, which redraw the graphic overlay and repost results to the listeners via
 * Manager.handler. The setters configure listeners and options and return this for chaining, and
 * release stops both processors.
 */
package uz.datalab.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.common.InputImage;

import uz.mold.collection.MyArray;
import uz.mold.job.internal.Manager;

public class VisionDetector extends Detector {
    /**
     * Shared empty result returned from every detect call, since detections are delivered through
     * listeners instead.
     */
    private static final SparseArray EMPTY_RESULT = new SparseArray(1);

    @NonNull private final VisionGraphicOverlay mGraphicOverlay;

    private FaceDetectorProcessor faceDetectorProcessor;
    private BarcodeScannerProcessor barcodeScannerProcessor;

    private boolean flipCamera = false;
    @Nullable private VisionCamera.OnFaceListener mOnFaceListener = null;
    @Nullable private VisionCamera.OnBarcodeListener mOnBarcodeListener = null;
    /**
     * Last frame seen by detect, kept so getCurrentFrame can convert it to a Bitmap; stays null
     * until the first frame arrives while a listener is set.
     */
    @Nullable private InputImage mFrame = null;

    public VisionDetector(Context context, @NonNull VisionGraphicOverlay graphicOverlay) {
        mGraphicOverlay = graphicOverlay;
        faceDetectorProcessor = new FaceDetectorProcessor(context);
        barcodeScannerProcessor = new BarcodeScannerProcessor();
    }

    @NonNull
    public VisionDetector setCameraFlip(boolean flip) {
        flipCamera = flip;
        return this;
    }

    @NonNull
    public VisionDetector setOnFaceListener(@Nullable VisionCamera.OnFaceListener onFaceListener) {
        mOnFaceListener = onFaceListener;
        return this;
    }

    @NonNull
    public VisionDetector setOnBarcodeListener(@Nullable VisionCamera.OnBarcodeListener onBarcodeListener) {
        mOnBarcodeListener = onBarcodeListener;
        return this;
    }

    @NonNull
    public VisionDetector setOnFaceRecognitionListener(@Nullable VisionCamera.OnFaceRecognitionListener onFaceRecognitionListener) {
        if (faceDetectorProcessor != null) {
            faceDetectorProcessor.setOnFaceRecognitionListener(onFaceRecognitionListener);
        }
        return this;
    }

    @NonNull
    public VisionDetector setFaceMatchSimilarity(float faceMatchSimilarity) {
        if (faceDetectorProcessor != null) {
            faceDetectorProcessor.setFaceMatchSimilarity(faceMatchSimilarity);
        }
        return this;
    }

    @Nullable
    public Bitmap getCurrentFrame() {
        if (mFrame == null) {
            return null;
        }

        return VisionUtil.getBitmapFromInputImage(mFrame);
    }

    @Override
    public SparseArray detect(Frame frame) {
        // With no listener set, no processor runs, so any stale face box is cleared here.
        if (mOnFaceListener == null && mOnBarcodeListener == null) {
            mGraphicOverlay.clear();
            return EMPTY_RESULT;
        }

        Frame.Metadata metadata = frame.getMetadata();
        // The frame's grayscale buffer is declared as NV21 with the rotation derived from the
        // frame metadata.
        InputImage inputImage = InputImage.fromByteBuffer(frame.getGrayscaleImageData(),
                metadata.getWidth(),
                metadata.getHeight(),
                VisionUtil.getFrameMetadataRotation(metadata),
                ImageFormat.NV21);
        mFrame = inputImage;

        if (mOnFaceListener != null) {
            // The callback is replaced on every frame before run, so it always captures the
            // current flipCamera value and listener state.
            faceDetectorProcessor.setOnFaceProcessResult(new FaceDetectorProcessor.OnFaceProcessResult() {
                @Override
                public void result(MyArray<Face> faces) {
                    mGraphicOverlay.clear();

                    // A box is drawn only when exactly one face is found; zero or several faces
                    // leave the overlay empty, though the listener still receives the whole list.
                    if (faces.size() == 1) {
                        Face face = faces.get(0);

                        boolean recognized = face.isRecognized();
                        boolean emotionCheck = face.isEmotionCheck();

                        VisionGraphicOverlay.Graphic graphic = new VisionFaceGraphic(mGraphicOverlay,
                                face.getVisionFaceBoundingBox(flipCamera),
                                recognized,
                                emotionCheck);
                        mGraphicOverlay.add(graphic);
                    }

                    // Copying the field into a local means a listener cleared after this point is
                    // not read again inside the posted Runnable, so it cannot become null there.
                    final VisionCamera.OnFaceListener onFaceListener = mOnFaceListener;
                    if (onFaceListener != null) {
                        Manager.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onFaceListener.result(faces);
                            }
                        });
                    }
                }
            });
            faceDetectorProcessor.run(inputImage);
        } else {
            // Without a face listener, any previously drawn face box is removed.
            mGraphicOverlay.clear();
        }


        if (mOnBarcodeListener != null) {
            barcodeScannerProcessor.setOnBarcodeProcessResult(new BarcodeScannerProcessor.OnBarcodeProcessResult() {
                @Override
                public void result(MyArray<Barcode> barcodes) {
                    // Same local-copy pattern as the face path: the listener captured here is the
                    // one invoked on the handler.
                    final VisionCamera.OnBarcodeListener onBarcodeListener = mOnBarcodeListener;
                    if (onBarcodeListener != null) {
                        Manager.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onBarcodeListener.result(barcodes);
                            }
                        });
                    }
                }
            });
            barcodeScannerProcessor.run(inputImage);
        }

        return EMPTY_RESULT;
    }

    @Override
    public void release() {
        // Both processors are stopped after the base release, so no further callbacks are expected
        // from them.
        super.release();
        faceDetectorProcessor.stop();
        barcodeScannerProcessor.stop();
    }
}
