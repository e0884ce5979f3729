package store.tastyplay.pdfpages

/** Key of the assembly list item at the given index. */
class AssemblyItemKey(private val key: (PageRef) -> Any, private val items: List<PageRef>) : (Int) -> Any? {
    /**
     * Maps a list position to the key built from that page; an index outside items throws
     * IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
