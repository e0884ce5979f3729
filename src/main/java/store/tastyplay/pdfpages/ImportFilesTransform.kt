/*
 * Runs a file import as a workspace step, appending what the engine imports from the URIs to the
 * workspace's sources.
 */
package store.tastyplay.pdfpages

import android.net.Uri

internal class ImportFilesTransform(
    private val engine: PdfEngine,
    private val uris: List<Uri>,
    private val report: suspend (String) -> Unit
) : suspend (Workspace) -> Workspace {
    override suspend fun invoke(workspace: Workspace): Workspace {
        return workspace.copy(
            sources = workspace.sources + engine.import(uris, workspace, report)
        )
    }
}
