// Stand-in for ML Kit barcode scanning (the served 17.x scanner is native code that cannot load on a
// JVM): reads QR codes from an InputImage's grey plane with ZXing (com.google.zxing:core) on a
// background thread. Written from the project's callers.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BarcodeScanner {

    /** Scanning runs here; listeners added without an executor run on the main thread, as with ML Kit. */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "barcode-scanning");
        thread.setDaemon(true);
        return thread;
    });

    private static final Map<DecodeHintType, Object> HINTS = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> scan(image));
    }

    /** Holds no native resources: nothing to release. */
    public void close() {
    }

    private static List<Barcode> scan(InputImage image) {
        int w = image.getWidth(), h = image.getHeight();
        ByteBuffer buffer = image.getByteBuffer();
        // Images without a byte buffer, such as bitmaps, fail the task here; ML Kit scans them
        // too.
        if (buffer == null) throw new IllegalArgumentException("Only byte buffer images are supported");
        // NV21 and YV12 both start with the w x h grey (Y) plane.
        byte[] grey = new byte[w * h];
        ByteBuffer plane = buffer.duplicate();
        plane.rewind();
        plane.get(grey);

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(grey, w, h, 0, 0, w, h, false)));
        try {
            // Reads one QR code only; ML Kit's default client reports every code of all formats.
            Result result = new QRCodeReader().decode(bitmap, HINTS);
            List<Barcode> barcodes = new ArrayList<>(1);
            barcodes.add(new Barcode(result.getText()));
            return barcodes;
        } catch (ReaderException e) {
            return Collections.emptyList();
        }
    }
}
