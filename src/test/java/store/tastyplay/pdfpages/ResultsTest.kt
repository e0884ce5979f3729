/*
 * UI tests for the Results tab on a 2-page build: viewing, saving through the create-document
 * picker, sharing through a content URI and deleting after a confirm. The last test calls
 * DocumentExport.write against Robolectric's resolver to check its size and read-back refusals.
 */
package store.tastyplay.pdfpages

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    @get:Rule internal val app: App = createAndroidComposeRule<MainActivity>()

    /**
     * Imports two pages, adds them all and builds one PDF, returning the stored Result.
     */
    private fun built(): Result { app.import(2); app.run("Собрать все файлы по порядку"); return app.buildPdf() }

    @Test fun viewsAResult() {
        built()
        app.click("Просмотреть")
        app.waitText("Просмотр страницы"); app.waitText("1 из 2")
    }

    @Test fun savesAResultToTheChosenPlace() {
        val result = built()
        app.click("Скачать")
        val target = File(app.activity.cacheDir, "saved.pdf")
        val picker = app.answer(Intent().setData(Uri.fromFile(target)))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        // The save picker asks for a new PDF named after the result.
        assertEquals("application/pdf", picker.type)
        assertEquals(result.name, picker.getStringExtra(Intent.EXTRA_TITLE))
        // Waits until the chosen file has the result's byte count and the progress dialog has
        // closed, then compares the contents byte by byte.
        app.waitUntil(30_000) { target.length() == result.bytes && app.gone("Работаю на телефоне") }
        assertArrayEquals(app.file(result).readBytes(), target.readBytes())
    }

    @Test fun sharesAResultThroughTheFileProvider() {
        val result = built()
        app.click("Поделиться")
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        // The send intent grants read access, so the receiving app can open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // Reading the shared URI through the resolver returns the same bytes as the stored file.
        assertArrayEquals(app.file(result).readBytes(), app.activity.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
    }

    @Test fun deletesAResultAfterAConfirm() {
        val result = built()
        app.click("Удалить"); app.run("Продолжить")
        assertTrue(app.stored().results.isEmpty())
        assertTrue(!app.file(result).exists())
        app.waitText("Результат появится здесь")
    }

    @Test fun exportRefusesAWrongSizeAndADifferingReadBack() = runBlocking {
        val resolver = app.activity.contentResolver
        // A 100-byte source whose bytes run from 0 to 99.
        val source = File(app.activity.cacheDir, "r.pdf").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        fun refusal(uri: Uri, expected: Long) = runCatching { runBlocking { DocumentExport.write(resolver, uri, source, expected) } }.exceptionOrNull()?.message
        val uri = Uri.parse("content://saved/r.pdf")
        // An expected size of 99 against the 100-byte file is reported as a corrupted local
        // result.
        assertEquals("Локальный результат повреждён. Создайте PDF или ZIP заново из сохранённых исходников.", refusal(uri, 99))
        shadowOf(resolver).registerOutputStream(uri, ByteArrayOutputStream())
        shadowOf(resolver).registerInputStream(uri, ByteArray(100).inputStream())
        // With a writable target, a read-back of 100 zero bytes gets the could-not-verify message.
        assertEquals("Не удалось проверить сохранённый файл. Выберите другую папку и сохраните ещё раз.", refusal(uri, 100))
        shadowOf(resolver).registerInputStream(uri, ByteArray(101).inputStream())
        // A read-back of 101 bytes gets the differing-content message.
        assertEquals("Содержимое сохранённого файла отличается от результата.", refusal(uri, 100))
    }
}
