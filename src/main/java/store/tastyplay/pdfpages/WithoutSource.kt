package store.tastyplay.pdfpages

/** Remove an original from the sources list and drop its pages from the assembly. */
fun withoutSource(workspace: Workspace, s: Source): Workspace = workspace.copy(
    sources = workspace.sources.filter { it.id != s.id },
    assembly = workspace.assembly.filter { it.sourceId != s.id },
)
