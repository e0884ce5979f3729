// Stand-in for the platform's PDF writer (android.graphics.pdf.PdfDocument), which has no native
// peer under Robolectric: each page's canvas draws into a bitmap, and writeTo hands the pages to
// PDFBox as image pages. Registered as a shadow in robolectric.properties.
package store.tastyplay.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Bitmap? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // Unlike the platform's PdfDocument, which throws IllegalStateException, this stub does
        // not check that the previous page was finished.
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        current = bitmap
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) { pages += page.info to current!! }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            pages.forEach { (info, bitmap) ->
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())); doc.addPage(page)
                // Each page becomes a JPEG image, so drawn text and vectors end up as lossy pixels
                // here, unlike the platform writer.
                val image = JPEGFactory.createFromImage(doc, bitmap)
                PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f, info.pageWidth.toFloat(), info.pageHeight.toFloat()) }
            }
            doc.save(out)
        }
    }

    @Implementation
    fun close() {}
}
