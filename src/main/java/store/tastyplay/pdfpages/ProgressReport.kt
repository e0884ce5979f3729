/*
 * Puts one fixed progress message into Compose state when run as a coroutine-scoped step.
 */
package store.tastyplay.pdfpages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProgressReport(
    private val s: String,
    private val progress: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        setProgress(progress, s)
    }
}
