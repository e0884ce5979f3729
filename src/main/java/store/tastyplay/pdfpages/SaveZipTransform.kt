/*
 * Writes a result to the target URI through the activity's content resolver, passing the store's
 * value for that result and its bytes.
 */
package store.tastyplay.pdfpages

import android.net.Uri

internal class SaveZipTransform(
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
        // The workspace is returned unchanged.
        return workspace
    }
}
