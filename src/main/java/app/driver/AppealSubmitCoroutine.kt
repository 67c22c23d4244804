/*
 * Runs driver-side actions as suspend functions that write their results into Compose MutableState
 * holders passed in by the caller. One submits an appeal with its images, one deletes an order
 * service item and then reloads the order, and one registers a mover with two ID photos. Each
 * sends its work through a repository and reads the returned Result. On failure it writes a
 * message to an error or snackbar state; on success it updates state or invokes the caller's
 * callback. The busy flags are cleared by the functions themselves as they finish.
 */
package app.driver

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.jiedan.data.model.DriverCreditAppealRequest
import com.example.jiedan.data.model.MoverRegisterResponse
import com.example.jiedan.data.model.Order
import com.example.jiedan.data.model.OrderServiceItem
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import repository.AppealRepository
import repository.MoverRepository
import repository.OrderItemRepository
import repository.OrderRepository
import util.describeError

/**
 * Uploads any selected image not yet cached, then creates an appeal when orderId is set or updates
 * appealId otherwise, so a null orderId requires a non-null appealId. The finally block sets
 * submitting to false on every exit, including the early return after a failed upload.
 */
internal suspend fun submitAppeal(
    appealRepository: AppealRepository,
    orderId: Long?,
    appealId: Long?,
    localImagesEntry: MutableState<List<Uri>>,
    imageUrlsEntry: MutableState<Map<String, String>>,
    showSnackbar: MutableState<String>,
    reasonEntry: MutableState<String>,
    lastSubmitKey: MutableState<String>,
    requestId: MutableState<String>,
    context: Context,
    onSubmitted: () -> Unit,
    submitting: MutableState<Boolean>,
) {
    try {
        // The URLs keep the order of localImagesEntry, so the submit key stays the same across
        // retries with the same images.
        val finalUrls = ArrayList<String>()
        for (uri in localImagesEntry.value) {
            // Images uploaded by an earlier attempt are reused.
            val cached = imageUrlsEntry.value[uri.toString()]
            if (cached != null) {
                finalUrls.add(cached)
                continue
            }
            val uploaded = appealRepository.uploadImage(uri, false)
            // The first failed upload stops the whole submit, and images uploaded before it stay
            // cached for the next attempt.
            if (uploaded.isFailure) {
                showSnackbar.value = uploaded.exceptionOrNull()?.message
                    ?: "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
                return
            }
            val url = uploaded.getOrThrow()
            finalUrls.add(url)
            // Storing the URL right away, keyed by the URI string, lets a retry skip this upload
            // even if a later image fails.
            imageUrlsEntry.value = imageUrlsEntry.value + (uri.toString() to url)
        }
        // For example, reason " late " with URLs a and b gives the key "late|a, b". Because the
        // reason is trimmed, edits that only change spacing do not count as new content.
        val submitKey = reasonEntry.value.trim() + "|" + finalUrls.joinToString()
        // A new request id is only generated when the content changed, so a retry keeps its id.
        if (lastSubmitKey.value != submitKey) {
            requestId.value = UUID.randomUUID().toString()
            lastSubmitKey.value = submitKey
        }
        val request = DriverCreditAppealRequest(
            reasonEntry.value.trim(),
            finalUrls,
            requestId.value,
        )
        // orderId takes priority, so when both ids are set a new appeal is created.
        val result = if (orderId != null) {
            appealRepository.createAppeal(orderId, request)
        } else {
            appealRepository.updateAppeal(requireNotNull(appealId), request)
        }
        result.onSuccess {
            Toast.makeText(
                context,
                "\u5df2\u63d0\u4ea4\uff0c\u8bf7\u7559\u610f\u5e73\u53f0\u56de\u590d",
                Toast.LENGTH_SHORT,
            ).show()
            onSubmitted()
        }
        // On failure the snackbar gets the error message, or an empty string if there is none.
        // lastSubmitKey and requestId are kept, so resubmitting unchanged content reuses the same
        // id.
        result.exceptionOrNull()?.let { error ->
            showSnackbar.value = error.message ?: ""
        }
    } finally {
        submitting.value = false
    }
}

