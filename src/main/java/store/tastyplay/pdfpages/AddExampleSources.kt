package store.tastyplay.pdfpages

/** Add the example sources to the workspace. */
suspend fun addExampleSources(workspace: Workspace, engine: PdfEngine): Workspace =
    workspace.copy(sources = workspace.sources + engine.example(workspace))
