/*
 * Applies one transform to the current workspace and saves the result before returning it.
 */
package store.tastyplay.pdfpages

import kotlinx.coroutines.CoroutineScope

internal class NextWorkStep(
    private val transform: suspend (Workspace) -> Workspace,
    private val current: Workspace,
    private val store: WorkspaceStore
) : suspend (CoroutineScope) -> Workspace {
    override suspend fun invoke(scope: CoroutineScope): Workspace {
        val next = transform(current)
        // Because the write comes before the return, the stored workspace matches what the caller
        // receives.
        store.write(next)
        return next
    }
}
