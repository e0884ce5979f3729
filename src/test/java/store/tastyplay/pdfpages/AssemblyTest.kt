/*
 * UI tests for the assembly: moving, turning, duplicating and removing pages, clearing after a
 * confirm, building one PDF and splitting into a ZIP. The harness PDFs make page k 200 + 10·k
 * points wide, so page order in output files is checked through media box widths. The last test
 * drives PdfEngine directly to check how rotations add up, which annotations survive, and that
 * cancelled or failed builds leave no file in the results folder.
 */
package store.tastyplay.pdfpages

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationText
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssemblyTest {
    @get:Rule internal val app: App = createAndroidComposeRule<MainActivity>()

    /**
     * Imports one PDF of the given pages and adds all of them in order, so the assembly starts as
     * (0,0), (1,0), … as (index, rotate).
     */
    private fun collected(pages: Int = 3) { app.import(pages); app.run("Собрать все файлы по порядку") }
    private fun assembly() = app.stored().assembly.map { it.index to it.rotate }
    private fun widths(doc: PDDocument) = doc.pages.map { it.mediaBox.width.toInt() }

    @Test fun editsPagesOfTheAssembly() {
        collected()
        // The first Down moves page 0 below page 1; each later step acts on the first row.
        app.run("Ниже"); assertEquals(listOf(1 to 0, 0 to 0, 2 to 0), assembly())
        app.run("Повернуть на 90 градусов"); assertEquals(listOf(1 to 90, 0 to 0, 2 to 0), assembly())
        app.run("Дубликат страницы"); assertEquals(listOf(1 to 90, 1 to 90, 0 to 0, 2 to 0), assembly())
        app.run("Убрать страницу из сборки"); assertEquals(listOf(1 to 90, 0 to 0, 2 to 0), assembly())
        // Index 1 picks the second row's Up control, which swaps it with the first row; the turned
        // page keeps its 90 after moving.
        app.onAllNodes(shows("Выше"))[1].performClickAndWait(app); assertEquals(listOf(0 to 0, 1 to 90, 2 to 0), assembly())
        app.waitText("Поворот: 90°")
        app.click("Страница 2"); app.waitText("Просмотр страницы"); app.waitText("2 из 3")
    }

    @Test fun clearsTheAssemblyAfterAConfirm() {
        collected()
        app.click("Очистить сборку"); app.run("Продолжить")
        assertTrue(app.stored().assembly.isEmpty())
        app.waitText("Начните с исходников")
        app.click("К исходным файлам"); app.waitText("Собрать все файлы по порядку")
    }

    @Test fun buildsOnePdfInAssemblyOrder() {
        app.import(3) { it.getPage(2).rotation = 270 }
        // 3-1 adds pages in reverse as indices 2, 1, 0; turning the first row adds 90 to page 3,
        // which already has 270 in the file.
        app.click("Выбрать страницы"); app.onNode(hasSetTextAction()).performTextReplacement("3-1"); app.run("Добавить в сборку")
        app.run("Повернуть на 90 градусов")
        val result = app.buildPdf()
        app.waitText(result.name)
        PDDocument.load(app.file(result)).use { doc ->
            assertEquals(listOf(220, 210, 200), widths(doc))
            assertEquals(listOf(0, 0, 0), doc.pages.map { it.rotation })
        }
    }

    @Test fun splitsIntoAZipOfParts() {
        collected(5)
        app.click("Разделить в ZIP")
        app.onAllNodes(hasSetTextAction())[1].performTextReplacement("2")
        // 5 pages in parts of 2 give ceil(5 / 2) = 3 parts.
        app.waitText("Получится 3 частей")
        app.run("Создать ZIP со страницами")
        val result = app.stored().results.single()
        assertTrue(result.zip)
        ZipFile(app.file(result)).use { zip ->
            val parts = zip.entries().toList().map { entry -> entry.name to zip.getInputStream(entry).use { PDDocument.load(it).use(::widths) } }
            // Parts are named with three digits from 001 and hold pages 1–2, 3–4 and 5, read back
            // as widths 200 to 240.
            assertEquals(listOf("001.pdf" to listOf(200, 210), "002.pdf" to listOf(220, 230), "003.pdf" to listOf(240)), parts)
        }
    }

    @Test fun buildTurnsPagesDropsLinksAndLeavesNothingOnFailure() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val store = WorkspaceStore(context)
        val engine = PdfEngine(context, store)
        val source = engine.import(listOf(pdf(File(context.cacheDir, "a.pdf"), 1) { doc ->
            doc.getPage(0).rotation = 270
            doc.getPage(0).annotations = listOf(PDAnnotationLink(), PDAnnotationPopup(), PDAnnotationText())
        }), Workspace()) {}.single()
        // The page's own 270 plus the assembly's 180 is 450, which the build stores as 90.
        val d = Workspace(listOf(source), listOf(PageRef(sourceId = source.id, index = 0, rotate = 180)))
        val result = engine.build(d, "turned", null, {})
        PDDocument.load(store.result(result)).use { doc ->
            assertEquals(90, doc.getPage(0).rotation)
            // Of the three annotations only the text note survives; the link and the popup are
            // dropped.
            assertEquals(listOf("Text"), doc.getPage(0).annotations.map { it.subtype })
        }
        val two = d.copy(assembly = d.assembly + d.assembly.map { it.copy(id = newId()) })
        // The copied rows get fresh ids so the assembly holds distinct entries; the callback
        // cancels the coroutine running the build, so the job ends cancelled.
        assertTrue(launch { engine.build(two, "cancelled", 1, { currentCoroutineContext().cancel() }) }.apply { join() }.isCancelled)
        store.source(source).delete()
        assertTrue(runCatching { engine.build(d, "failed", null, {}) }.isFailure)
        // Only the first result remains on disk, so neither the cancelled nor the failed build
        // kept a partial file.
        assertEquals(listOf(store.result(result).name), store.resultsDir.list()!!.toList())
    }
}
