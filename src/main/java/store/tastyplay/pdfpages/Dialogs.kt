/*
 * Compose screens for a PDF page tool: a shared full-screen shell, a text field with Tab
 * navigation, dialogs for picking a page range, building a PDF or ZIP, previewing a page, lists of
 * results and help, and a licenses screen. Data comes in as parameters and goes out only through
 * callbacks; each screen keeps its own remembered state. Every dialog is built inside Editor,
 * whose ColumnScope lets a content area take Modifier.weight(1f) so the action button stays below
 * the scrolling area. The preview and licenses screens load on Dispatchers.IO through produceState
 * and show a placeholder until the value arrives.
 */
package store.tastyplay.pdfpages

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Back presses and the × button both call close, so a dialog is dismissed the same way either way.
 * Padding for safeDrawing and then the IME keeps the content clear of system bars and the soft
 * keyboard.
 */
@Composable
fun Editor(title: String, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BackHandler(onBack = close)
    Surface(Modifier.fillMaxSize(), color = paper) { Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding().padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { Text(title, Modifier.weight(1f), color = navy, fontSize = 25.sp, fontWeight = FontWeight.Bold); IconButton(close) { Text("×", fontSize = 33.sp, color = muted) } }
        HorizontalDivider(Modifier.padding(vertical = 12.dp)); content()
    } }
}

@Composable
fun Input(value: String, set: (String) -> Unit, label: String, number: Boolean = false) {
    // The handler is remembered per focus manager, so it is rebuilt only when that instance
    // changes.
    val focus = LocalFocusManager.current
    // Tab / Shift+Tab moves focus to the next / previous field
    val onTab: (KeyEvent) -> Boolean = remember(focus) { { event ->
        if (event.type != KeyEventType.KeyDown || event.key != Key.Tab) false else { focus.moveFocus(if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next); true }
    } }
    // The handler runs as a preview, before the field sees the key. On a Tab key-down it returns
    // true, which consumes the event so no tab character is typed; key-up and other keys return
    // false and pass through. The number flag changes only the keyboard type, not what text is
    // accepted.
    OutlinedTextField(value, set, Modifier.fillMaxWidth().onPreviewKeyEvent(onTab), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text), singleLine = true)
}

@Composable
fun RangeDialog(source: Source, busy: Boolean, close: () -> Unit, add: (List<Int>) -> Unit) {
    // Keyed on source.id, so switching to another source resets the field to the full range, for
    // example "1-12" for a 12-page source.
    var range by remember(source.id) { mutableStateOf("1-${source.pages}") }
    // Parsed on every recomposition; a thrown exception becomes a failure whose message is shown
    // under the field.
    val pages = runCatching { parseRange(range, source.pages) }
    // Input is capped at 2000 characters before it reaches state.
    Editor("Отобрать страницы", close) { Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) { Text(source.name, fontSize = 21.sp, fontWeight = FontWeight.Bold); Text(pageCount(source.pages), color = muted); Input(range, { range = it.take(2000) }, "Номера и диапазоны")
        Text("Например: 1-3, 7, 9. Обратный диапазон 5-2 меняет порядок. Повторяющиеся номера здесь выбираются один раз; дубликат можно добавить в сборке.", color = muted, fontSize = 13.sp)
        // On success the count of chosen pages is shown; otherwise the exception message, with a
        // fixed fallback text when the message is null.
        pages.onSuccess { Hero("${pageCount(it.size)} выбрано", "Они добавятся в конец текущей сборки. Исходник остаётся целым.", lime) }.onFailure { Text(it.message ?: "Проверьте диапазон", color = MaterialTheme.colorScheme.error) }
    }
        // getOrThrow is reached only when the button is enabled, and that requires
        // pages.isSuccess.
        Button({ add(pages.getOrThrow()) }, Modifier.fillMaxWidth().padding(top = 16.dp), enabled = pages.isSuccess && !busy) { Text("Добавить в сборку") } }
}

