package store.tastyplay.pdfpages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import java.io.File
import org.robolectric.Shadows.shadowOf

internal typealias App = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** A node showing the text, or described by it (icons, page images). */
fun shows(text: String) = hasText(text, substring = true) or hasContentDescription(text)

internal fun App.waitText(text: String) = waitUntil(30_000) { onAllNodes(shows(text)).fetchSemanticsNodes().isNotEmpty() }

internal fun App.gone(text: String) = onAllNodes(shows(text)).fetchSemanticsNodes().isEmpty()

/** Clicks the first node showing the text, scrolling the page to it when it is off screen. */
internal fun App.click(text: String) {
    if (gone(text)) runCatching { onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(shows(text)) }
    waitText(text)
    onAllNodes(shows(text)).onFirst().performClick()
}

/** Waits until the running step's progress dialog has closed. */
internal fun App.settle() = waitUntil(60_000) { gone("Работаю на телефоне") }

/** Runs a step from a click and waits until it has ended. */
internal fun App.run(text: String) { click(text); settle() }

internal fun SemanticsNodeInteraction.performClickAndWait(app: App) { performClick(); app.settle() }

internal fun App.stored() = WorkspaceStore(activity).read()

internal fun App.example() { run("Открыть пример: 3 страницы"); waitText("Пример: рабочая папка.pdf") }

/** Answers the activity's last started picker as the system would. */
internal fun App.answer(data: Intent): Intent {
    val started = shadowOf(activity as Activity).nextStartedActivityForResult
    runOnUiThread { shadowOf(activity as ComponentActivity).receiveResult(started.intent, Activity.RESULT_OK, data) }
    return started.intent
}

/** A PDF whose page k is 200 + 10 * k points wide, so the order of pages can be read back. */
fun pdf(file: File, pages: Int, setup: (PDDocument) -> Unit = {}): Uri {
    PDDocument().use { doc -> repeat(pages) { doc.addPage(PDPage(PDRectangle(200f + 10 * it, 300f))) }; setup(doc); doc.save(file) }
    return Uri.fromFile(file)
}

/** Imports a PDF of the given pages through the picker, as a user would. */
internal fun App.import(pages: Int, setup: (PDDocument) -> Unit = {}) {
    click("Добавить PDF")
    answer(Intent().setData(pdf(File(activity.cacheDir, "in.pdf"), pages, setup)))
    waitUntil(30_000) { !gone("Документ.pdf") && gone("Работаю на телефоне") }
}

/** Builds the assembly into one PDF from the Assembly tab; returns the stored result. */
internal fun App.buildPdf(): Result {
    click("Сборка"); click("Собрать PDF"); run("Создать PDF")
    return stored().results.last()
}

internal fun App.file(result: Result) = WorkspaceStore(activity).result(result)
