/*
 * Stamps page numbers onto a PDFBox document and can password-protect it, as set by PdfProOptions.
 * Numbering appends a stream to each page before protection is attached. Offset and total number
 * this document as one slice of a longer sequence.
 */
package store.tastyplay.pdfpages

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.util.Matrix

fun applyProPdfOptions(document: PDDocument, options: PdfProOptions, offset: Int, total: Int) {
    // Offset counts earlier pages; offset 4 with 3 pages needs total of at least 7, giving labels
    // 5 / 7 to 7 / 7.
    require(offset >= 0 && offset + document.numberOfPages <= total)
    if (options.numberPages) {
        document.pages.forEachIndexed { index, page ->
            val box = page.cropBox
            require(box.width >= 72f && box.height >= 72f) {
                "Страница слишком мала для нумерации. Отключите номера или выберите другой PDF."
            }
            // Поворачиваем систему координат, чтобы номер оказался внизу видимой страницы.
            val matrix = when (page.rotation) {
                // Rotations other than 90, 180 and 270 use the unrotated matrix.
                90 -> Matrix(0f, 1f, -1f, 0f, box.lowerLeftX + box.width, box.lowerLeftY)
                180 -> Matrix(-1f, 0f, 0f, -1f, box.lowerLeftX + box.width, box.lowerLeftY + box.height)
                270 -> Matrix(0f, -1f, 1f, 0f, box.lowerLeftX, box.lowerLeftY + box.height)
                else -> Matrix(1f, 0f, 0f, 1f, box.lowerLeftX, box.lowerLeftY)
            }
            // Quarter-turned pages show the box height as their width.
            val width = if (page.rotation % 180 == 0) box.width else box.height
            val text = "${offset + index + 1} / $total"
            val font = PDType1Font.HELVETICA
            // Type 1 widths are thousandths of the font size, so 556 units at 10 points is 5.56
            // points.
            val textWidth = font.getStringWidth(text) / 1000f * 10f
            // The final true resets the graphics state so earlier page content cannot shift the
            // stamp.
            PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND,
                true, true).use { stream ->
                stream.saveGraphicsState()
                stream.transform(matrix)
                stream.setNonStrokingColor(255, 255, 255)
                val textLeft = (width - textWidth) / 2f
                // White backing pads the text 4 points each side and spans y 10 to 26, hiding
                // content beneath the number.
                stream.addRect(textLeft - 4f, 10f, textWidth + 8f, 16f)
                stream.fill()
                stream.setNonStrokingColor(35, 52, 65)
                stream.beginText()
                stream.setFont(font, 10f)
                stream.newLineAtOffset(textLeft, 14f)
                stream.showText(text)
                stream.endText()
                stream.restoreGraphicsState()
            }
        }
    }
    if (options.password.isNotEmpty()) {
        // One password serves as both owner and user password, with a default AccessPermission.
        val policy = StandardProtectionPolicy(options.password, options.password, AccessPermission())
        policy.encryptionKeyLength = 128
        policy.setPreferAES(true)
        document.protect(policy)
    }
}
