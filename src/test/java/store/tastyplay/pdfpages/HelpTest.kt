/*
 * UI tests for the Help tab: the privacy and support rows start view and send-to intents, and the
 * licences screen lists the bundled library and its licence, then closes.
 */
package store.tastyplay.pdfpages

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @get:Rule internal val app: App = createAndroidComposeRule<MainActivity>()

    /**
     * Action and data of the next activity started from the test activity, as Robolectric recorded
     * them.
     */
    private fun started() = shadowOf(app.activity).nextStartedActivity.let { it.action to it.dataString }

    @Test fun opensThePrivacyPage() {
        app.click("Помощь"); app.click("Политика конфиденциальности")
        assertEquals(Intent.ACTION_VIEW to "https://vendor.example/apps-pay/privacy", started())
    }

    @Test fun writesToSupport() {
        app.click("Помощь"); app.click("Написать в поддержку")
        assertEquals(Intent.ACTION_SENDTO to "mailto:support@vendor.example", started())
    }

    @Test fun showsTheOpenSourceLicences() {
        app.click("Помощь"); app.click("Лицензии открытых библиотек")
        app.waitText("pdfbox-android.txt")
        app.waitText("PdfBox-Android 2.0.27.0 (com.tom-roush:pdfbox-android)")
        app.waitText("https://www.apache.org/licenses/LICENSE-2.0")
        // Going back closes the licences screen, so its heading is gone.
        app.click("Вернуться")
        assertTrue(app.gone("Открытые библиотеки"))
    }
}
