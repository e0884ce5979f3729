/*
 * Checks, under Robolectric, the workspace store and the text helpers. The store tests write a
 * workspace, read it back, edit workspace.json by hand and expect refusals, then check tidy
 * against files placed in the store's folders. The helper tests pin parseRange, pageCount,
 * bytesText, safeName and validId to exact outputs.
 */
package store.tastyplay.pdfpages

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val store = WorkspaceStore(ApplicationProvider.getApplicationContext())
    private val state = File(store.root, "workspace.json")
    /**
     * Twelve pages allow indexes 0 to 11, so the tests below treat index 11 as valid and index 12
     * as out of range.
     */
    private val source = Source(name = "a.pdf", pages = 12, bytes = 10, sha256 = "a".repeat(64))
    private val valid = Workspace(listOf(source), listOf(PageRef(sourceId = source.id, index = 11, rotate = 270)), listOf(Result(name = "r.pdf", pages = 1, bytes = 5)))
    /**
     * Null when the block returns; otherwise the thrown message, or "refused" if the exception has
     * none.
     */
    private fun refused(block: () -> Unit) = runCatching(block).exceptionOrNull()?.let { it.message ?: "refused" }

    @Test fun storeReadsBackWhatItWrote() {
        assertEquals(Workspace(), store.read())
        store.write(valid)
        assertEquals(valid, store.read())
        // With only workspace.json.bak left, read still returns the workspace from that file.
        state.renameTo(File("${state.path}.bak"))
        assertEquals(valid, store.read())
    }

    @Test fun storeRefusesOtherSchemasOversizedFilesAndCorruptData() {
        state.writeText("""{"schema":2,"sources":[],"assembly":[],"results":[]}""")
        assertEquals("Версия проекта не поддерживается", refused { store.read() })
        // 2,097,153 bytes is one byte over 2 MiB, and it gets the size message rather than a parse
        // error.
        state.writeText(" ".repeat(2_097_153))
        assertEquals("Слишком большой файл проекта", refused { store.read() })
        store.write(valid)
        state.writeText(state.readText().replace("\"index\":11", "\"index\":12"))
        assertTrue(refused { store.read() } != null)
    }

    @Test fun storeRefusesInvalidIdsRangesAndSizesWithoutTouchingTheFile() {
        store.write(valid)
        val before = state.readText()
        // Each copy breaks one rule: an uppercase id, an index equal to the page count, a
        // 45-degree rotation, an unknown source, 52,428,801 bytes (one over 50 MiB), an uppercase
        // hash, or a repeated result.
        listOf(
            valid.copy(sources = listOf(source.copy(id = source.id.uppercase()))),
            valid.copy(assembly = listOf(PageRef(sourceId = source.id, index = 12))),
            valid.copy(assembly = listOf(PageRef(sourceId = source.id, index = 0, rotate = 45))),
            valid.copy(assembly = listOf(PageRef(sourceId = newId(), index = 0))),
            valid.copy(sources = listOf(source.copy(bytes = 52_428_801))),
            valid.copy(sources = listOf(source.copy(sha256 = "A".repeat(64)))),
            valid.copy(results = valid.results + valid.results),
        ).forEach { assertTrue(refused { store.write(it) } != null) }
        // The unchanged file shows that write checks the workspace before it touches the file.
        assertEquals(before, state.readText())
    }

    @Test fun tidyDeletesOnlyFilesTheWorkspaceDoesNotName() {
        val kept = listOf(store.source(source), store.result(valid.results[0]))
        // The stray source has a fresh valid id, so tidy goes by what the workspace names, not by
        // the shape of the file name.
        val stray = listOf(File(store.sourcesDir, "${newId()}.pdf"), File(store.resultsDir, "old.zip"))
        (kept + stray).forEach { it.writeText("x") }
        store.tidy(valid)
        assertTrue(kept.all(File::exists) && stray.none(File::exists))
    }

    @Test fun parseRangeReadsDashesReversedRangesAndDuplicates() {
        // Input is 1-based and output is 0-based; "3-1" runs back to 2, 1, 0, and the repeated 2
        // is dropped.
        assertEquals(listOf(2, 1, 0), parseRange("3-1, 2", 5))
        assertEquals(listOf(0, 1, 2, 4, 3), parseRange("1–3,5—4", 5))
        assertEquals(listOf(0, 1), parseRange("1, 1, 2", 5))
    }

    @Test fun parseRangeRefusesEachBadEntry() {
        assertEquals("Введите номера: 1-3, 7, 9", refused { parseRange("1,,2", 5) })
        assertEquals("Введите номера: 1-3, 7, 9", refused { parseRange("x", 5) })
        assertEquals("Номера должны быть от 1 до 5", refused { parseRange("0", 5) })
        assertEquals("Номера должны быть от 1 до 5", refused { parseRange("2-6", 5) })
        assertEquals("Номера должны быть от 1 до 5", refused { parseRange("1-2-3", 5) })
        // The trailing empty entry gets the length message, so the length is checked first.
        assertEquals("Слишком длинный диапазон", refused { parseRange("1,".repeat(1001), 5) })
    }

    @Test fun pageCountTakesTheRussianPluralForms() {
        assertEquals(listOf("1 страница", "3 страницы", "5 страниц", "11 страниц", "12 страниц", "21 страница", "22 страницы", "111 страниц"),
            listOf(1, 3, 5, 11, 12, 21, 22, 111).map(::pageCount))
    }

    @Test fun bytesTextRoundsKilobytesUp() {
        // 1 byte rounds up to 1 КБ and 1025 to 2 КБ; from 1,048,576 the unit is МБ, written with a
        // decimal comma.
        assertEquals(listOf("0 КБ", "1 КБ", "1 КБ", "2 КБ", "1024 КБ", "1,0 МБ", "1,5 МБ"),
            listOf(0L, 1, 1024, 1025, 1_048_575, 1_048_576, 1_572_864).map(::bytesText))
    }

    @Test fun safeNameAndValidId() {
        assertEquals("a_b_c__d", safeName("  a/b:c*?d  "))
        assertEquals("Документ", safeName("   "))
        assertEquals("a_b", safeName("a\u0001b"))
        assertEquals(120, safeName("x".repeat(200)).length)
        val id = newId()
        assertTrue(validId(id))
        assertFalse(validId(id.uppercase()))
        assertFalse(validId("1-1-1-1-1"))
    }
}
