/*
 * Loads the saved workspace on the IO dispatcher, then shows five tabs and their dialogs over it.
 * Every change goes through step, which runs a transform on the IO dispatcher and replaces the
 * held workspace only on success. Only one step runs at a time, tracked by job; while it runs the
 * controls are disabled and a blocking dialog offers cancel. When a step fails, the old workspace
 * is written back, and the store is tidied against whichever workspace is kept. File pickers, save
 * launchers and confirm dialogs all end by starting a step, and progress text reaches the busy
 * dialog through one shared state.
 */
package store.tastyplay.pdfpages

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Titles are in index order, and the when over tab below depends on it: 0 files, 1 assembly, 2
 * results, 3 PRO, and any other index help.
 */
private val tabs = listOf("Файлы", "Сборка", "Мои PDF", "PRO", "Помощь")

/** The new assembly, refused past the page limit. */
private fun assemble(workspace: Workspace, pages: List<PageRef>): Workspace {
    // The check runs before the copy, so an oversized list throws inside a step; step then shows
    // the message and the workspace stays as it was.
    require(pages.size <= MAX_ASSEMBLY) { "В сборке может быть до $MAX_ASSEMBLY страниц" }
    return workspace.copy(assembly = pages)
}

/** The app: the saved workspace, its tabs and dialogs; every change runs as one stored step. */
@Composable
internal fun PdfPagesApp(activity: MainActivity) {
    // remember keeps one store and one engine across recompositions, and the engine is built on
    // that same store.
    val store = remember { WorkspaceStore(activity) }
    val engine = remember { PdfEngine(activity, store) }
    val scope = rememberCoroutineScope()
    // A counter only: the retry button bumps it, which relaunches the LaunchedEffect keyed on it.
    var loads by remember { mutableIntStateOf(0) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var workspace by remember { mutableStateOf<Workspace?>(null) }
    // Success sets workspace, which swaps the spinner for the tabs; failure leaves workspace null
    // and shows the error with a retry button.
    LaunchedEffect(loads) {
        runCatching { withContext(Dispatchers.IO) { loadWorkspace(store, engine) } }
            .onSuccess { workspace = it }.onFailure { loadError = it.message ?: "Не удалось открыть проект" }
    }
    // Held as a State object rather than through a delegate, so report and the step's finally
    // block can write it from coroutines.
    val progress = remember { mutableStateOf("") }
    var job by remember { mutableStateOf<Job?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    // Only the tab is restored after recreation through rememberSaveable; open dialogs are lost,
    // and the workspace is loaded again.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var range by remember { mutableStateOf<Source?>(null) }
    // null means no build dialog; false asks for one PDF and true for parts in a ZIP, matching the
    // two buttons that set it.
    var build by remember { mutableStateOf<Boolean?>(null) }
    var preview by remember { mutableStateOf<Preview?>(null) }
    var licenses by remember { mutableStateOf(false) }
    // Remembers which result a save is for, since the launcher callback receives only the chosen
    // Uri.
    var saving by remember { mutableStateOf<Result?>(null) }
    val report: suspend (String) -> Unit = { s -> withContext(Dispatchers.Main) { ProgressReport(s, progress)(this) } }

    // Returns silently when nothing is loaded or a step is already running, so a second tap while
    // busy is dropped, not queued. done runs only after success, for example to close a dialog or
    // switch tabs.
    fun step(transform: suspend (Workspace) -> Workspace, done: () -> Unit = {}) {
        val current = workspace ?: return
        if (job != null) return
        // Started only once it is held as the running job, so a quick step's end can't come first.
        val started = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // runCatching also captures cancellation into next, so the cleanup below still
                // runs.
                val next = runCatching { withContext(Dispatchers.IO) { NextWorkStep(transform, current, store)(this) } }
                // NonCancellable lets the write-back and tidy finish even after the user cancels
                // the job.
                withContext(NonCancellable + Dispatchers.IO) {
                    // A failed or cancelled step leaves nothing of it saved or on disk.
                    if (next.isFailure) runCatching { store.write(current) }
                    // tidy gets the workspace being kept: the new one on success, the previous one
                    // otherwise.
                    store.tidy(next.getOrDefault(current))
                }
                // Cancellation shows no message; any other error shows its text or the fallback.
                next.onSuccess { workspace = it; done() }
                    .onFailure { if (it !is CancellationException) message = it.message ?: "Операция не выполнена" }
            } finally { job = null; progress.value = "" }
        }
        // Assigned before start, so busy is already true and the finally's job = null cannot run
        // before this assignment.
        job = started
        started.start()
    }
    // Opens the preview at the given page index and rotation; the defaults show the first page
    // unrotated.
    fun show(s: Source, index: Int = 0, rotate: Int = 0) { preview = Preview(store.source(s), s.pages, index, rotate, title = s.name) }
    // A failure to start the activity, such as no app to handle it, becomes a message instead of a
    // crash.
    fun open(intent: Intent) = runCatching { activity.startActivity(intent) }.onFailure { message = "Не удалось открыть: ${it.message}" }

    // An empty list means the picker was dismissed, so no step starts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) step(ImportFilesTransform(engine, uris, report))
    }
    // saving is read when the callback fires; a null uri, when the user backs out of the save,
    // starts nothing.
    val savePdf = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        saving?.let { if (uri != null) step(SavePdfTransform(activity, uri, store, it)) }
    }
    val saveZip = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        saving?.let { if (uri != null) step(SaveZipTransform(activity, uri, store, it)) }
    }
    val busy = job != null
    val ws = workspace
    // safeDrawing insets keep every screen and dialog host clear of system bars and cutouts.
    Box(Modifier.fillMaxSize().background(paper).windowInsetsPadding(WindowInsets.safeDrawing)) {
        if (ws == null) {
            Column(Modifier.align(Alignment.Center).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                val error = loadError
                // Shows the spinner while loading, or the error with retry; retry clears the
                // error, so the spinner returns.
                if (error == null) CircularProgressIndicator() else {
                    Text(error, color = navy, textAlign = TextAlign.Center)
                    Button({ loadError = null; loads++ }, content = MainActivitySlots.RepeatButtonText)
                }
            }
            // Leaves the Box early, so nothing below reads a missing workspace.
            return@Box
        }
        Column(Modifier.fillMaxSize()) {
            TabRow(tab, containerColor = paper) { tabs.forEachIndexed { i, title -> Tab(tab == i, { tab = i }) { Text(title, Modifier.padding(vertical = 14.dp), maxLines = 1, fontSize = 13.sp) } } }
            Box(Modifier.weight(1f)) { when (tab) {
                0 -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    item(content = MainActivitySlots.TitleItem)
                    item(content = MainActivitySlots.HeroSources)
                    item { Button({ picker.launch(arrayOf("application/pdf")) }, Modifier.fillMaxWidth(), enabled = !busy, content = MainActivitySlots.AddPdfButtonContent) }
                    item { OutlinedButton({ step({ addExampleSources(it, engine) }) }, Modifier.fillMaxWidth(), enabled = !busy, content = MainActivitySlots.OpenSampleButtonText) }
                    if (ws.sources.isNotEmpty()) item {
                        // Builds one PageRef per page of each source, in source order. For
                        // example, sources of 2 and 3 pages give 5 refs, indexes 0, 1 then 0, 1,
                        // 2. The result goes through assemble, so the limit applies, and the
                        // assembly tab opens only on success.
                        OutlinedButton({ step({ w -> assemble(w, w.sources.flatMap { s -> List(s.pages) { PageRef(sourceId = s.id, index = it) } }) }) { tab = 1 } },
                            Modifier.fillMaxWidth(), enabled = !busy, content = MainActivitySlots.CollectAllFilesButtonText)
                    }
                    // Keying cards by source id keeps each card's identity when sources are added
                    // or removed.
                    items(ws.sources, key = { it.id }) { s -> OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) {
                        Text(s.name, color = navy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("${pageCount(s.pages)} · ${bytesText(s.bytes)}", color = muted, fontSize = 13.sp)
                        Row {
                            TextButton(SourceRangeAction({ range = it }, s), enabled = !busy, content = MainActivitySlots.SelectPagesButton)
                            TextButton(SourceViewAction(::show, s), enabled = !busy, content = MainActivitySlots.ViewButtonText)
                        }
                        // Removal runs only after the confirm dialog is accepted.
                        TextButton(SourceRemoveAction({ source -> confirm = Confirm("Убрать локальную копию?", "«${source.name}» и его страницы в сборке будут убраны. Исходный файл не изменится.") { step({ withoutSource(it, source) }) } }, s),
                            enabled = !busy, content = MainActivitySlots.RemoveLocalCopyButtonText)
                    } } }
                    item(content = MainActivitySlots.LimitsItemText)
                }
                1 -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    item { Title("Сборка", "${pageCount(ws.assembly.size)} из $MAX_ASSEMBLY") }
                    if (ws.assembly.isEmpty()) {
                        item(content = MainActivitySlots.HeroStart)
                        item { Button({ tab = 0 }, Modifier.fillMaxWidth(), content = MainActivitySlots.ToSourceFilesButtonText) }
                    } else {
                        item { Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Button({ build = false }, Modifier.weight(1f), enabled = !busy, content = MainActivitySlots.CollectPdfButtonText)
                            OutlinedButton({ build = true }, Modifier.weight(1f), enabled = !busy, content = MainActivitySlots.SplitZipButtonText)
                        } }
                        // Finds the page's source by id; first throws if no source matches.
                        val view: (PageRef) -> Unit = { ref -> show(ws.sources.first { it.id == ref.sourceId }, ref.index, ref.rotate) }
                        // Every new page list from an item goes through assemble inside a step, so
                        // the page limit is checked there too.
                        val content = AssemblyItemContent(ws.assembly, ws, store, engine, busy, view) { pages -> step({ assemble(it, pages) }) }
                        // Item keys are PageRef ids, and lazy lists require keys to be unique, so
                        // duplicated pages need distinct ids.
                        items(ws.assembly.size, { ws.assembly[it].id }, AssemblyItemContentType(AssemblyPageItemsDefault, ws.assembly)) { content(this, it) }
                        item { TextButton({ confirm = Confirm("Очистить сборку?", "Все страницы уйдут из сборки. Исходники и готовые файлы останутся.") { step({ it.copy(assembly = emptyList()) }) } },
                            enabled = !busy, content = MainActivitySlots.ClearAssemblyButtonText) }
                        item(content = MainActivitySlots.NewPdfNoteText)
                    }
                }
                // Save picks the ZIP or PDF launcher from the result and suggests its name; saving
                // holds the result until the callback.
                2 -> ResultsPage(ws, busy, view = { preview = Preview(store.result(it), it.pages, title = it.name) },
                    save = { saving = it; (if (it.zip) saveZip else savePdf).launch(it.name) },
                    share = { r -> open(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(r.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "store.tastyplay.pdfpages.files", store.result(r))), r.name)) },
                    remove = { r -> confirm = Confirm("Удалить результат?", "«${r.name}» будет удалён с телефона.") { step({ withoutResult(it, r) }) } },
                    files = { tab = 0 })
                // The PRO build starts only through ProUi.guard; on success the results tab opens.
                3 -> PdfProToolsPage(ws, busy, activity) { name, part, options ->
                    ProUi.guard(activity, "Нумерация и пароль") { step({ addBuildResult(it, engine, name, part, report, options) }) { tab = 2 } }
                }
                else -> HelpPage(ws, busy, policy = { open(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/apps-pay/privacy"))) },
                    support = { open(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example")).putExtra(Intent.EXTRA_SUBJECT, "PDF по страницам")) },
                    licenses = { licenses = true })
            } }
            // The message bar stays until it is closed or replaced by the next error.
            message?.let { text -> Surface(Modifier.fillMaxWidth(), color = navy) { Row(Modifier.padding(start = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text, Modifier.weight(1f)); IconButton({ message = null }, content = MainActivitySlots.HideMessageIcon)
            } } }
        }
        // Chosen pages are appended after the current assembly, not replacing it, and the assembly
        // tab opens on success.
        range?.let { s -> RangeDialog(s, busy, { range = null }) { pages -> step({ assemble(it, it.assembly + pages.map { i -> PageRef(sourceId = s.id, index = i) }) }) { range = null; tab = 1 } } }
        // The zip flag that opened the dialog is passed on, so the part is built as the kind the
        // user picked.
        build?.let { zip -> BuildDialog(zip, busy, ws.assembly.size, { build = null }) { name, part -> step({ addBuiltPart(it, engine, name, zip, part, report) }) { build = null; tab = 2 } } }
        preview?.let { PreviewDialog(it, engine) { preview = null } }
        if (licenses) LicensesDialog(activity) { licenses = false }
    }
    // confirm is cleared before the action runs, so the dialog closes even when step drops the
    // action because a job is running.
    confirm?.let { c -> AlertDialog({ confirm = null }, { TextButton({ confirm = null; c.action() }, content = MainActivitySlots.ContinueTextButtonText) },
        dismissButton = { TextButton({ confirm = null }, content = MainActivitySlots.CancelButtonText) }, title = { Text(c.title) }, text = { Text(c.text) }) }
    // The empty dismiss handler keeps this dialog up on outside taps; only cancel ends the job,
    // and step's finally then clears job and progress.
    if (busy) AlertDialog({}, { TextButton({ job?.cancel() }, content = MainActivitySlots.CancelOperationText) }, title = MainActivitySlots.WorkOnPhoneText,
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text(progress.value) } })
}
