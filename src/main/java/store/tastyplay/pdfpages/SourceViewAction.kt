/*
 * Binds one source to the view callback; calling invoke() or select() does the same thing.
 */
package store.tastyplay.pdfpages

internal class SourceViewAction(
    private val view: (Source) -> Unit,
    private val s: Source
) : () -> Unit {

    override fun invoke() {
        select()
    }

    fun select() {
        view(s)
    }
}
