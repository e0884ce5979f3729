/*
 * Swaps the page at position with the one before it in a copy of the assembly and passes the copy
 * to change.
 */
package store.tastyplay.pdfpages

class MoveUpAction(
  private val d: Workspace,
  private val position: Int,
  private val change: (List<PageRef>) -> Unit
): () -> Unit {
  override fun invoke() {
    val c = d.assembly.toMutableList()
    // position must be at least 1, or swap throws IndexOutOfBoundsException.
    java.util.Collections.swap(c, position, position - 1)
    change(c)
  }
}
