/*
 * Tests for the paid tier: building with page numbers and a password, the offer shown when unpaid,
 * the purchase dialog talking to a local PurchaseServer, and the rules beneath them. ProPurchase
 * reads the pro shared preferences, which the tests seed with a key and a confirmation time. The
 * pure-function tests call PdfProOptions and applyProPdfOptions on in-memory documents and read
 * the output back with PDFTextStripper and PDFRenderer.
 */
package store.tastyplay.pdfpages

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import store.tastyplay.stubs.PurchaseServer

@RunWith(RobolectricTestRunner::class)
class ProTest {
    @get:Rule internal val app: App = createAndroidComposeRule<MainActivity>()

    private fun prefs() = app.activity.getSharedPreferences("pro", Context.MODE_PRIVATE)
    /**
     * Stores a key and a confirmation time in milliseconds; commit writes synchronously, so
     * ProPurchase sees them at once.
     */
    private fun confirmed(at: Long, key: String? = "key-from-the-server") = prefs().edit().putString("key", key).putLong("confirmed", at).commit()
    /**
     * Flattens a view tree depth-first with the root first, so dialog widgets can be found by
     * type.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    private fun document(pages: Int, setup: (PDDocument) -> Unit = {}) = PDDocument().apply { repeat(pages) { addPage(PDPage(PDRectangle(200f, 300f))) }; setup(this) }

    @Test fun unpaidProBuildShowsTheOfferAndBuildsNothing() {
        app.import(2); app.run("Собрать все файлы по порядку")
        app.click("PRO"); app.click("Создать PDF · PRO")
        assertEquals("Нумерация и пароль — функция PRO", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Покупка PRO пока не запущена"))
        assertTrue(app.stored().results.isEmpty())
    }

    @Test fun paidProBuildNumbersPagesAndLocksThePdf() {
        confirmed(System.currentTimeMillis())
        app.import(2); app.run("Собрать все файлы по порядку")
        app.click("PRO"); app.waitText("PRO открыт")
        // Index 1 is the second toggle on the PRO screen; text fields 1 and 2 take the password
        // and its repeat.
        app.onAllNodes(isToggleable())[1].performClick()
        app.onAllNodes(hasSetTextAction())[1].performTextReplacement("secret-123")
        app.onAllNodes(hasSetTextAction())[2].performTextReplacement("secret-123")
        app.run("Создать PDF · PRO")
        val result = app.stored().results.single()
        assertTrue(result.numbered && result.protectedWithPassword)
        // Opening without the password throws; with it, the text layer holds one number per page
        // out of the total.
        assertTrue(runCatching { PDDocument.load(app.file(result)) }.exceptionOrNull() is InvalidPasswordException)
        PDDocument.load(app.file(result), "secret-123").use { assertEquals(listOf("1 / 2", "2 / 2"), PDFTextStripper().getText(it).lines().filter(String::isNotBlank)) }
    }

    @Test fun proDialogSaysPurchaseIsNotLaunchedWithoutAServer() {
        app.click("PRO"); app.click("Открыть PRO")
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Покупка PRO пока не запущена"))
    }

    @Test fun purchaseDialogPaysChecksAndClaimsAgainstTheServerStandIn() = PurchaseServer().use { server ->
        System.setProperty("pro.server", server.address)
        try {
            app.activityRule.scenario.recreate()
            app.click("PRO"); app.click("Открыть PRO")
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            // Idling the main looper runs the dialog's pending work so its views exist before they
            // are collected.
            shadowOf(Looper.getMainLooper()).idle()
            val all = views(dialog.window!!.decorView)
            // Polls for up to 30 s, idling the main looper each time so updates posted by the
            // dialog are applied, until some text in the dialog starts with the given prefix.
            fun status(text: String) = app.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); views(dialog.window!!.decorView).any { it is TextView && it.text.startsWith(text) } }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); status("Перед оплатой прочитайте условия")
            all.filterIsInstance<EditText>().single().setText("buyer@example.org")
            all.filterIsInstance<CheckBox>().forEach { it.isChecked = true }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); status("Страница Lava открыта")
            // Paying opens a checkout page under the server's address in another activity.
            assertTrue(shadowOf(app.activity).nextStartedActivity.dataString!!.startsWith("${server.address}/checkout/"))
            all.filterIsInstance<Button>().first { it.text == "Проверить оплату" }.performClick(); status("Оплата пока не поступила")
            all.filterIsInstance<Button>().first { it.text == "Код доступа" }.performClick()
            val code = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            shadowOf(Looper.getMainLooper()).idle()
            views(code.window!!.decorView).filterIsInstance<EditText>().single().setText("GIFT-2026")
            code.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); status("Код доступа не принят")
            // A payment that has not arrived and a refused code leave PRO inactive, while the
            // order is still remembered.
            assertFalse(ProPurchase(app.activity).active())
            assertTrue(ProPurchase(app.activity).hasOrder())
        } finally { System.clearProperty("pro.server") }
    }

    @Test fun passwordRule() {
        listOf("", "12345678", "A!b#c\$d%e^f&g*h(i)j_k+l=m-n.o/p").forEach { PdfProOptions(password = it) }
        // Refused: 7 characters, a space, Cyrillic letters and 33 characters. Accepted above:
        // empty, 8 digits and 31 printable ASCII characters. A refusal is an exception thrown by
        // the constructor.
        listOf("1234567", "pass word", "пароль-1234", "x".repeat(33)).forEach { assertTrue(runCatching { PdfProOptions(password = it) }.isFailure) }
    }

    @Test fun numberingKeepsOffsetsAndTotalsAndRefusesTooSmallPages() {
        document(3).use { doc ->
            applyProPdfOptions(doc, PdfProOptions(numberPages = true), 4, 10)
            assertEquals(listOf("5 / 10", "6 / 10", "7 / 10"), PDFTextStripper().getText(doc).lines().filter(String::isNotBlank))
        }
        // Offset 8 with three pages would reach 11, past the total of 10, so the call fails.
        document(3).use { assertTrue(runCatching { applyProPdfOptions(it, PdfProOptions(numberPages = true), 8, 10) }.isFailure) }
        // A 50 by 50 point page is refused with a message instead of being numbered.
        document(1) { it.getPage(0).mediaBox = PDRectangle(50f, 50f) }.use {
            val error = runCatching { applyProPdfOptions(it, PdfProOptions(numberPages = true), 0, 1) }.exceptionOrNull()
            assertEquals("Страница слишком мала для нумерации. Отключите номера или выберите другой PDF.", error?.message)
        }
    }

    @Test fun numberOnARotatedPageSitsAtItsVisibleBottom() {
        listOf(90, 180, 270).forEach { rotation ->
            document(1) { it.getPage(0).rotation = rotation }.use { doc ->
                applyProPdfOptions(doc, PdfProOptions(numberPages = true), 0, 1)
                val image = PDFRenderer(doc).renderImage(0)
                // Collects pixels whose low byte, the blue channel of the ARGB value, is under
                // 100, meaning the printed number on the otherwise white page.
                val dark = (0 until image.width).flatMap { x -> (0 until image.height).filter { y -> image.getPixel(x, y) and 0xff < 100 }.map { x to it } }
                // Every dark pixel must lie in the bottom 30 rows of the rendered image, which
                // comes out already turned, so the number sits at the visible bottom for 90, 180
                // and 270.
                assertTrue(dark.isNotEmpty() && dark.all { (_, y) -> y > image.height - 30 })
            }
        }
    }

    @Test fun purchaseIsActiveOnlyForAConfirmedKeyWithinThirtyDays() {
        val purchase = ProPurchase(app.activity)
        assertFalse(purchase.active())
        assertEquals("Сначала подтвердите покупку", runCatching { purchase.backup() }.exceptionOrNull()?.message)
        // 31L keeps the product in Long: 31 days is 2,678,400,000 ms, more than Int holds. A
        // confirmation this old counts as expired.
        confirmed(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000)
        assertFalse(purchase.active())
        // A fresh time with no key is still inactive, so both a key and a recent confirmation are
        // required.
        confirmed(System.currentTimeMillis(), key = null)
        assertFalse(purchase.active())
        confirmed(System.currentTimeMillis())
        assertTrue(purchase.active())
    }
}
