/*
 * Renders one entry of the page assembly as a card: a clickable thumbnail with text labels above a
 * row of edit buttons. Nothing is changed here directly; the thumbnail hands its page reference to
 * view, and each edit button builds an action from the workspace, which passes a new page list to
 * change. Every control is disabled while busy is true, so no edit or page view can start during
 * ongoing work.
 */
package store.tastyplay.pdfpages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Position is the entry's zero-based index in workspace.assembly; it drives both the numbered
 * label and the bounds of the move buttons.
 */
internal class AssemblyPageCardContent(
    private val store: WorkspaceStore,
    private val source: Source,
    private val ref: PageRef,
    private val engine: PdfEngine,
    private val busy: Boolean,
    private val view: (PageRef) -> Unit,
    private val position: Int,
    private val workspace: Workspace,
    private val change: (List<PageRef>) -> Unit
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each handler is wrapped in remember keyed on its inputs, so a new action object
                // is built only when those inputs change and stays the same across recompositions.
                Thumbnail(store.source(source), ref.index, ref.rotate, engine, Modifier.width(68.dp).height(95.dp).clickable(enabled = !busy, onClick = remember(view, ref) { OpenPageAction(view, ref) }))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Both numbers are shown one-based, so position 0 holding page index 4 shows 1
                    // before the text and 5 after it.
                    Text("${position + 1}. \u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430 ${ref.index + 1}", color = navy, fontWeight = FontWeight.Bold)
                    Text(source.name, color = muted, fontSize = 12.sp)
                    Text("\u041f\u043e\u0432\u043e\u0440\u043e\u0442: ${ref.rotate}\u00b0", color = muted, fontSize = 12.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Move up is disabled at position 0 and move down at assembly.lastIndex; with
                // three pages, position 2 can only move up.
                IconButton(onClick = remember(workspace, position, change) { MoveUpAction(workspace, position, change) }, enabled = !busy && position > 0, content = MainActivitySlots.MoveUpIcon)
                IconButton(onClick = remember(workspace, position, change) { MoveDownAction(workspace, position, change) }, enabled = !busy && position < workspace.assembly.lastIndex, content = MainActivitySlots.MoveDownIcon)
                IconButton(onClick = remember(change, workspace, ref) { RemovePageAction(workspace, ref, change) }, enabled = !busy, content = MainActivitySlots.RemovePageIcon)
                // Duplicating is only allowed while the assembly holds fewer than 300 pages
                IconButton(onClick = remember(workspace, position, ref, change) { DuplicatePageAction(workspace, position, ref, change) }, enabled = !busy && workspace.assembly.size < MAX_ASSEMBLY, content = MainActivitySlots.DuplicateIcon)
                // Remove and rotate get ref but not position, and unlike the move buttons they are
                // enabled at any position when not busy.
                IconButton(onClick = remember(change, workspace, ref) { RotatePageAction(change, workspace, ref) }, enabled = !busy, content = MainActivitySlots.RotateIcon)
            }
        }
    }

}
