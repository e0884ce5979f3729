/*
 * Passes change a new list without every assembly page whose id equals ref's id.
 */
package store.tastyplay.pdfpages

class RemovePageAction(
  private val d: Workspace,
  private val ref: PageRef,
  private val change: (List<PageRef>) -> Unit
): () -> Unit {
  override fun invoke() {
    change(d.assembly.filter { it.id != ref.id })
  }
}
