/*
 * Keeps the workspace state in one JSON file under the app's files directory, with imported PDFs
 * and produced results stored beside it in their own folders. read parses that file into a
 * Workspace, write serializes one, and tidy deletes stored files that a Workspace no longer lists.
 * validate runs at the end of read and at the start of write, so both directions enforce the same
 * size, uniqueness and reference rules. Any broken rule throws from require instead of returning
 * partial data.
 */
package store.tastyplay.pdfpages

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class WorkspaceStore(context: Context) {
    /**
     * The folders are created when the store is built, so the path helpers can return files
     * without checking that their parents exist.
     */
    val root = File(context.filesDir, "pdf-pages").apply { mkdirs() }
    val sourcesDir = File(root, "sources").apply { mkdirs() }
    val resultsDir = File(root, "results").apply { mkdirs() }
    private val state = AtomicFile(File(root, "workspace.json"))

    fun source(s: Source) = source(s.id)
    /**
     * The File object is built first, but require throws before it is returned when validId
     * rejects the id.
     */
    fun source(id: String) =
        File(sourcesDir, "$id.pdf").also { require(validId(id)) }

    fun result(r: Result): File =
        File(resultsDir, "${r.id}.${r.extension}").also {
            require(validId(r.id))
        }

    fun read(): Workspace {
        // AtomicFile.openRead falls back to the .bak copy left by an interrupted write, so either
        // file counts as an existing workspace; with neither, the result is empty.
        if (!state.baseFile.exists() && !File("${state.baseFile.path}.bak").exists()) return Workspace()
        val data = state.openRead().use { it.readBytes() }
        // The whole file is read before this 2 MiB check, which is the same cap write applies.
        require(data.size <= 2_097_152) { "Слишком большой файл проекта" }
        val root = JSONObject(String(data))
        require(root.getInt("schema") == 1) { "Версия проекта не поддерживается" }
        // Reads the JSON objects of an array, refusing arrays longer than max.
        fun <T> list(key: String, max: Int, map: (JSONObject) -> T): List<T> {
            val array = root.getJSONArray(key)
            // Length is checked before any element is mapped, so an oversized array fails without
            // building its objects.
            require(array.length() <= max)
            return (0 until array.length()).map { map(array.getJSONObject(it)) }
        }
        val sources = list("sources", MAX_SOURCES) {
            Source(
                it.getString("id"),
                it.getString("name"),
                it.getInt("pages"),
                it.getLong("bytes"),
                it.getString("sha256"),
                it.getLong("imported"),
                it.getInt("comments")
            )
        }
        val assembly = list("assembly", MAX_ASSEMBLY) {
            PageRef(
                it.getString("id"),
                it.getString("source"),
                it.getInt("index"),
                it.getInt("rotate")
            )
        }
        val results = list("results", MAX_RESULTS) {
            Result(
                it.getString("id"),
                it.getString("name"),
                it.getInt("pages"),
                it.getLong("bytes"),
                it.getBoolean("zip"),
                it.getLong("created"),
                it.optBoolean("protectedWithPassword", false),
                it.optBoolean("numbered", false)
            )
        }
        return Workspace(sources, assembly, results).also(::validate)
    }

    private fun validate(d: Workspace) {
        require(
            d.sources.size <= MAX_SOURCES &&
                d.assembly.size <= MAX_ASSEMBLY &&
                d.results.size <= MAX_RESULTS
        )
        require(
            d.sources.map { it.id }.toSet().size == d.sources.size &&
                d.assembly.map { it.id }.toSet().size == d.assembly.size &&
                d.results.map { it.id }.toSet().size == d.results.size
        )
        require(
            d.sources.sumOf { it.bytes } <= MAX_TOTAL_BYTES &&
                d.results.sumOf { it.bytes } <= 2_147_483_648L
        )
        d.sources.forEach {
            require(
                validId(it.id) &&
                    it.name.length in 1..200 &&
                    it.pages in 1..MAX_SOURCE_PAGES &&
                    it.bytes in 1L..MAX_SOURCE_BYTES &&
                    it.comments >= 0 &&
                    it.sha256.matches(Regex("[a-f0-9]{64}"))
            )
        }
        d.assembly.forEach {
            // Each page must point to a listed source and an index inside it; for a source with 3
            // pages only 0, 1 and 2 pass.
            val source = d.sources.firstOrNull { source -> source.id == it.sourceId }
            require(
                validId(it.id) &&
                    source != null &&
                    it.index in 0 until source.pages &&
                    it.rotate in setOf(0, 90, 180, 270)
            )
        }
        d.results.forEach {
            require(
                validId(it.id) &&
                    it.name.length in 1..200 &&
                    it.pages in 1..MAX_ASSEMBLY &&
                    it.bytes in 1L..MAX_OUTPUT_BYTES
            )
        }
    }

    fun write(d: Workspace) {
        // Validating before serializing means write never puts onto disk a state that read would
        // refuse.
        validate(d)
        val root = JSONObject().put("schema", 1)
            .put(
                "sources",
                JSONArray(
                    d.sources.map {
                        JSONObject().put("id", it.id).put("name", it.name)
                            .put("pages", it.pages).put("bytes", it.bytes)
                            .put("sha256", it.sha256)
                            .put("imported", it.imported)
                            .put("comments", it.comments)
                    }
                )
            )
            .put(
                "assembly",
                JSONArray(
                    d.assembly.map {
                        JSONObject().put("id", it.id).put("source", it.sourceId)
                            .put("index", it.index).put("rotate", it.rotate)
                    }
                )
            )
            .put(
                "results",
                JSONArray(
                    d.results.map {
                        JSONObject().put("id", it.id).put("name", it.name)
                            .put("pages", it.pages).put("bytes", it.bytes)
                            .put("zip", it.zip).put("created", it.created)
                            .put("protectedWithPassword", it.protectedWithPassword)
                            .put("numbered", it.numbered)
                    }
                )
            )
        val data = root.toString().toByteArray()
        require(data.size <= 2_097_152)
        val file = state.startWrite()
        try {
            file.write(data)
            // On any failure failWrite drops the partial file, the previous workspace stays in
            // place, and the error is rethrown.
            state.finishWrite(file)
        } catch (e: Throwable) {
            state.failWrite(file)
            throw e
        }
    }

    fun tidy(d: Workspace) {
        // Names are built through source() and result(), so an invalid id throws here before
        // anything is deleted.
        val keepSources = d.sources.map { source(it).name }.toSet()
        val keepResults = d.results.map { result(it).name }.toSet()
        // listFiles returns null when a folder cannot be listed, and that folder is then skipped.
        sourcesDir.listFiles()?.filter { it.name !in keepSources }?.forEach { it.delete() }
        resultsDir.listFiles()?.filter { it.name !in keepResults }?.forEach { it.delete() }
    }
}
