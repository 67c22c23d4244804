package app.driver

import androidx.compose.runtime.MutableState
import com.example.jiedan.data.model.Order
import repository.ConstantServiceManager

/**
 * Refetches using the current order's id. On failure the state keeps its old value.
 */
internal suspend fun loadOrder(
    orderRepository: ConstantServiceManager,
    orderState: MutableState<Order>,
) {
    val result = orderRepository.fetchOrder(orderState.value.id.toString())
    result.onSuccess { detail -> orderState.value = detail }
}

/**
 * Replaces the list with the returned page's items. On failure the list is kept.
 */
internal suspend fun loadOrderItems(
    orderRepository: ConstantServiceManager,
    orders: MutableState<List<Order>>,
) {
    val result = orderRepository.fetchOrders(allowDeliveryStatus = true)
    result.onSuccess { page -> orders.value = page.items }
}
