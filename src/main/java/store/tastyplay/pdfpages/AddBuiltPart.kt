package store.tastyplay.pdfpages

/** Build a file from the current assembly, passing the part only when zipping, and record the result. */
suspend fun addBuiltPart(
    workspace: Workspace,
    engine: PdfEngine,
    name: String,
    zip: Boolean,
    part: Int,
    report: suspend (String) -> Unit,
): Workspace = workspace.copy(
    results = workspace.results + engine.build(workspace, name, if (zip) part else null, report),
)
