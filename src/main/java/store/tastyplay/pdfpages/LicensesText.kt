/*
 * Joins each asset under legal, sorted by name, as its name, a blank line, then its text.
 */
package store.tastyplay.pdfpages

import android.content.Context

internal fun licensesText(context: Context): String =
    context.assets.list("legal").orEmpty().sorted().joinToString("\n\n") { name ->
        val body = context.assets.open("legal/$name").bufferedReader().use { it.readText() }
        "$name\n\n$body"
    }
