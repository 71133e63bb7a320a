/*
 * Runs ML Kit face detection on camera frames one at a time and gives the largest face an identity
 * string. run stores the frame and starts detection only when no earlier frame is still in flight.
 * The mFaceDetectWork busy flag is set there and cleared by the success job's always handler, the
 * cancel listener or the failure listener. On success, a job run through JobApi sorts the faces by
 * size and keeps one Face object per tracking id, retrying recognition on each frame until it
 * yields an id. It then reports that face, or an empty array, to OnFaceProcessResult. Recognition
 * goes through the external listener when one is set, otherwise through local Detect/Recognition
 * matching against stored vectors.
 */
package uz.datalab.vision;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.Comparator;
import java.util.List;

import uz.datalab.face.Detect;
import uz.datalab.face.FaceUtil;
import uz.datalab.face.Recognition;
import uz.datalab.face.Vector;
import uz.mold.collection.MyArray;
import uz.mold.collection.MyPredicate;
import uz.mold.dialog.Command;
import uz.mold.dialog.Dialog;
import uz.mold.job.JobApi;
import uz.mold.job.Promise;
import uz.mold.job.ShortJob;
import uz.mold.util.CharSequenceUtil;
import uz.mold.util.Util;

public class FaceDetectorProcessor {

    /**
     * Default match threshold: a stored vector counts as a match only if its similarity is at
     * least this value.
     */
    private float                                            mFaceMatchSimilarity          = .7f;
    @Nullable
    private VisionCamera.OnFaceRecognitionListener           mOnFaceRecognitionListener    = null;
    /**
     * Stays null unless Vision reports the model as downloaded at construction; while either model
     * is null, local recognition returns the empty string.
     */
    @Nullable
    private Detect                                           detection;
    @Nullable
    private Recognition                                      recognition;
    /**
     * The frame passed to the last accepted run call; since run never replaces it while busy, it
     * is the frame the success handler works on.
     */
    @Nullable
    private InputImage                                       mFrame;
    /**
     * May stay null; it is checked before every call.
     */
    private OnFaceProcessResult onFaceProcessResult;

    /**
     * Receives an empty array when no face is found, otherwise a one-element array holding the
     * tracked face.
     */
    interface OnFaceProcessResult {
        void result(MyArray<Face> fireBaseVisionFaceList);
    }
    
    private final FaceDetector                               faceDetector;
    public  void setFaceMatchSimilarity(float matchSimilarity) {
        mFaceMatchSimilarity = matchSimilarity;
    }

    /**
     * Converts the stored InputImage anew on each call; returns null before the first run.
     */
    public Bitmap getCurrentFrame() {
        if (mFrame == null) return null;

        return VisionUtil.getBitmapFromInputImage(mFrame);
    }

