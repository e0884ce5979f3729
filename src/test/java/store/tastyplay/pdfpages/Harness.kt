package store.tastyplay.pdfpages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import org.robolectric.Shadows.shadowOf

internal typealias App = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

internal fun App.waitText(text: String) = waitUntil(30_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

internal fun App.gone(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

/** Clicks the first node showing the text, scrolling the page to it when it is off screen. */
internal fun App.click(text: String) {
    if (gone(text)) runCatching { onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }
    waitText(text)
    onAllNodes(hasText(text, substring = true)).onFirst().performClick()
}

/** Runs a step from a click and waits until its progress dialog has closed. */
internal fun App.run(text: String) { click(text); waitUntil(60_000) { gone("Работаю на телефоне") } }

internal fun App.stored() = WorkspaceStore(activity).read()

internal fun App.example() { run("Открыть пример: 3 страницы"); waitText("Пример: рабочая папка.pdf") }

/** Answers the activity's last started picker as the system would. */
internal fun App.answer(data: Intent): Intent {
    val started = shadowOf(activity as Activity).nextStartedActivityForResult
    runOnUiThread { shadowOf(activity as ComponentActivity).receiveResult(started.intent, Activity.RESULT_OK, data) }
    return started.intent
}

fun pdf(file: File, pages: Int, setup: (PDDocument) -> Unit = {}): Uri {
    PDDocument().use { doc -> repeat(pages) { doc.addPage(PDPage()) }; setup(doc); doc.save(file) }
    return Uri.fromFile(file)
}
