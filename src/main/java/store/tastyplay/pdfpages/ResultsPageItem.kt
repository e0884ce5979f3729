package store.tastyplay.pdfpages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier

/**
 * Renders one result row as a full-width outlined card whose actions are bound to that row's
 * result.
 */
class ResultsPageItem(
    private val `$items`: List<Result>,
    private val `$busy`: Boolean,
    private val `$view`: (Result) -> Unit,
    private val `$remove`: (Result) -> Unit,
    private val `$save`: (Result) -> Unit,
    private val `$share`: (Result) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // Bits 0x6 track the item scope and 0x30 the index; they are checked only when the caller
        // left them unset.
        if (`$changed` and 0x6 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 0x4 else 0x2)
        }
        if (`$changed` and 0x30 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 0x20 else 0x10)
        }
        // 0x92 means neither argument changed, so a skipping composer reuses the previous output.
        if (`$dirty` and 0x93 == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(
            -632812321,
            `$dirty`,
            -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
        )
        // Throws if index is outside items, so the list size must match the item count.
        val result = `$items`[index]
        // The replace group keeps this card's slots apart from those of other rows.
        `$composer`.startReplaceGroup(1934649326)
        sourceInformation(`$composer`, "C*100@8404L1449,100@8366L1487:Dialogs.kt#xs9gby")
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            content = rememberComposableLambda(
                -1556200206,
                true,
                ResultCardContent(
                    result,
                    `$busy`,
                    `$view`,
                    `$remove`,
                    `$save`,
                    `$share`,
                ),
                `$composer`,
                54,
            ),
            `$composer` = `$composer`,
            `$changed` = 196614,
            `$default` = 30,
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
