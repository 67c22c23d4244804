/*
 * HTTP clients for orders, service items, credit appeals and mover sign-up, all sent through one
 * private request helper that runs on Dispatchers.IO. Each method builds a URL from baseUrl and
 * maps the body text with the shared Gson into a model, a string or Unit. Transport errors,
 * non-2xx statuses and body-builder exceptions become a failed Result. Result.map does not catch,
 * so a Gson parse error is thrown to the caller instead.
 */
package repository

import android.content.Context
import android.net.Uri
import com.example.jiedan.data.model.*
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The app's API clients, on the backend's base URL.

private val gson = Gson()

/** Sends a request off the main thread; a body other than bytes goes as JSON; non-2xx fails. */
private suspend fun request(url: String, method: String = "GET", makeBody: () -> Any? = { null }): Result<String> =
    withContext(Dispatchers.IO) {
        runCatching {
            // The body is built here, so file and stream reads run off the caller's thread and
            // their exceptions become a failed Result.
            val body = makeBody()
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                // Byte arrays, as in the uploads, are sent raw; anything else is written as Gson
                // JSON.
                connection.outputStream.use { it.write(body as? ByteArray ?: gson.toJson(body).toByteArray()) }
            }
            // The error body becomes the exception message, so callers can show the server's own
            // text; with no error stream the message is null.
            if (connection.responseCode !in 200..299) throw IOException(connection.errorStream?.reader()?.readText())
            connection.inputStream.reader().readText()
        }
    }

class OrderRepository(private val baseUrl: String) {
    suspend fun fetchOrder(id: String): Result<Order> =
        request("$baseUrl/orders/$id").map { gson.fromJson(it, Order::class.java) }

    suspend fun fetchOrders(allowDeliveryStatus: Boolean): Result<OrderPage> =
        request("$baseUrl/orders?allowDeliveryStatus=$allowDeliveryStatus")
            .map { gson.fromJson(it, OrderPage::class.java) }
}

/** An order's service items. */
class OrderItemRepository(private val baseUrl: String) {
    suspend fun fetchServiceItems(orderId: Long): Result<List<OrderServiceItem>> =
        request("$baseUrl/orders/$orderId/items")
            .map { gson.fromJson(it, Array<OrderServiceItem>::class.java).toList() }

    /**
     * The empty map drops the body, so success means only a 2xx status.
     */
    suspend fun deleteServiceItem(orderId: Long, itemId: Long): Result<Unit> =
        request("$baseUrl/orders/$orderId/items/$itemId", "DELETE").map {}
}

/** Credit appeals; images are read through the context's ContentResolver. */
class AppealRepository(private val context: Context, private val baseUrl: String) {
    suspend fun uploadImage(uri: Uri, compress: Boolean): Result<String> =
        request("$baseUrl/uploads?compress=$compress", "POST") {
            // A null stream fails this !! inside the builder, which gives a failed Result rather
            // than a throw.
            context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }.map { gson.fromJson(it, String::class.java) }

    suspend fun createAppeal(orderId: Long, request: DriverCreditAppealRequest): Result<Unit> =
        request("$baseUrl/orders/$orderId/appeals", "POST") { request }.map {}

    suspend fun updateAppeal(appealId: Long, request: DriverCreditAppealRequest): Result<Unit> =
        request("$baseUrl/appeals/$appealId", "PUT") { request }.map {}
}

class MoverRepository(private val baseUrl: String) {
    suspend fun uploadIdPhoto(file: File, side: String): Result<String> =
        request("$baseUrl/movers/photos?side=$side", "POST") { file.readBytes() }
            .map { gson.fromJson(it, String::class.java) }

    suspend fun registerMover(
        realName: String, phone: String, idNumber: String, serviceArea: String, vehicleType: String,
        frontUrl: String, backUrl: String,
    ): Result<MoverRegisterResponse> = request("$baseUrl/movers", "POST") {
        mapOf("realName" to realName, "phone" to phone, "idNumber" to idNumber, "serviceArea" to serviceArea,
            "vehicleType" to vehicleType, "frontUrl" to frontUrl, "backUrl" to backUrl)
    }.map { gson.fromJson(it, MoverRegisterResponse::class.java) }
}
