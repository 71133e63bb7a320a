package uz.datalab.verifix.timepad

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.response.PersonResult

class FaceIdentifyTest : AppTestBase() {

    /** Loads the settings as the app does and identifies the face with their group_id and server_url, off the main thread. */
    private fun identify(face: Bitmap): PersonResult? = Executors.newSingleThreadExecutor().submit<PersonResult?> {
        val settings = ScanRestApi.getInstance(server.url()).loadSettings(PrefApi.user!!.token).execute().body()!!
        assertEquals(server.url(), settings.visionUrl)
        var found: PersonResult? = null
        VerifixRestApi.faceRecognition(settings.companyId, settings.visionUrl, face) { person, error ->
            assertNull(error)
            found = person
        }
        found
    }.get()

    @Test
    fun knownFaceGivesItsPersonAndOtherFaceGivesNull() {
        storeUser()
        val photo = File("stubs/server/data/photos/anna_red_circle.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val crop = Bitmap.createScaledBitmap(Bitmap.createBitmap(photo, 40, 60, 700, 700), 320, 320, true)

        val anna = identify(crop)!!
        assertEquals(true, anna.find)
        assertEquals("Anna Karimova", anna.name)
        assertEquals("1001", anna.person_id)

        val ring = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)
        Canvas(ring).apply {
            drawColor(photo.getPixel(0, 0))
            drawCircle(160f, 160f, 100f, Paint().apply { style = Paint.Style.STROKE; strokeWidth = 50f; color = Color.DKGRAY })
        }
        assertNull(identify(ring))
    }
}
