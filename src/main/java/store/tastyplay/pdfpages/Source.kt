/*
 * Metadata of an imported source file, including its SHA-256 digest string.
 */
package store.tastyplay.pdfpages

data class Source(
    val id: String = newId(),
    val name: String,
    val pages: Int,
    val bytes: Long,
    val sha256: String,
    val imported: Long = System.currentTimeMillis(),
    val comments: Int = 0
)
