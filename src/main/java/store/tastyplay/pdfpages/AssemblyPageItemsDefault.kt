/*
 * A function that takes any item, ignores it and always returns null.
 */
package store.tastyplay.pdfpages

object AssemblyPageItemsDefault : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
