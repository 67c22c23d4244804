/*
 * Plain data classes that the repositories parse from, or send as, Gson JSON: orders, service
 * items, credit appeal requests and mover registration replies.
 */
package com.example.jiedan.data.model

data class Order(val id: Long, val status: String, val history: List<String>)

data class OrderPage(val items: List<Order>)

data class OrderServiceItem(val id: Long)

data class DriverCreditAppealRequest(val reason: String, val images: List<String>, val requestId: String)

data class MoverRegisterResponse(val status: String, val createdAt: String)
