/*
 * Compose building blocks shared by the screens: a fixed palette, a heading, filled and white
 * rounded cards, an icon-and-text row and a page thumbnail. The thumbnail asks PdfEngine for a
 * preview bitmap on the IO dispatcher and redraws once it arrives, so a slow render never blocks
 * composition.
 */
package store.tastyplay.pdfpages

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The app's palette; the example PDF in PdfEngine draws with the same colours.
val navy = Color(16, 45, 73)
val aqua = Color(206, 234, 232)
val lime = Color(216, 234, 187)
val paper = Color(248, 245, 237)
val muted = Color(55, 85, 101)

@Composable
fun ProShell(content: @Composable () -> Unit) = content()

@Composable
fun Title(title: String, subtitle: String) {
    Column { Text(title, color = navy, fontSize = 27.sp, fontWeight = FontWeight.Bold); Text(subtitle, color = muted) }
}

@Composable
fun Hero(title: String, text: String, accent: Color = aqua) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), color = accent) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = navy, fontSize = 21.sp, fontWeight = FontWeight.Bold); Text(text, color = navy)
    } }
}

@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // content runs in the ColumnScope of the padded column, so callers can use Column modifiers
    // such as weight directly.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), color = Color.White) { Column(Modifier.padding(16.dp), content = content) }
}

@Composable
fun HelpRow(icon: String, title: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) { Text(icon, fontSize = 26.sp)
        Column { Text(title, color = navy, fontWeight = FontWeight.Bold); Text(text, color = muted, fontSize = 14.sp) } }
}

/** A page preview, rendered off the main thread; blank while it loads or when it fails. */
@Composable
fun Thumbnail(file: File, index: Int, rotate: Int, engine: PdfEngine, modifier: Modifier) {
    // produceState restarts its producer when file, index or rotate changes and starts again from
    // null, so the box is blank until the new preview lands. engine is not a key, so a different
    // engine alone keeps the old image. runCatching turns any exception from preview into null.
    val image by produceState<Bitmap?>(null, file, index, rotate) { value = withContext(Dispatchers.IO) { runCatching { engine.preview(file, index, rotate) }.getOrNull() } }
    // The description is the 1-based page number, e.g. index 0 reads Страница 1, which is how
    // tests find page images.
    Box(modifier.background(Color.White), contentAlignment = Alignment.Center) { image?.let { Image(it.asImageBitmap(), "Страница ${index + 1}", Modifier.fillMaxSize()) } }
}

/**
 * Plain setter for a progress text state, callable outside a composable scope.
 */
internal fun setProgress(progress: MutableState<String>, s: String) { progress.value = s }
