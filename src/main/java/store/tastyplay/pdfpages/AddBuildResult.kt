package store.tastyplay.pdfpages

/** Build a file from the current assembly and record the result. */
suspend fun addBuildResult(
    workspace: Workspace,
    engine: PdfEngine,
    name: String,
    part: Int?,
    report: suspend (String) -> Unit,
    pro: PdfProOptions,
): Workspace = workspace.copy(results = workspace.results + engine.build(workspace, name, part, report, pro))
