/*
 * Binds one result to a share callback as a no-argument action.
 */
package store.tastyplay.pdfpages

internal class ResultShareAction(
    private val share: (Result) -> Unit,
    private val result: Result,
) : () -> Unit {
    override fun invoke() {
        share(
            result,
        )
    }
}
