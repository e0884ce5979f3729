package store.tastyplay.pdfpages

/** Load (and clean up) the workspace. */
fun loadWorkspace(store: WorkspaceStore, engine: PdfEngine): Workspace {
    val d = store.read()
    // Tidying runs on the freshly read workspace before scratch files are cleared.
    store.tidy(d)
    engine.cleanScratch()
    return d
}