    /**
     * Success handler; its vectors cache and mCurTrackFace persist across frames, so the same
     * tracked face keeps its identity.
     */
    private final OnSuccessListener<List<com.google.mlkit.vision.face.Face>> FACE_SUCCESS = new OnSuccessListener<List<com.google.mlkit.vision.face.Face>>() {
        private final String                                                  EMPTY_TEXT = "";
        @NonNull
        private       MyArray<Vector>                                         vectors      = MyArray.emptyArray();
        @Nullable
        private       Face                               mCurTrackFace                   = null;

        // Runs the local detector on the crop, embeds it, and returns the vectorId of the best
        // stored vector reaching the threshold, or the empty string if nothing matches.
        private String faceRecognition(Bitmap croppedFace) {
            if (detection == null || recognition == null) return EMPTY_TEXT;

            // A mutable ARGB_8888 copy gives the pixel reader a known bitmap config, whatever the
            // crop's original format.
            croppedFace = croppedFace.copy(Bitmap.Config.ARGB_8888, true);
            String face_id;

            int    w    = croppedFace.getWidth();
            int    h    = croppedFace.getHeight();
            byte[] data = FaceUtil.getPixelsRGBA(croppedFace);

            MyArray<Detect.FaceInfo> faces = detection.detect(data, w, h, 4);
            if (faces.isEmpty()) return EMPTY_TEXT;

            MyArray<Vector> imageVectors = recognition.getVector(data, w, h, faces);
            if (imageVectors.isEmpty()) return EMPTY_TEXT;

            float  mostSimilarity = 0;
            Vector mostVector     = null;

            // Only the first embedding is compared, even if the detector finds several faces in
            // the crop.
            Vector imageVector = imageVectors.get(0);
            for (Vector v : vectors) {
                float similarity = recognition.match(v.vectors, imageVector.vectors);

                // The bar is the higher of the threshold and the best score so far, and >= lets a
                // tie replace it. With threshold 0.7 and scores 0.65, 0.8, 0.75, 0.8: the first is
                // skipped, the second is taken, the third is skipped and the fourth wins the tie.
                float topSimilarity = Math.max(mFaceMatchSimilarity, mostSimilarity);
                if (similarity >= topSimilarity) {
                    mostSimilarity = similarity;
                    mostVector = v;
                }
            }

            if (mostVector != null) {
                face_id = mostVector.vectorId;
            } else {
                face_id = EMPTY_TEXT;
            }

            return face_id;
        }

        @Override
        public void onSuccess(List<com.google.mlkit.vision.face.Face> resultFaces) {
            if (vectors.isEmpty()) {
                vectors = Vector.loadAllVectors(context);
            }

            JobApi.execute(new ShortJob<Object>() {
                @Override
                public Object execute() {

                    // Sorted largest first; only index 0 is ever used.
                    MyArray<com.google.mlkit.vision.face.Face> sortedFaces = MyArray.from(resultFaces).sort(SORT_DETECTION_FACE);
                    com.google.mlkit.vision.face.Face firebaseVisionFace = sortedFaces.isEmpty() ? null : sortedFaces.get(0);
                    if (firebaseVisionFace == null) {
                        // Clearing the tracked face means the next face to appear starts
                        // unrecognized.
                        mCurTrackFace = null;
                        if(onFaceProcessResult != null) {
                            onFaceProcessResult.result(MyArray.emptyArray());
                        }
                        return null;
                    }

                    // A new tracking id drops the old face so its identity is not carried over; a
                    // missing tracking id counts as -1.
                    if (mCurTrackFace != null && mCurTrackFace.trackId != Util.nvl(firebaseVisionFace.getTrackingId(), -1)) {
                        mCurTrackFace = null;
                    }

                    Bitmap currentFrame = getCurrentFrame();
                    // The frame centre is handed to Face alongside the detection.
                    final PointF center = new PointF(currentFrame.getWidth() / 2.f, currentFrame.getHeight() / 2f);
                    if (mCurTrackFace == null) {
                        mCurTrackFace = new Face(currentFrame, firebaseVisionFace, center);
                    }

                    // Once an id is found, recognition is skipped for the rest of this track.
                    if (!mCurTrackFace.isRecognized()) {
                        Bitmap faceCrop = VisionUtil.cropImage(currentFrame, mCurTrackFace.getBoundingBox(false));
                        faceCrop = VisionUtil.resizeByMaximum(faceCrop, 200);

                        String vectorId;
                        if (mOnFaceRecognitionListener != null) {
                            // An external listener replaces local matching entirely.
                            vectorId = mOnFaceRecognitionListener.recognition(faceCrop);
                        } else {
                            vectorId = faceRecognition(faceCrop);
                        }
                        mCurTrackFace.setVectorId(vectorId);
                        mCurTrackFace.setRecognized(!TextUtils.isEmpty(vectorId));
                    }
                    // Geometry is refreshed on every frame, even after recognition.
                    mCurTrackFace.setFirebaseVisionFace(firebaseVisionFace, center);

                    if(onFaceProcessResult != null) {
                        onFaceProcessResult.result(MyArray.from(mCurTrackFace));
                    }

                    return null;
                }
            }).fail(new Promise.OnFail() {
                @Override
                public void onFail(Throwable e) {
                    e.printStackTrace();
                }
            }).always(new Promise.OnAlways<Object>() {
                @Override
                public void onAlways(boolean success, Object result, Throwable e) {
                    // Clearing the flag in always unblocks run whether the job succeeded or threw.
                    mFaceDetectWork = false;
                }
            });
        }
    };

