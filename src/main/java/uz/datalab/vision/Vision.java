package uz.datalab.vision;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.io.File;
import java.io.IOException;

import uz.datalab.face.Detect;
import uz.datalab.face.FaceUtil;
import uz.datalab.face.Recognition;
import uz.datalab.face.Vector;
import uz.mold.collection.MyArray;

/**
 * Holds the face engine of the app: the detection and recognition models, loaded once from the
 * model folder by init.
 */
public class Vision {

    /**
     * The files that the face engine reads from the model folder.
     */
    private static final String[] MODEL_FILES = {
            "det1.bin", "det2.bin", "det3.bin",
            "det1.param", "det2.param", "det3.param",
            "mobilefacenet.param", "mobilefacenet.bin"
    };

    public interface OnLoadModel {
        /**
         * Puts the model files into FaceUtil.getModelFolder. Returns false when that failed.
         */
        boolean downloadModels();
    }

    public interface OnPrepareVector {
        void onPrepareVectors(MyArray<Vector> adapter);
    }

    @Nullable
    private static volatile Detect      sFaceDetection   = null;
    @Nullable
    private static volatile Recognition sFaceRecognition = null;

    /**
     * Runs on the calling thread, so the engine is ready when it returns: models missing from the
     * model folder are fetched by loadModel first. Without the models the engine stays unloaded
     * and isModelDownloaded returns false. The stored vectors are handed to onPrepareVector in
     * either case.
     */
    public static synchronized void init(Context context, OnLoadModel loadModel, OnPrepareVector onPrepareVector) {
        // ML Kit's InputImage needs its context; on a device its own provider has already set it.
        MlKitContext.initializeIfNeeded(context.getApplicationContext());

        // Models that are already loaded are kept. A later call only reads the vectors again.
        if (sFaceDetection == null || sFaceRecognition == null) {
            File modelFolder = new File(FaceUtil.getModelFolder(context));
            if (!hasModelFiles(modelFolder)) {
                // The return value is not used. The folder is checked again instead, so a false
                // return and a partial download both leave the engine unloaded.
                loadModel.downloadModels();
            }

            if (hasModelFiles(modelFolder)) {
                try {
                    // Both models are set together. On failure both are cleared, so
                    // isModelDownloaded never sees only one of them.
                    sFaceDetection = new Detect(modelFolder);
                    sFaceRecognition = new Recognition(modelFolder);
                } catch (IOException e) {
                    e.printStackTrace();
                    sFaceDetection = null;
                    sFaceRecognition = null;
                }
            }
        }

        if (onPrepareVector != null) {
            // The vectors are read on every call, even when the models are missing.
            onPrepareVector.onPrepareVectors(Vector.loadAllVectors(context));
        }
    }

    private static boolean hasModelFiles(File modelFolder) {
        for (String name : MODEL_FILES) {
            // A missing file, or a folder of the same name, counts as absent. File sizes are not
            // checked.
            if (!new File(modelFolder, name).isFile()) return false;
        }
        return true;
    }

    /**
     * True once init has loaded the detection and recognition models.
     */
    public static boolean isModelDownloaded() {
        return sFaceDetection != null && sFaceRecognition != null;
    }

    /**
     * Throws IllegalStateException while the models are not loaded.
     */
    @NonNull
    public static Detect getFaceDetection() {
        // The volatile field is read once, so the check and the return see the same value.
        Detect detection = sFaceDetection;
        if (detection == null) {
            throw new IllegalStateException("Face detection model is not loaded");
        }
        return detection;
    }

    /**
     * Throws IllegalStateException while the models are not loaded.
     */
    @NonNull
    public static Recognition getFaceRecognition() {
        Recognition recognition = sFaceRecognition;
        if (recognition == null) {
            throw new IllegalStateException("Face recognition model is not loaded");
        }
        return recognition;
    }
}
