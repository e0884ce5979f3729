// Stand-in for the seller's purchase server, which can't be had here: a small HTTP server on
// 127.0.0.1 at an ephemeral port. It creates orders with a checkout address on itself, answers
// every payment check unpaid, and refuses every access code and every purchase copy.
package store.tastyplay.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PurchaseServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val orders = ConcurrentHashMap<String, String>()
    val address = "http://127.0.0.1:${server.address.port}"

    init {
        answer("/orders") { body ->
            val email = body.optString("email")
            if (!email.contains('@')) 400 to JSONObject().put("message", "Неверная почта")
            else UUID.randomUUID().toString().let { order ->
                orders[order] = email
                200 to JSONObject().put("order", order).put("checkout", "$address/checkout/$order")
            }
        }
        answer("/orders/status") { body ->
            if (orders.containsKey(body.optString("order"))) 200 to JSONObject().put("paid", false)
            else 404 to JSONObject().put("message", "Заказ не найден")
        }
        answer("/codes") { 403 to JSONObject().put("message", "Код доступа не принят") }
        answer("/restore") { 403 to JSONObject().put("message", "Копия покупки не принята") }
        server.createContext("/checkout/") { exchange ->
            val order = exchange.requestURI.path.substringAfterLast('/')
            send(exchange, if (orders.containsKey(order)) 200 else 404, "Заказ $order: оплата здесь не принимается.", "text/plain")
        }
        server.start()
    }

    private fun answer(path: String, reply: (JSONObject) -> Pair<Int, JSONObject>) = server.createContext(path) { exchange ->
        val body = runCatching { JSONObject(String(exchange.requestBody.readBytes())) }.getOrDefault(JSONObject())
        val (status, json) = if (exchange.requestMethod == "POST") reply(body) else 405 to JSONObject().put("message", "Только POST")
        send(exchange, status, json.toString(), "application/json")
    }

    private fun send(exchange: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
