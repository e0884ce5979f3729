/*
 * Turns matching pages a further 90 degrees, wrapping at 360 (270 becomes 0), and passes the
 * mapped list to change.
 */
package store.tastyplay.pdfpages

class RotatePageAction(
  private val change: (List<PageRef>) -> Unit,
  private val d: Workspace,
  private val ref: PageRef
): () -> Unit {
  override fun invoke() {
    change(d.assembly.map { if (it.id == ref.id) it.copy(rotate = (it.rotate + 90) % 360) else it })
  }
}
