/*
 * Copies a finished local file to a user-chosen content Uri and then confirms the copy. The source
 * length must equal expectedBytes before anything is opened. The copy streams 32 KB chunks,
 * hashing each one with SHA-256 and checking for coroutine cancellation between reads. If the
 * target can be reopened, it is read back with the same shared buffer and its length and digest
 * are compared with the source.
 */
package store.tastyplay.pdfpages

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal object DocumentExport {
    suspend fun write(resolver: ContentResolver, uri: Uri, source: File, expectedBytes: Long) {
        // A zero or mismatched length fails here, before the target is opened or truncated.
        require(expectedBytes > 0 && source.isFile && source.length() == expectedBytes) { "Локальный результат повреждён. Создайте PDF или ZIP заново из сохранённых исходников." }
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        var written = 0L
        source.inputStream().use { input ->
            val stream = resolver.openOutputStream(uri, "wt") ?: error("Не удалось записать в выбранное место")
            stream.use { output ->
                while (true) {
                    // Cancelling the coroutine throws here, between chunks; the target keeps
                    // whatever was already written.
                    currentCoroutineContext().ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (count == 0) continue
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    written += count
                }
                // Flushing and then calling fd.sync() forces the data to storage when the provider
                // hands back a plain FileOutputStream.
                output.flush()
                (output as? FileOutputStream)?.fd?.sync()
            }
        }
        check(written == expectedBytes) { "Файл записан не полностью. Выберите место и сохраните ещё раз." }
        val sourceDigest = digest.digest()
        // Read the written file back and compare its hash with the source, if the target can be reopened.
        val verified = runCatching { resolver.openInputStream(uri) }.getOrNull() ?: return
        val verifyDigest = MessageDigest.getInstance("SHA-256")
        var verifiedBytes = 0L
        verified.use { input ->
            while (true) {
                currentCoroutineContext().ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                if (count == 0) continue
                verifiedBytes += count
                // Fails as soon as the read-back exceeds the expected size, without reading the
                // rest of the file.
                check(verifiedBytes <= expectedBytes) { "Содержимое сохранённого файла отличается от результата." }
                verifyDigest.update(buffer, 0, count)
            }
        }
        // Both length and digest must match; MessageDigest.isEqual compares the byte arrays.
        check(verifiedBytes == expectedBytes && MessageDigest.isEqual(sourceDigest, verifyDigest.digest())) { "Не удалось проверить сохранённый файл. Выберите другую папку и сохраните ещё раз." }
    }
}
