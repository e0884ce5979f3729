// The start: runs MainActivity under Robolectric with the stand-ins in place (the purchase-server
// stand-in started and pro.server pointed at it), lets it settle and writes a screenshot of the
// first screen to target/start.png. Run by the README's start command, not by the test suite.
package store.tastyplay.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.tastyplay.pdfpages.MainActivity

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        PurchaseServer().use { server ->
            System.setProperty("pro.server", server.address)
            Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
                repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20) }
                val view = controller.get().window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            shadowOf(Looper.getMainLooper()).idle() // the closed activity disposes its composition, so tests run after it settle
        }
    }
}
