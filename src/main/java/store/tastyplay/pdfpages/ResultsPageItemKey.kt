/*
 * Maps a list index to the key of the result at that index.
 */
package store.tastyplay.pdfpages

class ResultsPageItemKey(
    private val key: (Result) -> Any,
    private val items: List<Result>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(
            items[index],
        )
    }

}
