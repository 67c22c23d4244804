/*
 * Loads order data from the repositories into Compose state: a single order, the list of orders,
 * or a full detail reload that includes service items. setFlag writes a Boolean into a state whose
 * type is unknown to the caller.
 */
package app.driver

import androidx.compose.runtime.MutableState
import com.example.jiedan.data.model.Order
import repository.OrderItemRepository
import repository.OrderRepository
import util.describeError

internal suspend fun loadOrder(
    orderRepository: OrderRepository,
    orderState: MutableState<Order>,
) {
    // Only a successful fetch updates the state; a failure is not reported, so the previous order
    // stays shown.
    val result = orderRepository.fetchOrder(orderState.value.id.toString())
    result.onSuccess { detail -> orderState.value = detail }
}

internal suspend fun loadOrderItems(
    orderRepository: OrderRepository,
    orders: MutableState<List<Order>>,
) {
    val result = orderRepository.fetchOrders(allowDeliveryStatus = true)
    // Only the items of the returned page are kept.
    result.onSuccess { page -> orders.value = page.items }
}

@Suppress("UNCHECKED_CAST")
internal fun setFlag(state: MutableState<*>, value: Boolean) {
    (state as MutableState<Boolean>).value = value
}

/** Reloads the order's detail, status, history and items; a failure shows its error. */
@Suppress("UNCHECKED_CAST")
internal suspend fun reloadOrderDetail(
    orderItemRepository: OrderItemRepository,
    order: Order,
    orderRepository: OrderRepository,
    detailState: MutableState<*>,
    itemsState: MutableState<*>,
    errorMessage: MutableState<String>,
    statusState: MutableState<*>,
    historyState: MutableState<*>,
    loadingState: MutableState<*>,
    showLoading: Boolean,
) {
    // Passing showLoading as false lets a refresh after a delete update the data without showing
    // the indicator. The indicator ends false either way.
    setFlag(loadingState, showLoading)
    orderRepository.fetchOrder(order.id.toString())
        .onSuccess { detail ->
            (detailState as MutableState<Order>).value = detail
            (statusState as MutableState<String>).value = detail.status
            (historyState as MutableState<List<String>>).value = detail.history
        }
        .onFailure { errorMessage.value = describeError(it) }
    // Items are fetched even if the detail fetch failed. If both fail, the item error overwrites
    // the detail error.
    orderItemRepository.fetchServiceItems(order.id)
        .onSuccess { (itemsState as MutableState<Any>).value = it }
        .onFailure { errorMessage.value = describeError(it) }
    setFlag(loadingState, false)
}
