/*
 * Refers to one page of a source by sourceId, index and rotate.
 */
package store.tastyplay.pdfpages

data class PageRef(
    val id: String = newId(),
    val sourceId: String,
    val index: Int,
    val rotate: Int = 0,
)
