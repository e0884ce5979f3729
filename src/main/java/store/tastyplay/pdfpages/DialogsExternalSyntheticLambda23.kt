package store.tastyplay.pdfpages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Holds the values captured for an ElevatedCard body and forwards them, with the card's column
 * scope, composer and change flags, to dialogColumnContent.
 */
class DialogsExternalSyntheticLambda23(
    private val owner: Any?,
    private val busy: Boolean,
    private val onChange: Function1<*, *>,
    private val source: Source,
    private val state: MutableState<*>,
) : Function3<ColumnScope, Composer, Int, Any?> {
    override fun invoke(
        p1: ColumnScope,
        p2: Composer,
        p3: Int,
    ): Any? = dialogColumnContent(
        owner = this.owner,
        busy = this.busy,
        onChange = this.onChange,
        source = this.source,
        state = this.state,
        `$this$ElevatedCard` = p1,
        `$composer` = p2,
        `$changed` = p3,
    )
}
