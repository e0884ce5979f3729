package store.tastyplay.pdfpages

import kotlin.jvm.internal.Lambda

/** Content type of the assembly list item at the given index. */
class `AssemblyItemContentType`(private val contentType: Function1<PageRef, Any?>, private val items: List<PageRef>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Looks up the page at that position and returns its content type, which may be null.
     */
    override operator fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items.get(index))
    }
}
