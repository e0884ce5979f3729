package store.tastyplay.pdfpages

/** Remove a built file from the results list. */
fun withoutResult(workspace: Workspace, r: Result): Workspace =
    workspace.copy(results = workspace.results.filter { it.id != r.id })