@Composable
fun BuildDialog(zip: Boolean, split: Boolean, pages: Int, close: () -> Unit, create: (String, Int) -> Unit) {
    // The default name is stamped once, at first composition. Locale.ROOT keeps the date digits
    // independent of the device locale.
    var name by remember { mutableStateOf("Сборка_${SimpleDateFormat("yyyyMMdd_HHmm", Locale.ROOT).format(Date())}") }
    // perFile is null for an empty field, since the field is stripped to digits and at most three
    // characters long.
    var parts by remember { mutableStateOf("1") }; val perFile = parts.toIntOrNull()
    Editor(if (zip) "Разделить в ZIP" else "Собрать новый PDF", close) { Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Hero(pageCount(pages), "Порядок и поворот берутся из вашей сборки. Текущие исходники не изменяются.", lime)
        Input(name, { name = it.take(120) }, "Имя результата")
        // The pages-per-file field is shown only in ZIP mode; outside it, parts keeps its default
        // of "1".
        if (zip) { Input(parts, { parts = it.filter(Char::isDigit).take(3) }, "Страниц в каждом PDF", number = true)
            // Ceiling division gives the part count: with pages = 10 and perFile = 3, (10 + 2) / 3
            // = 4 parts, the last holding one page.
            if (perFile != null && perFile in 1..300) Text("Получится ${(pages + perFile - 1) / perFile} частей. Внутри ZIP — 001.pdf, 002.pdf и далее. Последняя часть может быть короче.", color = muted, fontSize = 14.sp) }
        Text("${if (zip) "ZIP" else "PDF"} сначала сохранится в приложении. Затем выберите папку или отправьте файл системным меню.", color = muted, fontSize = 14.sp)
        Text("Создаётся новый документ. Закладки, активные ссылки и связи обсуждений не переносятся. Подписанные, защищённые PDF и интерактивные формы не обрабатываются.", color = muted, fontSize = 12.sp)
    }
        // split disables creation outright. ZIP mode also needs 1..300 pages per file, even though
        // the field accepts up to 999.
        val valid = !split && name.isNotBlank() && pages > 0 && (!zip || (perFile != null && perFile in 1..300))
        // The fallback of 1 applies only when perFile is null, which can happen only when zip is
        // false, because in ZIP mode the button is then disabled.
        Button({ create(name, perFile ?: 1) }, Modifier.fillMaxWidth().padding(top = 16.dp), enabled = valid) { Text(if (zip) "Создать ZIP со страницами" else "Создать PDF") } }
}

@Composable
fun PreviewDialog(preview: Preview, engine: PdfEngine, close: () -> Unit) {
    // index is reset whenever a different file or starting page is previewed. Zoom, pan offset and
    // error are keyed on index, so each page turn starts at 100% with no error.
    var index by remember(preview.file.path, preview.index) { mutableIntStateOf(preview.index) }; var zoom by remember(index) { mutableFloatStateOf(1f) }; var offset by remember(index) { mutableStateOf(Offset.Zero) }; var error by remember(index) { mutableStateOf<String?>(null) }
    // Loading restarts when the file path, page index or rotation changes. Until it finishes,
    // image is null and a spinner is shown.
    val image by produceState<Bitmap?>(null, preview.file.path, index, preview.rotate) { value = withContext(Dispatchers.IO) { runCatching {
        // postRotate and then postScale mean the page is rotated first and then mirrored
        // horizontally (x by -1) and/or flipped vertically (y by -1).
        engine.preview(preview.file, index, 0, true).run { val matrix = Matrix().apply { postRotate(preview.rotate.toFloat()); postScale(if (preview.mirror) -1f else 1f, if (preview.flip) -1f else 1f) }
            // createBitmap can return the source itself when no transform is needed. The rendered
            // source is recycled only when a new bitmap was made, which frees its memory without
            // destroying the one being displayed.
            Bitmap.createBitmap(this, 0, 0, width, height, matrix, true).also { if (it !== this && !isRecycled) recycle() } }
    }.onFailure { error = it.message }.getOrNull() } }
    // Zoom stays within 1..4, so 3.5 × 1.5 = 5.25 becomes 4. At exactly 1 the offset snaps back to
    // zero so the page recentres; otherwise pan adds up, limited to ±1600 on each axis.
    val state = rememberTransformableState { factor, pan, _ -> zoom = (zoom * factor).coerceIn(1f, 4f); offset = if (zoom == 1f) Offset.Zero else Offset((offset.x + pan.x).coerceIn(-1600f, 1600f), (offset.y + pan.y).coerceIn(-1600f, 1600f)) }
    Editor("Просмотр страницы", close) { Text(preview.title, color = navy, fontSize = 16.sp, fontWeight = FontWeight.Bold); Text("${index + 1} из ${preview.pages}", Modifier.padding(vertical = 8.dp), color = muted)
        Box(Modifier.weight(1f).fillMaxWidth().clipToBounds().transformable(state), contentAlignment = Alignment.Center) {
            // The image fills the box and is then scaled and translated on the graphics layer;
            // clipToBounds on the box keeps a zoomed page from drawing outside it.
            if (image != null) Image(image!!.asImageBitmap(), "Страница ${index + 1}", modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = zoom; scaleY = zoom; translationX = offset.x; translationY = offset.y })
            else if (error != null) Text("Не удалось показать страницу: $error", color = muted) else CircularProgressIndicator()
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The enabled checks keep index within 0..pages-1; the 100% button in between resets
            // only zoom and pan.
            OutlinedButton({ index -= 1 }, Modifier.weight(1f), enabled = index > 0) { Text("Назад", maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center) }
            TextButton({ zoom = 1f; offset = Offset.Zero }, Modifier.weight(1f)) { Text("100%", maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center) }
            OutlinedButton({ index += 1 }, Modifier.weight(1f), enabled = index < preview.pages - 1) { Text("Вперёд", maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center) } } }
}

