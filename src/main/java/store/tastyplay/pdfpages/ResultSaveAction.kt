/*
 * Binds one result to a save callback as a no-argument action.
 */
package store.tastyplay.pdfpages

internal class ResultSaveAction(
    private val save: (Result) -> Unit,
    private val result: Result,
) : () -> Unit {
    override fun invoke() {
        save(
            result,
        )
    }
}