    /**
     * Without this, a cancelled task would leave run blocked for good.
     */
    private final OnCanceledListener FACE_CANCEL = new OnCanceledListener() {
        @Override
        public void onCanceled() {
            mFaceDetectWork = false;
        }
    };

    /**
     * Clears the busy flag and reports the error, showing at most one alert at a time.
     */
    private final OnFailureListener FACE_FAIL = new OnFailureListener() {
        boolean isShowDialog = false;

        private String getMessage(Exception e) {
            // Any message containing "download" maps to the localized face_detection_error string;
            // other errors show their raw message.
            boolean containsModel = CharSequenceUtil.containsIgnoreCase(e.getMessage(), "model to be downloaded");
            if (!containsModel) containsModel = CharSequenceUtil.containsIgnoreCase(e.getMessage(), "download");

            if (containsModel) {
                return context.getString(R.string.face_detection_error);
            } else {
                return Util.nvl(e.getMessage(), e.getLocalizedMessage());
            }
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            e.printStackTrace();
            mFaceDetectWork = false;
            // The flag is reset only by the dialog's OK button, so in the Toast branch only the
            // first failure is shown.
            if (isShowDialog) return;
            isShowDialog = true;

            if (context instanceof Activity) {
                Dialog.alert()
                        .cancelable(false)
                        .title(R.string.warning)
                        .message(getMessage(e))
                        .positive(R.string.ok, new Command() {
                            @Override
                            public void apply() {
                                isShowDialog = false;
                            }
                        })
                        .show((Activity) context);
            } else {
                Toast.makeText(context, getMessage(e), Toast.LENGTH_LONG).show();
            }
        }
    };

    // Largest face first
    private final Comparator<com.google.mlkit.vision.face.Face> SORT_DETECTION_FACE = new Comparator<com.google.mlkit.vision.face.Face>() {
        // The longer side of the bounding box, in pixels.
        private int getMaxPoint(com.google.mlkit.vision.face.Face firebaseVisionFace) {
            Rect rect = firebaseVisionFace.getBoundingBox();
            return Math.max(rect.right - rect.left, rect.bottom - rect.top);
        }

        @Override
        public int compare(com.google.mlkit.vision.face.Face face1, com.google.mlkit.vision.face.Face face2) {
            // The arguments are swapped to sort in descending order: sides of 120 and 80 put the
            // 120 face first.
            return MyPredicate.compare(getMaxPoint(face2), getMaxPoint(face1));
        }
    };

    private final Context                                                 context;
    /**
     * True while a frame is being detected or its result job is running.
     */
    private       boolean                                                 mFaceDetectWork;

    public FaceDetectorProcessor(Context context) {
        this.context = context;

        // Models are fetched only here; a download finishing later is not picked up by this
        // instance.
        if (Vision.isModelDownloaded()) {
            detection = Vision.getFaceDetection();
            recognition = Vision.getFaceRecognition();
        }

        // Tracking is enabled so getTrackingId can tie successive frames to the same Face.
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .enableTracking()
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                .build();
        faceDetector = FaceDetection.getClient(options);

        mFaceDetectWork = false;
    }

    /**
     * Closes the ML Kit client.
     */
    public void stop() {
        faceDetector.close();
    }

    public void setOnFaceProcessResult(OnFaceProcessResult onFaceProcessResult) {
        this.onFaceProcessResult = onFaceProcessResult;
    }

    public void setOnFaceRecognitionListener(@Nullable VisionCamera.OnFaceRecognitionListener listener) {
        mOnFaceRecognitionListener = listener;
    }

    /**
     * Frames that arrive while busy are dropped, not queued.
     */
    public void run(InputImage frame) {
        if (mFaceDetectWork) return;
        mFrame = frame;

        try {
            mFaceDetectWork = true;
            faceDetector.process(mFrame)
                    .addOnSuccessListener(FACE_SUCCESS)
                    .addOnFailureListener(FACE_FAIL)
                    .addOnCanceledListener(FACE_CANCEL);
        } catch (Exception e) {
            // If process throws synchronously, clearing the flag lets the next frame try again.
            mFaceDetectWork = false;
        }
    }

}
