/*
 * Fragment that shows one VisionCamera from its layout, starting the camera in onStart with the
 * configured preview size and stopping it in onStop. Its setters forward straight to the view.
 */
package uz.datalab.vision;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.Nullable;

import uz.mold.MoldFragment;

public class VisionCameraFragment extends MoldFragment {

    private VisionCamera mVisionView;
    /**
     * Read in onStart, so it must be set before the fragment starts; non-positive values become
     * 1000 in the view.
     */
    private int mPreviewSize = 1000;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(R.layout.v_camera_content);
        // The view exists only after this runs, and the listener setters also need the view's
        // onStart, which builds the detector.
        mVisionView = getView().findViewById(R.id.vision_camera);
    }

    public void setPreviewSize(int previewSize) {
        mPreviewSize = previewSize;
    }

    @Override
    public void onStart() {
        super.onStart();
        mVisionView.onStart(mPreviewSize);
    }

    public void setOnFaceListener(@Nullable VisionCamera.OnFaceListener listener) {
        mVisionView.setOnFaceListener(listener);
    }

    public void setOnBarcodeListener(@Nullable VisionCamera.OnBarcodeListener listener) {
        mVisionView.setOnBarcodeListener(listener);
    }

    public void setOnFaceRecognitionListener(@Nullable VisionCamera.OnFaceRecognitionListener listener) {
        mVisionView.setOnFaceRecognitionListener(listener);
    }

    public void setFaceMatchSimilarity(float matchSimilarity) {
        mVisionView.setFaceMatchSimilarity(matchSimilarity);
    }

    public void setCameraFacing(int cameraFacing) {
        mVisionView.setCameraFacing(cameraFacing);
    }

    public Bitmap getCurrentFrame() {
        return mVisionView.getCurrentFrame();
    }

    @Override
    public void onStop() {
        super.onStop();
        mVisionView.onStop();
    }

}
