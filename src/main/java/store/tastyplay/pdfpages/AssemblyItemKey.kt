package store.tastyplay.pdfpages

import kotlin.jvm.internal.Lambda

/** Key of the assembly list item at the given index. */
class `AssemblyItemKey`(private val key: Function1<PageRef, Any>, private val items: List<PageRef>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps a list position to the key built from that page; an index outside items throws
     * IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? {
        return this.key.invoke(this.items.get(index))
    }
}
