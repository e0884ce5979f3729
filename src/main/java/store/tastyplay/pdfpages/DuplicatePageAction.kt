/*
 * Copies the workspace assembly, inserts ref with an id from newId() at position + 1, and passes
 * the result to change; the assembly itself stays untouched.
 */
package store.tastyplay.pdfpages

class DuplicatePageAction(
  private val d: Workspace,
  private val position: Int,
  private val ref: PageRef,
  private val change: (List<PageRef>) -> Unit
): () -> Unit {
  override fun invoke() {
    val c = d.assembly.toMutableList()
    c.add(position + 1, ref.copy(id = newId()))
    change(c)
  }
}
