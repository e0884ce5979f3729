/*
 * Binds one source to the range callback so it can run without arguments.
 */
package store.tastyplay.pdfpages

internal class SourceRangeAction(
    private val range: (Source) -> Unit,
    private val s: Source
) : () -> Unit {

    override fun invoke() {
        selectRange()
    }

    fun selectRange() {
        range(s)
    }
}
