/*
 * Runs the view callback on the page ref given at construction.
 */
package store.tastyplay.pdfpages

class OpenPageAction(
  private val view: (PageRef) -> Unit,
  private val ref: PageRef
): () -> Unit {
  override fun invoke() {
    view(ref)
  }
}
