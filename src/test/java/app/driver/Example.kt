/*
 * Robolectric tests for the loadOrderItems, loadOrder, deleteOrderItem, submitAppeal and
 * registerMover helpers, run against an in-memory BackendStub. Example owns the stub, the
 * repositories and every Compose state, and wraps each helper with fixed arguments. JobsTest
 * drives a fresh Example in each test and asserts on the states and on the stub's maps.
 */
package app.driver

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.example.jiedan.data.model.Order
import com.example.jiedan.data.model.OrderServiceItem
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import repository.*
import stubs.BackendStub

/** The example host: holds the states and runs each helper once. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Order 1 is accepted and has items 11 and 12; order 2 is delivering and has none.
     */
    val stub = BackendStub().apply { addOrder(1, "ACCEPTED", 11, 12); addOrder(2, "DELIVERING") }
    private val context = RuntimeEnvironment.getApplication()
    val orderRepository = OrderRepository(stub.url)
    val orders = mutableStateOf(emptyList<Order>())
    /**
     * loadOrder refreshes whichever id this holds; the placeholder id 1 matches the seeded order.
     */
    val order = mutableStateOf(Order(1, "", emptyList()))
    val error = mutableStateOf("")
    val busy = mutableStateOf(true)
    val pendingItem = mutableStateOf<OrderServiceItem?>(null)
    val detail = mutableStateOf<Order?>(null)
    val items = mutableStateOf(emptyList<OrderServiceItem>())
    val status = mutableStateOf("")
    val history = mutableStateOf(emptyList<String>())
    val images = mutableStateOf(listOf(Uri.fromFile(photo("first")), Uri.fromFile(photo("second"))))
    /**
     * Padded on purpose: the stub stores the trimmed reason, while the success callback records
     * this raw value.
     */
    val reason = mutableStateOf(" late ")
    val requestId = mutableStateOf("")
    val backPhoto = mutableStateOf<File?>(photo("back"))
    val submittedAt = mutableStateOf("")
    val remark = mutableStateOf("old")
    val registered = mutableStateOf(false)
    val done = ArrayList<Any>()
    private val imageUrls = mutableStateOf(emptyMap<String, String>())
    private val lastSubmitKey = mutableStateOf("")
    /**
     * One state serves all five registration text fields, so each of them is Li.
     */
    private val field = mutableStateOf("Li")

    private fun photo(name: String) = File.createTempFile(name, ".jpg").apply { writeText(name) }

    suspend fun deleteItem(itemId: Long) {
        // Set before the call; the test expects the helper to clear it to null.
        pendingItem.value = OrderServiceItem(itemId)
        deleteOrderItem(
            OrderItemRepository(stub.url), order.value, pendingItem.value!!, { done.add(items.value) }, pendingItem,
            orderRepository, detail, items, error, status, history, busy, busy,
        )
    }

    suspend fun submit(orderId: Long?, appealId: Long?) = submitAppeal(
        AppealRepository(context, stub.url), orderId, appealId, images, imageUrls, error, reason, lastSubmitKey,
        requestId, context, { done.add(reason.value) }, busy,
    )

    suspend fun register() = registerMover(
        MoverRepository(stub.url), mutableStateOf(photo("front")), backPhoto, error, busy, field, field, field,
        field, field, status, submittedAt, remark, registered,
    )

    @Test
    fun run() = runBlocking {
        loadOrderItems(orderRepository, orders)
        loadOrder(orderRepository, order)
        deleteItem(11)
        submit(1, null)
        register()
        println("orders: ${orders.value}\norder: ${order.value}\ndetail: ${detail.value}, items: ${items.value}")
        println("appeals: ${stub.appeals.values.map { it.images }}\nmover: ${status.value} at ${submittedAt.value} '${error.value}'")
        stub.stop()
    }
}

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Each test gets its own stub and port, and finally stops the server even when an assertion
     * fails.
     */
    private fun test(job: suspend Example.() -> Unit) = with(Example()) { try { runBlocking { job() } } finally { stub.stop() } }

    @Test
    fun loadsOrdersAndRefreshesOne() = test {
        loadOrderItems(orderRepository, orders)
        assertEquals(stub.orders.values.toList(), orders.value)
        loadOrder(orderRepository, order)
        assertEquals(stub.orders[1], order.value)
        // Id 9 is not in the stub, so the 404 must leave the state unchanged.
        order.value = Order(9, "", emptyList())
        loadOrder(orderRepository, order)
        assertEquals(9L, order.value.id)
    }

    @Test
    fun deletesServiceItemThenReloads() = test {
        deleteItem(11)
        val left = listOf(OrderServiceItem(12))
        // Item 12 must remain in the stub, in items and in the list that the callback captured.
        assertEquals(listOf(left, left, left), listOf(stub.items[1], items.value) + done)
        assertEquals(listOf(stub.orders[1], "ACCEPTED", listOf("ACCEPTED")), listOf(detail.value, status.value, history.value))
        deleteItem(99)
        assertEquals("/orders/1/items/99 \u4e0d\u5b58\u5728", error.value)
        // done still has one entry, so the failed delete of item 99 never ran the callback.
        assertEquals(listOf(null, false, 1), listOf(pendingItem.value, busy.value, done.size))
    }

    @Test
    fun submitsAppealOnceThenUpdatesIt() = test {
        submit(1, null)
        val appeal = stub.appeals.values.single()
        // The stored reason is trimmed, and its images are both upload URLs in upload order.
        assertEquals(listOf(1L, "late") + stub.uploads.keys, listOf(appeal.orderId, appeal.reason) + appeal.images)
        assertNotNull(ShadowToast.getLatestToast())
        val firstRequestId = requestId.value
        submit(1, null)
        // A repeat submit uploads nothing new, adds no appeal and keeps the same requestId.
        assertEquals(listOf(2, 1, firstRequestId), listOf(stub.uploads.size, stub.appeals.size, requestId.value))
        reason.value = "traffic"
        submit(null, appeal.id)
        assertEquals("traffic", appeal.reason)
        submit(null, 9)
        assertEquals("/appeals/9 \u4e0d\u5b58\u5728", error.value)
        images.value = listOf(Uri.parse("content://app.driver/missing"))
        busy.value = true
        submit(1, null)
        assertNotEquals("/appeals/9 \u4e0d\u5b58\u5728", error.value)
        // Only the three successful submits reach the callback, each with the raw reason it had at
        // that time.
        assertEquals(listOf(" late ", " late ", "traffic", false), done + busy.value)
    }

    @Test
    fun registersMoverWithBothPhotos() = test {
        register()
        val mover = stub.movers.single()
        assertEquals(stub.uploads.keys.toList(), listOf(mover["frontUrl"], mover["backUrl"]))
        // createdAt is in UTC. The expected text adds 8 hours, keeps the time to the minute and
        // puts a space in place of T, so 23:30 UTC gives 07:30 the next day.
        val shanghai = LocalDateTime.parse(mover["createdAt"] as String).plusHours(8).toString().take(16)
        assertEquals(listOf("pending", shanghai.replace('T', ' '), "", true, false),
            listOf(status.value, submittedAt.value, remark.value, registered.value, busy.value))
        backPhoto.value = null
        busy.value = true
        register()
        // With no back photo nothing is registered, and the error is the generic text for an
        // exception that has no message.
        assertEquals(listOf(1, util.describeError(NullPointerException()), false), listOf(stub.movers.size, error.value, busy.value))
    }
}
