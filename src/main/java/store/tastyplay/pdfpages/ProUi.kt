/*
 * Holds one ProController per activity and a Compose-observed revision counter; guard runs an
 * action only while a PRO purchase is active, otherwise it shows a toast and the controller.
 */
package store.tastyplay.pdfpages

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    /**
     * Compose state, so composables reading revision recompose when it changes.
     */
    private val revisionState = mutableIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        set(value) { revisionState.intValue = value }
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()
    fun install(activity: ComponentActivity) {
        if (controllers[activity] == null) controllers[activity] = ProController(activity)
    }
    /**
     * Without release the map keeps the activity reachable.
     */
    fun release(activity: ComponentActivity) { controllers.remove(activity) }
    fun show(activity: ComponentActivity) { controllers[activity]?.show() }
    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        if (ProPurchase(activity).active()) action() else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}
