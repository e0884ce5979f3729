/*
 * Writes a result to the chosen URI through the activity's content resolver, passing the store's
 * value for that result and the result's bytes.
 */
package store.tastyplay.pdfpages

import android.net.Uri

internal class SavePdfTransform(
    private val activity: MainActivity,
    private val uri: Uri,
    private val store: WorkspaceStore,
    private val result: Result
) : suspend (Workspace) -> Workspace {
    override suspend fun invoke(workspace: Workspace): Workspace {
        DocumentExport.write(
            activity.contentResolver,
            uri,
            store.result(result),
            result.bytes
        )
        // The workspace passes through unchanged.
        return workspace
    }
}
