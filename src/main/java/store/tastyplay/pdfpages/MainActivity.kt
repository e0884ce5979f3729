/*
 * Starts the app by drawing behind the system bars with dark bar icons and calling ProUi.install
 * before any content is set. It then renders PdfPagesApp inside ProShell and a light Material 3
 * scheme built from the navy, aqua, lime and paper values.
 */
package store.tastyplay.pdfpages

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat

internal class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With false, content is laid out under the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Dark icons are requested because the scheme's background and surface use the paper
            // value.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        ProUi.install(this)
        setContent {
            ProShell {
                MaterialTheme(
                    colorScheme = lightColorScheme(
                        primary = navy,
                        onPrimary = Color.White,
                        secondary = navy,
                        secondaryContainer = aqua,
                        onSecondaryContainer = navy,
                        tertiary = navy,
                        tertiaryContainer = lime,
                        background = paper,
                        surface = paper,
                    ),
                ) {
                    PdfPagesApp(this)
                }
            }
        }
    }
}
