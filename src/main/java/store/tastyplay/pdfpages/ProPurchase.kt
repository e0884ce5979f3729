package store.tastyplay.pdfpages

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * The purchase state, kept in SharedPreferences, and the client of the seller's purchase server,
 * whose address is the system property pro.server. PRO is active only for a key the server
 * confirmed, for up to 30 days offline.
 */
internal class ProPurchase(context: Context) {
    private val prefs = context.getSharedPreferences("pro", Context.MODE_PRIVATE)
    private val server: String? = System.getProperty("pro.server")?.trimEnd('/')?.ifBlank { null }
    val ready get() = server != null

    fun active(): Boolean {
        if (prefs.getString("key", null) == null) return false
        return System.currentTimeMillis() - prefs.getLong("confirmed", 0) in 0..OFFLINE_MS
    }

    fun hasOrder() = prefs.contains("order")

    /** Creates an order on the server and returns its checkout address. */
    fun start(email: String, terms: Boolean, consent: Boolean): String {
        require(terms && consent) { "Подтвердите условия покупки и согласие на обработку данных" }
        require(email.length <= 200 && email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) { "Введите почту для покупки" }
        val answer = call("orders", JSONObject().put("email", email))
        prefs.edit().putString("order", answer.getString("order")).apply()
        return answer.getString("checkout")
    }

    /** Asks about the kept order and keeps the key once the server confirms the payment. */
    fun refresh() {
        val order = checkNotNull(prefs.getString("order", null)) { "Заказ не найден. Оформите покупку." }
        val answer = call("orders/status", JSONObject().put("order", order))
        check(answer.optBoolean("paid")) { "Оплата пока не поступила. Если вы оплатили, проверьте ещё раз через несколько минут." }
        keep(answer)
    }

    fun backup(): ByteArray {
        check(active()) { "Сначала подтвердите покупку" }
        return JSONObject().put("key", prefs.getString("key", null)).put("install", install()).toString().toByteArray()
    }

    fun restore(bytes: ByteArray) {
        val copy = runCatching { JSONObject(String(bytes)) }.getOrElse { throw IllegalArgumentException("Файл не похож на копию покупки") }
        keep(call("restore", JSONObject().put("copy", copy)))
    }

    fun claimCode(code: String) {
        require(code.isNotBlank()) { "Введите код доступа" }
        keep(call("codes", JSONObject().put("code", code)))
    }

    private fun keep(answer: JSONObject) {
        prefs.edit().putString("key", answer.getString("key")).putLong("confirmed", System.currentTimeMillis()).apply()
    }

    private fun install(): String = prefs.getString("install", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("install", it).apply() }

    /** Posts a JSON request; an error answer becomes an exception with the server's message. */
    private fun call(path: String, body: JSONObject): JSONObject {
        val base = checkNotNull(server) { "Покупка PRO пока не запущена" }
        val connection = URL("$base/$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            body.put("install", install()).put("app", "store.tastyplay.pdfpages")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val ok = connection.responseCode in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) }.orEmpty()
            val answer = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            check(ok) { answer.optString("message").ifBlank { "Сервер покупки не ответил. Попробуйте позже." } }
            return answer
        } finally { connection.disconnect() }
    }

    private companion object {
        const val OFFLINE_MS = 30L * 24 * 60 * 60 * 1000
    }
}
