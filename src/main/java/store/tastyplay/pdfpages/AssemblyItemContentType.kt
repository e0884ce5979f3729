package store.tastyplay.pdfpages

/** Content type of the assembly list item at the given index. */
class AssemblyItemContentType(private val contentType: (PageRef) -> Any?, private val items: List<PageRef>) : (Int) -> Any? {
    /**
     * Looks up the page at that position and returns its content type, which may be null.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
