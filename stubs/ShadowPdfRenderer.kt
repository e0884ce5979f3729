// Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer), whose native path
// is missing under Robolectric: pages are rendered by PDFBox and drawn into the target bitmap.
// Registered as shadows in robolectric.properties.
package store.tastyplay.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    private lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        document = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount() = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        // Unlike the platform's PdfRenderer, which throws IllegalStateException, this stub does
        // not check whether another page is still open.
        val page = Shadow.newInstanceOf(PdfRenderer.Page::class.java)
        Shadow.extract<ShadowPdfRendererPage>(page).let { it.document = document; it.index = index }
        return page
    }

    @Implementation
    fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    lateinit var document: PDDocument
    var index = 0
    // The page's size in points as shown, its /Rotate applied.
    private val size get() = document.getPage(index).let { page ->
        val box = page.cropBox
        if (page.rotation % 180 == 0) box.width to box.height else box.height to box.width
    }

    @Implementation
    fun getWidth() = size.first.toInt()

    @Implementation
    fun getHeight() = size.second.toInt()

    @Implementation
    fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // This stub ignores clip, transform and mode, unlike the platform, which applies clip and
        // transform and rejects an unknown mode.
        val image = PDFRenderer(document).renderImage(index, destination.width / size.first)
        Canvas(destination).drawBitmap(image, null, Rect(0, 0, destination.width, destination.height), null)
    }

    @Implementation
    fun close() {}
}
