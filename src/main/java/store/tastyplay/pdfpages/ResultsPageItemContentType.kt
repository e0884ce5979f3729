/*
 * Maps a list index to the content type of the result at that index.
 */
package store.tastyplay.pdfpages

class ResultsPageItemContentType(
    private val contentType: (Result) -> Any?,
    private val items: List<Result>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(
            items[index],
        )
    }

}
