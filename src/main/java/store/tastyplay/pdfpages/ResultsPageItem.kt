/*
 * Draws one lazy list row: the result at the given index, inside a full-width outlined card whose
 * body comes from ResultsCardContent with the shared busy flag and callbacks.
 */
package store.tastyplay.pdfpages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class ResultsPageItem(
    private val items: List<Result>,
    private val busy: Boolean,
    private val view: (Result) -> Unit,
    private val remove: (Result) -> Unit,
    private val save: (Result) -> Unit,
    private val share: (Result) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        OutlinedCard(Modifier.fillMaxWidth()) {
            // Builds the card body and invokes it with the card's column scope.
            ResultsCardContent(result, busy, view, remove, save, share)(this)
        }
    }
}
