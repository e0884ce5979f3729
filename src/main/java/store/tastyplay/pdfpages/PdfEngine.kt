/*
 * Imports picked PDFs into workspace storage, builds a three-page demo PDF, assembles chosen pages
 * into one PDF or a zip of numbered parts, and renders page previews. Imported and generated
 * sources go through inspect, which hashes each file and rejects documents it cannot rebuild page
 * by page. build drives writePdf, which calls copyPage once per page. Each output is written to a
 * temporary file, checked, synced and renamed. The scratch directory is shared by PDFBox temp
 * buffers and per-part files. The preview cache is guarded by synchronizing on it, because preview
 * runs outside any lock.
 */
package store.tastyplay.pdfpages

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.LruCache
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFCloneUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.max
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class PdfEngine(private val context: Context, private val store: WorkspaceStore) {
    /**
     * Created at construction; memory() points PDFBox temp files here and build writes each split
     * part here before zipping it, and cleanScratch empties it.
     */
    private val scratch = File(context.cacheDir, "pdf-pages-work").apply { mkdirs() }
    // Rendered page previews, sized by bitmap bytes.
    private val previews = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        // The LRU limit counts bytes, not entries. A 420x594 ARGB_8888 preview is 420*594*4 =
        // 997,920 bytes, so about 33 such previews fit in 32 MiB before the least recently used
        // are evicted.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * PDFBox on Android needs its resource loader initialised before any document is loaded, so it
     * runs once per engine.
     */
    init { PDFBoxResourceLoader.init(context.applicationContext) }

    /**
     * Each call returns a fresh setting: up to 8 MiB of document buffers stay in memory and the
     * rest spills to temp files in scratch.
     */
    private fun memory() = MemoryUsageSetting.setupMixed(8L * 1024 * 1024).setTempDir(scratch)
    private fun load(file: File) = PDDocument.load(file, memory())

    /**
     * Hashes the whole file in 32 KiB chunks, then loads it and rejects, via require
     * (IllegalArgumentException), encrypted files, page counts outside the range, signed files,
     * forms and widget annotations. It does not delete the file; callers do that on failure.
     */
    private fun inspect(file: File, id: String, name: String): Source {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte, so a SHA-256 checksum is 64 characters; a byte 0x0a
        // becomes "0a".
        val checksum = digest.digest().joinToString("") { "%02x".format(it) }
        return load(file).use { document ->
            require(!document.isEncrypted) { "PDF с защитой или паролем не поддерживается. Исходник не изменён." }
            require(document.numberOfPages in 1..MAX_SOURCE_PAGES) { "В одном PDF должно быть от 1 до 300 страниц." }
            require(document.signatureDictionaries.isEmpty()) { "PDF с цифровой подписью не обрабатывается: нужен отдельный обычный PDF." }
            val acroForm = document.documentCatalog.acroForm
            // An AcroForm dictionary is tolerated only when it has no fields and no XFA entry.
            require(acroForm == null || (acroForm.fields.isEmpty() &&
                acroForm.cosObject.containsKey(COSName.getPDFName("XFA")).not())) {
                "Интерактивные формы PDF не поддерживаются. Сначала сохраните их как обычные страницы."
            }
            var annotations = 0
            document.pages.forEach { page ->
                require(page.annotations.none { it.subtype == "Widget" }) {
                    "PDF содержит поля интерактивной формы."
                }
                // Link annotations are not counted because copyPage drops them, as it also drops
                // Popup and Widget.
                annotations += page.annotations.count { it.subtype != "Link" }
            }
            // The display name is cut to 200 characters; the file length is the size already
            // copied.
            Source(id, name.take(200), document.numberOfPages, file.length(), checksum, System.currentTimeMillis(),
                annotations)
        }
    }

    /**
     * All or nothing: every destination created in this call is deleted if any step fails or the
     * coroutine is cancelled, including files that had already passed inspection. The returned
     * sources are not added to existing here.
     */
    suspend fun import(uris: List<Uri>, existing: Workspace, progress: suspend (String) -> Unit): List<Source> {
        require(uris.isNotEmpty() && existing.sources.size + uris.size <= MAX_SOURCES) { "Можно хранить до 20 исходных PDF." }
        val created = mutableListOf<Source>()
        val paths = mutableListOf<File>()
        // Starts from the bytes of existing sources and grows after each accepted file, so the
        // total cap also covers earlier files in the same batch.
        var inputBytes = existing.sources.sumOf { it.bytes }
        try {
            uris.forEachIndexed { sourceIndex, uri ->
                currentCoroutineContext().ensureActive()
                progress("Импорт ${sourceIndex + 1} из ${uris.size}")
                // A null cursor, an empty cursor or a null name all fall back to the default name.
                val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                    null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                } ?: "Документ.pdf"
                val id = newId()
                val destination = store.source(id)
                // Recorded before copying starts, so a partly written file is also removed by the
                // catch.
                paths += destination
                var size = 0L
                checkNotNull(context.contentResolver.openInputStream(uri)) { "Не удалось открыть выбранный файл" }.use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            size += read
                            // Checked after each read but before the write, so a chunk that would
                            // break either limit never reaches disk.
                            require(size <= MAX_SOURCE_BYTES && inputBytes + size <= MAX_TOTAL_BYTES) { "До 50 МБ на PDF и 200 МБ на все исходники." }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // A stream that ends immediately leaves a zero-length file, which is rejected here
                // and then deleted.
                require(size > 0) { "Выбран пустой файл" }
                inputBytes += size
                progress("Читаю ${safeName(name)}")
                created += inspect(destination, id, name)
            }
            return created
        } catch (t: Throwable) { paths.forEach { it.delete() }; throw t }
    }

    /**
     * Draws three 595x842-point pages with the platform PdfDocument, writes them to a new source
     * file and runs the same inspect as imported files. Any failure deletes the file.
     */
    suspend fun example(existing: Workspace): Source {
        require(existing.sources.size < MAX_SOURCES)
        val id = newId()
        val destination = store.source(id)
        try {
            val pdf = PdfDocument()
            try {
                val titles = listOf("План проекта", "Список материалов", "Следующие шаги")
                repeat(3) { index ->
                    val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
                    val canvas = page.canvas
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    canvas.drawColor(Color.rgb(248, 245, 237))
                    paint.color = Color.rgb(16, 45, 73)
                    canvas.drawRect(0f, 0f, 595f, 175f, paint)
                    paint.color = Color.WHITE
                    paint.textSize = 20f
                    canvas.drawText("PDF ПО СТРАНИЦАМ · ПРИМЕР", 40f, 58f, paint)
                    paint.textSize = 32f
                    canvas.drawText(titles[index], 40f, 115f, paint)
                    paint.color = Color.rgb(16, 45, 73)
                    paint.textSize = 19f
                    canvas.drawText("Демонстрационный документ", 40f, 227f, paint)
                    paint.textSize = 16f
                    val items = when (index) {
                        0 -> listOf("1. Определить задачу", "2. Собрать исходные данные", "3. Согласовать порядок работы")
                        1 -> listOf("Бумага · 3 листа", "Карандаш · 1 штука", "Папка · 1 штука")
                        else -> listOf("Подготовить рабочие материалы", "Проверить список участников", "Записать выбранные сроки")
                    }
                    items.forEachIndexed { row, text ->
                        paint.color = Color.rgb(216, 234, 187)
                        // Rows are 56 points tall and spaced 76 apart: tops at 270, 346 and 422,
                        // with text baselines 34 points lower (304, 380, 456).
                        val top = 270f + row * 76f
                        canvas.drawRoundRect(40f, top, 555f, top + 56f, 12f, 12f, paint)
                        paint.color = Color.rgb(16, 45, 73)
                        canvas.drawText(text, 58f, top + 34f, paint)
                    }
                    paint.color = Color.rgb(55, 85, 101)
                    paint.textSize = 14f
                    canvas.drawText("Это выдуманный пример. Личных данных нет.", 40f, 710f, paint)
                    paint.textSize = 16f
                    canvas.drawText("Страница ${index + 1} из 3", 40f, 775f, paint)
                    pdf.finishPage(page)
                }
                // writeTo is only valid after every page has been finished, which is why it
                // follows the loop.
                destination.outputStream().use(pdf::writeTo)
            } finally { pdf.close() }
            // The total-size cap can only be checked once the file is written and its length is
            // known.
            require(existing.sources.sumOf { it.bytes } + destination.length() <= MAX_TOTAL_BYTES)
            return inspect(destination, id, "Пример: рабочая папка.pdf")
        } catch (t: Throwable) { destination.delete(); throw t }
    }

    /**
     * Builds a new page dictionary holding only the listed keys, so every other entry of the
     * source page is left behind. The whole dictionary is deep-copied into target, and only
     * annotations that survive the filter are re-attached.
     */
    private fun copyPage(source: PDPage, ref: PageRef, target: PDDocument, clone: PDFCloneUtility) {
        val dictionary = COSDictionary()
        listOf("Type", "Contents", "Resources", "MediaBox", "CropBox", "BleedBox", "TrimBox",
            "ArtBox", "Rotate", "UserUnit", "Group").forEach { name ->
            val key = COSName.getPDFName(name)
            source.cosObject.getItem(key)?.let { dictionary.setItem(key, it) }
        }
        // The PDPage getters resolve values inherited from the page tree or defaulted from other
        // boxes, so these overwrite the raw copies from the loop.
        source.resources?.let { dictionary.setItem(COSName.RESOURCES, it.cosObject) }
        dictionary.setItem(COSName.MEDIA_BOX, source.mediaBox.cosArray)
        dictionary.setItem(COSName.CROP_BOX, source.cropBox.cosArray)
        dictionary.setItem(COSName.getPDFName("BleedBox"), source.bleedBox.cosArray)
        dictionary.setItem(COSName.getPDFName("TrimBox"), source.trimBox.cosArray)
        dictionary.setItem(COSName.getPDFName("ArtBox"), source.artBox.cosArray)
        // Cloning copies the referenced objects (content streams, resources) into the target
        // document, so the page does not depend on the source document after it is closed.
        val page = PDPage(clone.cloneForNewDocument(dictionary) as COSDictionary)
        // Rotations add modulo 360: a source rotation of 270 plus ref.rotate 90 gives 360 % 360 =
        // 0.
        page.rotation = (source.rotation + ref.rotate) % 360
        target.addPage(page)
        val annotations = COSArray()
        source.annotations.filter {
            it.subtype != "Link" && it.subtype != "Popup" &&
                it.subtype != "Widget"
        }.forEach {
            // Copies the entries into a new dictionary, so removing keys below does not touch the
            // loaded source.
            val copy = COSDictionary(it.cosObject)
            // Drop the links to the source page, actions, destinations and related
            // annotations before cloning, so they are not pulled into the new PDF.
            listOf("P", "A", "AA", "Dest", "IRT", "Popup", "Parent").forEach {
                copy.removeItem(COSName.getPDFName(it))
            }
            val cloned = clone.cloneForNewDocument(copy) as COSDictionary
            // Points each cloned annotation back at its new page.
            cloned.setItem(COSName.P, page.cosObject)
            annotations.add(cloned)
        }
        // Leaves Annots unset when nothing survived the filter, rather than writing an empty
        // array.
        if (annotations.size() > 0) page.cosObject.setItem(COSName.ANNOTS, annotations)
    }

    /**
     * Walks pages in order and loads each source once per run of consecutive pages from that
     * source. Order A, A, B, A therefore loads A twice. progress receives the count of pages
     * copied so far. numberOffset and totalNumberedPages are only passed on to applyProPdfOptions.
     */
    private suspend fun writePdf(d: Workspace, pages: List<PageRef>, file: File, pro: PdfProOptions = PdfProOptions(), numberOffset: Int = 0, totalNumberedPages: Int = pages.size, progress: suspend (Int) -> Unit) {
        PDDocument(memory()).use { output ->
            val clone = PDFCloneUtility(output)
            var cursor = 0
            while (cursor < pages.size) {
                // Consecutive pages from the same source share one loaded document.
                val sourceId = pages[cursor].sourceId
                // first throws NoSuchElementException when a page refers to a source no longer in
                // the workspace.
                val source = d.sources.first { it.id == sourceId }
                load(store.source(source)).use { document ->
                    while (cursor < pages.size && pages[cursor].sourceId == sourceId) {
                        currentCoroutineContext().ensureActive()
                        copyPage(document.getPage(pages[cursor].index), pages[cursor], output, clone)
                        cursor++
                        progress(cursor)
                    }
                }
            }
            output.documentInformation.apply {
                title = "PDF по страницам"
                creator = "PDF по страницам"
            }
            applyProPdfOptions(output, pro, numberOffset, totalNumberedPages)
            // Limited aborts the save with IllegalArgumentException once MAX_OUTPUT_BYTES would be
            // passed.
            Limited(FileOutputStream(file)).use(output::save)
        }
    }

    /**
     * Writes to a .partial file in resultsDir and only renames it to the result path after size
     * checks and an fsync. The catch removes both the partial file and the final file, and finally
     * removes the scratch part file.
     */
    suspend fun build(d: Workspace, name: String, split: Int?, progress: suspend (String) -> Unit, pro: PdfProOptions = PdfProOptions()): Result {
        require(d.assembly.isNotEmpty() && d.assembly.size <= MAX_ASSEMBLY && d.results.size < MAX_RESULTS) { "Выберите страницы; можно хранить до 100 результатов." }
        require(split == null || split in 1..300)
        require(d.results.sumOf { it.bytes } < 2048L * 1024 * 1024) { "Результаты занимают 2 ГБ. Сохраните нужные и удалите старые." }
        // The name "report.zip" with split null loses its .zip suffix and becomes "report.pdf". A
        // name that is blank after cleaning becomes "Сборка", plus the suffix.
        val cleanName = safeName(name).removeSuffix(".pdf").removeSuffix(".zip").ifBlank { "Сборка" } +
            if (split == null) ".pdf" else ".zip"
        var result = Result(newId(), cleanName, d.assembly.size, 1, split != null, System.currentTimeMillis(), pro.password.isNotEmpty(), pro.numberPages)
        val temporary = File(store.resultsDir, result.id + ".partial")
        val partial = File(scratch, result.id + ".pdf")
        try {
            if (split == null) writePdf(d, d.assembly, temporary, pro, 0, d.assembly.size) { done -> progress("Страница $done из ${d.assembly.size}") }
            else {
                // 250 pages with split 100 give parts of 100, 100 and 50, with offsets 0, 100 and
                // 200. The total stays 250, so numbering continues across parts.
                val parts = d.assembly.chunked(split)
                // Limited here caps the compressed zip; each part is also capped by its own
                // Limited inside writePdf.
                ZipOutputStream(Limited(temporary.outputStream())).use { zip ->
                    parts.forEachIndexed { partIndex, part ->
                        currentCoroutineContext().ensureActive()
                        writePdf(d, part, partial, pro, partIndex * split, d.assembly.size) { done -> progress("Часть ${partIndex + 1} из ${parts.size}: страница $done") }
                        // Entries are numbered from 001.pdf, so their names sort in page order.
                        zip.putNextEntry(ZipEntry("%03d.pdf".format(partIndex + 1)))
                        partial.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                        partial.delete()
                    }
                }
            }
            // Rejects an empty output as well as one over the cap.
            require(temporary.length() in 1..MAX_OUTPUT_BYTES)
            require(d.results.sumOf { it.bytes } + temporary.length() <= 2048L * 1024 * 1024) { "Локальные результаты превысят 2 ГБ" }
            // Opening in append mode leaves the content intact and yields a descriptor whose sync
            // flushes the data to disk before the rename.
            FileOutputStream(temporary, true).use { it.fd.sync() }
            // renameTo reports failure with false rather than an exception, so require turns that
            // into an error.
            require(temporary.renameTo(store.result(result))) { "Не удалось завершить сохранение" }
            result = result.copy(bytes = store.result(result).length())
            return result
        } catch (t: Throwable) { temporary.delete(); store.result(result).delete(); throw t }
        finally { partial.delete() }
    }

    /**
     * The cache key includes the file's modification time, so a replaced file misses the cache.
     * Pages are rendered so the longer side is 420 or 1600 pixels; an 842-point-tall page at 420
     * gives a factor of about 0.499, so a 595-wide page becomes about 296 pixels wide.
     */
    fun preview(file: File, index: Int, rotate: Int, large: Boolean = false): Bitmap {
        val cacheKey = "${file.path}:${file.lastModified()}:$index:$rotate:$large"
        synchronized(previews) { previews[cacheKey] }?.let { return it }
        require(file.exists()) { "Локальная копия не найдена. Добавьте исходный PDF заново." }
        val base = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            .use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                renderer.openPage(index).use { p ->
                    val target = if (large) 1_600f else 420f
                    val factor = target / maxOf(p.width, p.height)
                    Bitmap.createBitmap(max(1, (p.width * factor).toInt()), max(1, (p.height * factor).toInt()), Bitmap.Config.ARGB_8888).also {
                        // Filled white first so transparent page areas show as paper instead of
                        // black.
                        it.eraseColor(Color.WHITE)
                        p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
        // createBitmap can return the same bitmap for an identity matrix, such as rotate 360, so
        // base is recycled only when a new bitmap was made.
        val out = if (rotate == 0) base else Bitmap.createBitmap(base, 0, 0, base.width, base.height, Matrix().apply { postRotate(rotate.toFloat()) }, true).also { if (it !== base) base.recycle() }
        synchronized(previews) { previews.put(cacheKey, out) }
        return out
    }

    /**
     * Deletes only the direct files of scratch; listFiles gives null when the directory is
     * missing, and then nothing happens.
     */
    fun cleanScratch() { scratch.listFiles()?.forEach(File::delete) }

    /**
     * Counts bytes passed through and throws before writing any chunk that would take the total
     * past MAX_OUTPUT_BYTES, so the file never holds that chunk.
     */
    private class Limited(out: OutputStream) : FilterOutputStream(out) {
        private var size = 0L
        override fun write(b: Int) { if (size + 1 > MAX_OUTPUT_BYTES) throw IllegalArgumentException("Результат превышает 200 МБ"); out.write(b); size++ }
        override fun write(b: ByteArray, off: Int, len: Int) { if (size + len > MAX_OUTPUT_BYTES) throw IllegalArgumentException("Результат превышает 200 МБ"); out.write(b, off, len); size += len }
    }
}
