/*
 * Renders one outlined card for an entry of the assembly list. invoke takes the page reference at
 * the index, finds the first source whose id matches it, and passes both, with the page's position
 * in the whole assembly, to AssemblyPageCardContent. If no source matches, it throws.
 */
package store.tastyplay.pdfpages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class AssemblyItemContent(
    private val items: List<PageRef>,
    private val d: Workspace,
    private val store: WorkspaceStore,
    private val engine: PdfEngine,
    private val busy: Boolean,
    private val view: (PageRef) -> Unit,
    private val change: (List<PageRef>) -> Unit
) {
    /** One card in the assembly list, for the page at the given index. */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ref = items[index]
        // indexOf gives the position in d.assembly rather than in items, and returns -1 when ref
        // is not there.
        val outer = d.assembly.indexOf(ref)
        for (element in d.sources) {
            if (element.id == ref.sourceId) {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    AssemblyPageCardContent(store, element, ref, engine, busy, view, outer, d, change)(this)
                }
                // Returning here stops at the first match, so a duplicate source id still yields
                // only one card.
                return
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
