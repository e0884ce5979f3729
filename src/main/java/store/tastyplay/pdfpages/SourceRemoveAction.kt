/*
 * Binds one source to the remove callback as a no-argument action.
 */
package store.tastyplay.pdfpages

internal class SourceRemoveAction(private val remove: (Source) -> Unit, private val s: Source) : () -> Unit {
    override fun invoke() {
        remove(s)
    }
}
