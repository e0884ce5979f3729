/*
 * Shared limits, id helpers and Russian display text, plus parsing of typed page ranges into
 * zero-based indices.
 */
package store.tastyplay.pdfpages

import java.util.Locale
import java.util.UUID

internal const val MAX_SOURCES = 20
internal const val MAX_ASSEMBLY = 300
internal const val MAX_SOURCE_PAGES = 300
internal const val MAX_SOURCE_BYTES = 50L * 1024 * 1024
internal const val MAX_TOTAL_BYTES = 200L * 1024 * 1024
internal const val MAX_OUTPUT_BYTES = 200L * 1024 * 1024
internal const val MAX_RESULTS = 100

internal fun newId() = UUID.randomUUID().toString()

/**
 * Returns true only for canonical lowercase UUID text, because an uppercase string parses but
 * differs from toString().
 */
internal fun validId(s: String) = runCatching { UUID.fromString(s).toString() == s }.getOrDefault(false)

/**
 * Below 1 MiB the value is rounded up to whole KB, so 1536 gives (1536+1023)/1024 = 2 КБ; larger
 * values use the Russian decimal comma.
 */
internal fun bytesText(value: Long): String =
    if (value >= 1_048_576) String.format(Locale("ru"), "%.1f МБ", value / 1_048_576.0)
    else "${(value + 1023) / 1024} КБ"

/**
 * Russian plural choice: 21 gives страница, 22 gives страницы, and 112 falls in 11..14, giving
 * страниц.
 */
internal fun pageCount(count: Int): String {
    val n = count % 100
    val word = when {
        n in 11..14 -> "страниц"
        count % 10 == 1 -> "страница"
        count % 10 in 2..4 -> "страницы"
        else -> "страниц"
    }
    return "$count $word"
}

internal fun safeName(s: String): String =
    s.trim()
        .replace(Regex("""[\\/:*?"<>|\p{Cc}]"""), "_")
        .take(120)
        .ifBlank { "Документ" }

@Suppress("ReturnCount", "ThrowsCount")
internal fun parseRange(text: String, pages: Int): List<Int> {
    if (text.length > 2_000) throw IllegalArgumentException("Слишком длинный диапазон")
    val output = linkedSetOf<Int>()
    text.replace('–', '-').replace('—', '-').split(',').forEach { item ->
        val entry = item.trim()
        if (entry.isEmpty()) throw IllegalArgumentException("Введите номера: 1-3, 7, 9")
        val parts = entry.split('-').map { it.trim().toIntOrNull() ?: throw IllegalArgumentException("Введите номера: 1-3, 7, 9") }
        if (parts.size !in 1..2 || parts.any { it !in 1..pages }) throw IllegalArgumentException("Номера должны быть от 1 до $pages")
        // A reversed range counts down, so with pages = 5, "3-1, 2" yields [2, 1, 0]; the repeated
        // 2 is dropped by the linked set.
        val range = if (parts.size == 1) parts else if (parts[0] <= parts[1]) (parts[0]..parts[1]).toList() else (parts[0] downTo parts[1]).toList()
        range.forEach { output += it - 1 }
    }
    if (output.isEmpty()) throw IllegalArgumentException("Выберите страницы")
    return output.toList()
}
