/*
 * Binds one result to a view callback as a no-argument action.
 */
package store.tastyplay.pdfpages

internal class ResultViewAction(
    private val view: (Result) -> Unit,
    private val result: Result,
) : () -> Unit {
    override fun invoke() {
        view(
            result,
        )
    }
}
