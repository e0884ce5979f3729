/*
 * UI tests for the Files tab and importing: a corrupt saved workspace offers a retry, the
 * workspace survives activity recreation, and PDFs arrive through the system picker. They also
 * cover collecting every source in order, picking pages by range, paging through a source and
 * removing one after a confirm. The last two tests check that a cancelled import and refused
 * inputs leave the sources folder empty.
 */
package store.tastyplay.pdfpages

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    @get:Rule internal val app: App = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnFilesAndRetriesAFailedLoad() {
        app.waitText("Добавить PDF"); app.waitText("Открыть пример: 3 страницы")
        val state = File(app.activity.filesDir, "pdf-pages/workspace.json")
        // Writing invalid JSON over the saved state makes the next load fail, so the recreated
        // activity shows Retry.
        state.writeText("{ not json")
        app.activityRule.scenario.recreate()
        app.waitText("Повторить")
        // With the file removed, the retried load succeeds and the start screen returns.
        state.delete()
        app.click("Повторить")
        app.waitText("Добавить PDF")
    }

    @Test fun workspaceSurvivesARestart() {
        app.example()
        app.activityRule.scenario.recreate()
        app.waitText("Пример: рабочая папка.pdf")
        assertEquals(1, app.stored().sources.size)
    }

    @Test fun addsPdfsThroughThePicker() {
        app.click("Добавить PDF")
        val uri = pdf(File(app.activity.cacheDir, "two.pdf"), 2)
        val picker = app.answer(Intent().setData(uri))
        // The harness answers the last started picker and returns its intent, which must be an
        // open-document request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        app.waitText("2 страницы")
        val source = app.stored().sources.single()
        assertEquals(2, source.pages)
        assertTrue(WorkspaceStore(app.activity).source(source).isFile)
        app.click("Добавить PDF")
        // A zero-byte file is refused with a message and leaves the sources list exactly as
        // before.
        app.answer(Intent().setData(Uri.fromFile(File(app.activity.cacheDir, "empty.pdf").apply { writeBytes(ByteArray(0)) })))
        app.waitText("Выбран пустой файл")
        assertEquals(listOf(source), app.stored().sources)
        app.click("Скрыть сообщение")
        assertTrue(app.gone("Выбран пустой файл"))
    }

    @Test fun collectsAllFilesInOrder() {
        app.example(); app.example()
        app.run("Собрать все файлы по порядку")
        val d = app.stored()
        // Two copies of the 3-page example give six rows: every page of the first source, then
        // every page of the second.
        assertEquals(d.sources.flatMap { s -> List(3) { s.id to it } }, d.assembly.map { it.sourceId to it.index })
        app.waitText("1. Страница 1")
    }

    @Test fun selectsPagesByRange() {
        app.example()
        app.click("Выбрать страницы")
        // 3-1 expands to pages 3, 2, 1 and the trailing 3 is already chosen, so 3 pages are
        // selected and added as indices 2, 1, 0.
        app.onNode(hasSetTextAction()).performTextReplacement("3-1, 3")
        app.waitText("3 страницы выбрано")
        app.run("Добавить в сборку")
        assertEquals(listOf(2, 1, 0), app.stored().assembly.map { it.index })
    }

    @Test fun viewsASourcePageByPage() {
        app.example()
        app.click("Смотреть")
        // Waits until either the first page image or a failure text shows; the next line then
        // asserts it was not a failure.
        app.waitText("1 из 3"); app.waitUntil(30_000) { app.onAllNodes(hasContentDescription("Страница 1")).fetchSemanticsNodes().isNotEmpty() || !app.gone("Не удалось") }
        assertTrue(app.gone("Не удалось"))
        app.click("Вперёд"); app.waitText("2 из 3")
        app.click("Назад"); app.waitText("1 из 3")
    }

    @Test fun removesASourceAfterAConfirm() {
        app.example()
        app.run("Собрать все файлы по порядку")
        val file = WorkspaceStore(app.activity).source(app.stored().sources.single())
        app.click("Файлы"); app.click("Убрать локальную копию")
        app.run("Продолжить")
        val d = app.stored()
        // Removing a source also drops its pages from the assembly and deletes its local copy.
        assertTrue(d.sources.isEmpty() && d.assembly.isEmpty() && !file.exists())
        assertTrue(app.gone("Пример: рабочая папка.pdf"))
    }

    @Test fun cancelsARunningImportWithoutLeavingFiles() {
        val uri = Uri.parse("content://picker/endless.pdf")
        // A stream that never ends, so the import is still copying when it is cancelled.
        shadowOf(app.activity.contentResolver).registerInputStream(uri, object : InputStream() {
            // Each read yields one byte after 20 ms and never returns -1.
            override fun read() = 0
            override fun read(b: ByteArray, off: Int, len: Int): Int { Thread.sleep(20); return 1 }
        })
        app.click("Добавить PDF"); app.answer(Intent().setData(uri))
        app.waitText("Отменить операцию"); app.waitText("Импорт 1 из 1")
        app.run("Отменить операцию")
        assertTrue(app.stored().sources.isEmpty())
        // After the cancel no source is recorded and no partly copied file remains.
        assertEquals(0, WorkspaceStore(app.activity).sourcesDir.listFiles()!!.size)
        assertTrue(app.gone("Документ.pdf"))
    }

    @Test fun importRefusesProtectedEmptyAndTooManyFiles() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val store = WorkspaceStore(context)
        val engine = PdfEngine(context, store)
        fun refusal(uris: List<Uri>, existing: Workspace = Workspace()) =
            runCatching { runBlocking { engine.import(uris, existing) {} } }.exceptionOrNull()?.message
        // An owner password with an empty user password still encrypts the file, and import
        // refuses it.
        val locked = pdf(File(context.cacheDir, "locked.pdf"), 1) { it.protect(StandardProtectionPolicy("owner", "", AccessPermission())) }
        assertEquals("PDF с защитой или паролем не поддерживается. Исходник не изменён.", refusal(listOf(locked)))
        val empty = Uri.fromFile(File(context.cacheDir, "empty.pdf").apply { writeBytes(ByteArray(0)) })
        assertEquals("Выбран пустой файл", refusal(listOf(empty)))
        val full = Workspace(sources = List(20) { Source(name = "$it.pdf", pages = 1, bytes = 1, sha256 = "0".repeat(64)) })
        // With 20 sources already stored, the limit message wins over the empty-file one, so the
        // count check comes first.
        assertEquals("Можно хранить до 20 исходных PDF.", refusal(listOf(empty), full))
        // None of the refused imports left a file in the sources folder.
        assertEquals(0, store.sourcesDir.listFiles()!!.size)
    }
}
