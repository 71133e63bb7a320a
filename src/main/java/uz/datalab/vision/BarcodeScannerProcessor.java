/*
 * Frames come in through run, which passes one to the ML Kit scanner only while no earlier scan is
 * pending. The busy flag mBarcodeWork is set before process is called and cleared by
 * BARCODE_COMPLETE when the task finishes, or at once when process throws. Results go to the
 * listener set through setOnBarcodeProcessResult, as a MyArray built from ML Kit's list. stop
 * closes the scanner.
 */
package uz.datalab.vision;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

import uz.mold.collection.MyArray;

/**
 * Runs ML Kit barcode scanning on one camera frame at a time and reports the barcodes it finds.
 */
public class BarcodeScannerProcessor {

    public interface OnBarcodeProcessResult {
        void result(MyArray<Barcode> barcodes);
    }

    private final BarcodeScanner barcodeScanner;
    @Nullable
    private volatile OnBarcodeProcessResult onBarcodeProcessResult;
    /**
     * Volatile so that the completion listener's clearing is seen by the thread that calls run.
     */
    private volatile boolean mBarcodeWork;

    public BarcodeScannerProcessor() {
        barcodeScanner = BarcodeScanning.getClient();
        mBarcodeWork = false;
    }

    public void stop() {
        barcodeScanner.close();
    }

    public void setOnBarcodeProcessResult(@Nullable OnBarcodeProcessResult onBarcodeProcessResult) {
        this.onBarcodeProcessResult = onBarcodeProcessResult;
    }

    private final OnCompleteListener<List<Barcode>> BARCODE_COMPLETE = new OnCompleteListener<List<Barcode>>() {
        @Override
        public void onComplete(@NonNull Task<List<Barcode>> task) {
            // Cleared before anything else, so a failed scan also lets the next frame through.
            mBarcodeWork = false;
            if (!task.isSuccessful()) {
                if (task.getException() != null) task.getException().printStackTrace();
                return;
            }

            List<Barcode> barcodes = task.getResult();
            // Read once, so a listener cleared at the same moment cannot turn null between the
            // check and the call.
            OnBarcodeProcessResult listener = onBarcodeProcessResult;
            // Frames without a barcode are not reported.
            if (listener != null && barcodes != null && !barcodes.isEmpty()) {
                listener.result(MyArray.from(barcodes));
            }
        }
    };

    /**
     * Drops incoming frames while one is still being scanned.
     */
    public void run(InputImage image) {
        if (mBarcodeWork) return;

        try {
            mBarcodeWork = true;
            barcodeScanner.process(image).addOnCompleteListener(BARCODE_COMPLETE);
        } catch (Exception e) {
            // When process throws, no completion ever comes, so the flag is cleared here;
            // otherwise every later frame would be dropped.
            mBarcodeWork = false;
            e.printStackTrace();
        }
    }
}
