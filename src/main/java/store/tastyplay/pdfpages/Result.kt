/*
 * Metadata of one produced output, a PDF or a zip archive.
 */
package store.tastyplay.pdfpages

data class Result(
    val id: String = newId(),
    val name: String,
    val pages: Int,
    val bytes: Long,
    val zip: Boolean = false,
    val created: Long = System.currentTimeMillis(),
    val protectedWithPassword: Boolean = false,
    val numbered: Boolean = false
) {
    /**
     * The zip flag picks both extension and MIME type together.
     */
    val extension get() = if (zip) "zip" else "pdf"
    val mime get() = if (zip) "application/zip" else "application/pdf"
}
