/*
 * Renders one finished result as a card: a header with a type icon, the name, page count, size and
 * creation time, then optional notes on page numbering and password protection, then action
 * buttons. The constructor fixes the result, the busy flag and four callbacks. Invoking the object
 * draws the card, and each button hands that same result back to its callback. While busy is true,
 * every button is disabled.
 */
package store.tastyplay.pdfpages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Content of a single result card on the results page.
internal class ResultsCardContent(
    private val result: Result,
    private val busy: Boolean,
    private val view: (Result) -> Unit,
    private val remove: (Result) -> Unit,
    private val save: (Result) -> Unit,
    private val share: (Result) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The glyph follows result.zip, archive or PDF. The null content description makes
            // accessibility services skip the icon.
            Icon(
                if (result.zip) Icons.Outlined.FolderZip else Icons.Outlined.PictureAsPdf,
                null,
                Modifier.size(36.dp),
                tint = navy
            )
            Column(Modifier.weight(1f)) {
                Text(result.name, color = navy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("${pageCount(result.pages)} · ${bytesText(result.bytes)}", color = muted, fontSize = 13.sp)
                // Date(long) reads created as epoch milliseconds. The fixed pattern with
                // Locale.ROOT gives the same digits on any device locale, but the default time
                // zone still applies.
                Text(
                    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date(result.created)),
                    color = muted,
                    fontSize = 12.sp
                )
            }
        }
        if (result.numbered) Text("Со сквозными номерами страниц", color = muted, fontSize = 13.sp)
        // The text differs for zips because only the PDFs inside carry the password, not the
        // archive around them.
        if (result.protectedWithPassword) Text(
            if (result.zip) "PDF внутри ZIP открываются с вашим паролем. Сам ZIP не зашифрован." else "PDF защищён вашим паролем. Сохраните файл и откройте в PDF-читалке.",
            color = muted,
            fontSize = 13.sp
        )
        // View shows only for a plain, unprotected PDF. Zips and protected files get save, share
        // and remove only.
        if (!result.zip && !result.protectedWithPassword) OutlinedButton(
            onClick = { view(result) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Просмотреть") }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each button takes weight 1f, so the two split the row's width equally.
            Button(onClick = { save(result) }, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Скачать") }
            OutlinedButton(onClick = { share(result) }, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Поделиться") }
        }
        TextButton(onClick = { remove(result) }, enabled = !busy) { Text("Удалить") }
    }
    }
}
