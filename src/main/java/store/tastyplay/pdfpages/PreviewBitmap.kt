/*
 * Renders one page preview through the engine, turning any failure into a null bitmap and a short
 * error message.
 */
package store.tastyplay.pdfpages

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun loadPreviewBitmap(
    engine: PdfEngine,
    preview: Preview,
    index: MutableIntState,
    loadError: MutableState<String?>,
): Bitmap? =
    runCatching { engine.preview(preview.file, index.intValue, preview.rotate, true) }
        .onFailure { error -> loadError.value = error.message?.take(200) }
        .getOrNull()
