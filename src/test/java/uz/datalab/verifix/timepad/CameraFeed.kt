// Test-side stand-in for the device camera: Robolectric's camera (ShadowCamera) under the real CameraSource,
// fed images as NV21 preview frames the way a front camera mounted at 270 degrees delivers them.
package uz.datalab.verifix.timepad

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.vision.CameraSource
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import uz.datalab.vision.VisionCamera

/** Starts the VisionCamera shown in the activity and feeds it frames from images. */
class CameraFeed(activity: Activity) {
    /**
     * Fails at once when the screen shows no VisionCamera.
     */
    private val view: VisionCamera = find(activity.window.decorView)!!
    private var next = 0

    init {
        // A front camera at 270 degrees; registered again before each start (setDisplayOrientation rewrites it).
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        val surface = (0 until view.childCount).map { view.getChildAt(it) }.first { it is SurfaceView } as SurfaceView
        // Robolectric's SurfaceView never creates its surface: tell VisionCamera that it exists.
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surface.holder) }
    }

    /** Sends one frame showing the image upright (null: an empty frame) on a plain background. */
    fun feed(image: Bitmap?) {
        val source = field(view, "mCameraSource") as CameraSource
        // CameraSource keeps its Camera in a private field, found here by its type.
        val camera = CameraSource::class.java.declaredFields.first { it.type == Camera::class.java }
            .apply { isAccessible = true }.get(source) as Camera
        val w = source.previewSize.width
        val h = source.previewSize.height
        // The upright frame is the sensor frame turned by 270 degrees, so the sensor holds it turned 90 degrees.
        val upright = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(upright)
        canvas.drawColor(BACKGROUND)
        if (image != null) {
            // The image fills 80% of the upright width, centred. With a 640x480 preview the
            // upright frame is 480x640 and the side is 384.
            val side = 0.8f * h
            val scale = side / maxOf(image.width, image.height)
            val iw = image.width * scale
            val ih = image.height * scale
            canvas.drawBitmap(image, null, RectF((h - iw) / 2, (w - ih) / 2, (h + iw) / 2, (w + ih) / 2), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        // Turning the h x w upright bitmap by 90 degrees gives the w x h sensor bitmap. The 270
        // degree mounting turns it back: 90 + 270 = 360.
        val sensor = Bitmap.createBitmap(upright, 0, 0, h, w, Matrix().apply { postRotate(90f) }, false)
        val argb = IntArray(w * h)
        sensor.getPixels(argb, 0, w, 0, 0, w, h)

        // Only CameraSource's own buffers are taken; they are used in turn.
        val buffers = shadowOf(camera).addedCallbackBuffers.distinct()
        // next counts across calls, so successive frames cycle through the distinct buffers.
        val nv21 = buffers[next++ % buffers.size]
        for (y in 0 until h) for (x in 0 until w) {
            val c = argb[y * w + x]
            val r = Color.red(c)
            val g = Color.green(c)
            val b = Color.blue(c)
            // BT.601 luma over 256: 77 + 150 + 29 = 256, and +128 rounds. White 255 stays 255.
            nv21[y * w + x] = ((77 * r + 150 * g + 29 * b + 128) shr 8).toByte()
            if (y % 2 == 0 && x % 2 == 0) {
                // One chroma row of w bytes for each two sensor rows, with V then U at even x: the
                // order VisionUtil reads. Each set of coefficients sums to 0, so the grey
                // background gives 128.
                val uv = w * h + (y / 2) * w + x
                nv21[uv] = (((128 * r - 107 * g - 21 * b) shr 8) + 128).coerceIn(0, 255).toByte()
                nv21[uv + 1] = (((-43 * r - 85 * g + 128 * b) shr 8) + 128).coerceIn(0, 255).toByte()
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21)
    }

    companion object {
        /** The background of the sample photos; the frame around the image is filled with it. */
        val BACKGROUND = Color.rgb(240, 240, 240)

        fun photo(file: File): Bitmap = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

        /** A QR code holding the text, black on white. */
        fun qrCode(text: String): Bitmap {
            // true in the matrix, indexed [x, y], is a dark module.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
            val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
            return bitmap
        }

        /**
         * Depth first: the first VisionCamera in the view tree.
         */
        private fun find(view: View): VisionCamera? = view as? VisionCamera
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

        private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
    }
}
