/*
 * Holds the imported sources, the ordered page list and the produced results.
 */
package store.tastyplay.pdfpages

data class Workspace(
    val sources: List<Source> = emptyList(),
    val assembly: List<PageRef> = emptyList(),
    val results: List<Result> = emptyList(),
)
