// Stand-in for the app's backend server, which can't be had here: in memory, on 127.0.0.1.
package stubs

import com.example.jiedan.data.model.*
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime

class BackendStub {
    class Appeal(val id: Long, val orderId: Long, var reason: String, var images: List<String>)

    val orders = LinkedHashMap<Long, Order>()
    val items = HashMap<Long, MutableList<OrderServiceItem>>()
    val uploads = LinkedHashMap<String, ByteArray>()
    val appeals = HashMap<String, Appeal>()
    val movers = ArrayList<Map<*, *>>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    fun addOrder(id: Long, status: String, vararg itemIds: Long) {
        orders[id] = Order(id, status, listOf(status))
        items[id] = itemIds.map(::OrderServiceItem).toMutableList()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.split("/")
        val ids = path.mapNotNull { it.toLongOrNull() }
        val route = exchange.requestMethod + path.joinToString("/") { if (it.toLongOrNull() == null) it else "*" }
        val body = exchange.requestBody.readBytes()
        val appeal by lazy { gson.fromJson(String(body), DriverCreditAppealRequest::class.java) }
        val answer: Any? = when (route) {
            "GET/orders" -> OrderPage(orders.values.filter {
                exchange.requestURI.query.endsWith("true") || it.status != "DELIVERING"
            })
            "GET/orders/*" -> orders[ids[0]]
            "GET/orders/*/items" -> items[ids[0]]
            "DELETE/orders/*/items/*" -> items[ids[0]]?.find { it.id == ids[1] }?.also { items[ids[0]]!!.remove(it) }
            "POST/uploads", "POST/movers/photos" -> "$url/files/${uploads.size}".also { uploads[it] = body }
            "POST/orders/*/appeals" -> orders[ids[0]]?.let {
                appeals.getOrPut(appeal.requestId) { Appeal(appeals.size + 1L, it.id, appeal.reason, appeal.images) }
            }
            "PUT/appeals/*" -> appeals.values.find { it.id == ids[0] }?.apply { reason = appeal.reason; images = appeal.images }
            "POST/movers" -> MoverRegisterResponse("pending", "%tFT%<tT.%<tL".format(ZonedDateTime.now(ZoneOffset.UTC)))
                .also { movers += gson.fromJson(String(body), Map::class.java) + ("createdAt" to it.createdAt) }
            else -> null
        }
        val text = (answer?.let(gson::toJson) ?: "${exchange.requestURI.path} \u4e0d\u5b58\u5728").toByteArray()
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, text.size.toLong())
        exchange.responseBody.use { it.write(text) }
    }
}