@Composable
fun ResultsPage(workspace: Workspace, busy: Boolean, view: (Result) -> Unit, save: (Result) -> Unit, share: (Result) -> Unit, remove: (Result) -> Unit, files: () -> Unit) {
    // The header is always the first item.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) { item { Title("Мои PDF", "готовые файлы") }
        // With no results, a shared hero slot and a button to the files screen are shown instead;
        // the button is disabled while busy.
        if (workspace.results.isEmpty()) { item(content = DialogsSlots.resultHero); item { Button(files, Modifier.fillMaxWidth(), enabled = !busy) { Text("Перейти к файлам") } } }
        else { item { Hero("${workspace.results.size} результатов", "${bytesText(workspace.results.sumOf(Result::bytes))} остаются на телефоне. Перед удалением приложения сохраните нужные файлы.", lime) }
            // Newest first by creation time, with ids as stable keys so rows keep their state when
            // results are added or removed.
            val sorted = workspace.results.sortedWith(ResultsByCreatedDescending()); items(sorted.size, key = ResultsPageItemKey(Result::id, sorted)) { ResultsPageItem(sorted, busy, view, remove, save, share)(this, it) } } }
}

@Composable
fun HelpPage(workspace: Workspace, busy: Boolean, policy: () -> Unit, support: () -> Unit, licenses: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) { item { Title("Помощь и приватность", "локально") }
        // The counts are read from the workspace on each recomposition, so they follow sources,
        // assembly and results as they change.
        item { Hero("Остаётся на телефоне", "${workspace.sources.size} исходников · ${pageCount(workspace.assembly.size)} в сборке · ${workspace.results.size} результатов. PDF и пароли документов не отправляются. Интернет нужен только для оплаты и подтверждения доступа PRO.", lime) }
        item { HelpRow("📄", "Файлы", "Добавьте PDF из памяти или сделайте фото. Исходник не меняется при операциях.") }
        item { HelpRow("🧩", "Страницы", "Выбирайте, перетаскивайте за ручку, поворачивайте и зеркалите только в будущей сборке.") }
        item { HelpRow("⚙", "Задачи", "Отдельные PDF для каждой страницы, подготовка печатных блоков или несколько равных ZIP-частей.") }
        item { HelpRow("📦", "Результаты", "Сохраняйте, открывайте, передавайте по кнопке «Поделиться» или удаляйте ненужное.") }
        // All three links are disabled while busy.
        item { OutlinedButton(policy, Modifier.fillMaxWidth(), enabled = !busy) { Text("Политика конфиденциальности") }; TextButton(support, enabled = !busy) { Text("Написать в поддержку") }; TextButton(licenses, enabled = !busy) { Text("Лицензии открытых библиотек") } } }
}

@Composable
fun LicensesDialog(context: Context, close: () -> Unit) {
    // The initial empty string shows the loading text; if licensesText returns an empty string,
    // that text stays.
    val text by produceState("") { value = withContext(Dispatchers.IO) { licensesText(context) } }
    Editor("Открытые библиотеки", close) { Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Text("Обработка: PdfBox-Android 2.0.27.0 — порт Apache PDFBox. AndroidX и Kotlin. Лицензии и уведомления ниже.", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(18.dp))
        // The version line above is a fixed string and is not read from the library files.
        Text(text.ifEmpty { "Читаю лицензии…" }, color = muted, fontSize = 12.sp)
    } ; OutlinedButton(close, Modifier.fillMaxWidth()) { Text("Вернуться") } } }