/**
 * On success this clears the pending item, refreshes the order without the loading indicator, and
 * calls onDeleted. On failure it shows the message and also clears pendingItem. The untyped states
 * are passed to reloadOrderDetail, which casts them.
 */
internal suspend fun deleteOrderItem(
    orderItemRepository: OrderItemRepository,
    order: Order,
    item: OrderServiceItem,
    onDeleted: () -> Unit,
    pendingItem: MutableState<OrderServiceItem?>,
    orderRepository: OrderRepository,
    detailState: MutableState<*>,
    itemsState: MutableState<*>,
    errorMessage: MutableState<String>,
    statusState: MutableState<*>,
    historyState: MutableState<*>,
    loadingState: MutableState<*>,
    deleting: MutableState<Boolean>,
) {
    val result = orderItemRepository.deleteServiceItem(order.id, item.id)
    if (result.isSuccess) {
        pendingItem.value = null
        reloadOrderDetail(
            orderItemRepository,
            order,
            orderRepository,
            detailState,
            itemsState,
            errorMessage,
            statusState,
            historyState,
            loadingState,
            false,
        )
        // onDeleted runs only after the reload has finished, so the caller sees the refreshed
        // state.
        onDeleted()
    }
    result.exceptionOrNull()?.let { error ->
        errorMessage.value = error.message ?: ""
        pendingItem.value = null
    }
    setFlag(deleting, false)
}

/**
 * Uploads the front ID photo, then the back, then registers with both URLs and the form fields.
 * Both photo states must be non-null; a null one throws, and the catch shows it as an error. Every
 * failure path writes a describeError message and clears loading.
 */
internal suspend fun registerMover(
    repository: MoverRepository,
    frontPhoto: MutableState<File?>,
    backPhoto: MutableState<File?>,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>,
    realName: MutableState<String>,
    phone: MutableState<String>,
    idNumber: MutableState<String>,
    serviceArea: MutableState<String>,
    vehicleType: MutableState<String>,
    status: MutableState<String>,
    submittedAt: MutableState<String>,
    remark: MutableState<String>,
    registered: MutableState<Boolean>,
) {
    try {
        val front = frontPhoto.value!!
        val back = backPhoto.value!!
        val frontResult = repository.uploadIdPhoto(front, "front")
        val frontError = frontResult.exceptionOrNull()
        if (frontError != null) {
            errorMessage.value = describeError(frontError)
            loading.value = false
            return
        }
        val frontUrl = frontResult.getOrThrow()
        // The back photo is uploaded only after the front succeeds, so a failed front upload costs
        // only one request.
        val backResult = repository.uploadIdPhoto(back, "back")
        val backError = backResult.exceptionOrNull()
        if (backError != null) {
            errorMessage.value = describeError(backError)
            loading.value = false
            return
        }
        val backUrl = backResult.getOrThrow()
        val result = repository.registerMover(
            realName.value,
            phone.value,
            idNumber.value,
            serviceArea.value,
            vehicleType.value,
            frontUrl,
            backUrl,
        )
        result.onSuccess { response: MoverRegisterResponse ->
            status.value = response.status
            submittedAt.value = formatCreatedAt(response.createdAt)
            remark.value = ""
            // Setting registered together with status and submittedAt lets the UI switch to the
            // submitted view with filled-in values.
            registered.value = true
            loading.value = false
        }
        result.exceptionOrNull()?.let { error ->
            errorMessage.value = describeError(error)
            loading.value = false
        }
    } catch (e: Exception) {
        errorMessage.value = describeError(e)
        loading.value = false
    }
}

// Converts the server's UTC timestamp to Shanghai local time; falls back to the raw value.
private fun formatCreatedAt(createdAt: String): String {
    // For example, a UTC time of 16:30:05 with a ".123Z" suffix is cut to the seconds and
    // formatted as 00:30 on the next day in Shanghai.
    return try {
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // Everything from the first dot onward is dropped. Without a dot, parse still reads from
        // the start, so trailing text is ignored.
        val date = parser.parse(createdAt.substringBefore("."))
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }
        if (date != null) formatter.format(date) ?: createdAt else createdAt
    } catch (e: Exception) {
        createdAt
    }
}
