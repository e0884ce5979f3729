/*
 * Binds one result to a remove callback as a no-argument action.
 */
package store.tastyplay.pdfpages

internal class ResultRemoveAction(
    private val remove: (Result) -> Unit,
    private val result: Result,
) : () -> Unit {
    override fun invoke() {
        remove(
            result,
        )
    }
}
