/*
 * Holds one delivery order parsed from JSON and derives a key and a display label from whichever
 * of its three ID fields is set. fromJson maps each snake_case key to a field, and id and
 * displayNumber then follow the POS branch whenever posId is present.
 */
package net.ralsavio.driver

import org.json.JSONObject

data class DeliveryItem(
    val onlineId: Int?,
    val doId: Int?,
    val posId: Int?,
    val posOrderId: String?,
    val dailyNumber: Int?,
    val orderNumber: String?,
    val customerName: String?,
    val customerPhone: String?,
    val deliveryAddress: String?,
    val total: Double,
    val paymentMethod: String?,
    val deliveryCharge: Double,
    val completedAt: String?,
    val source: String?,
    val createdAt: String?,
    // Order in a routed multi-stop run. null = unrouted.
    val stop: Int? = null,
) {
    /**
     * Precedence is posId, then doId, then onlineId: posId=12 with doId=5 gives "pos-12", doId=5
     * alone gives "do-5", and all three null gives "o-0".
     */
    val id: String
        get() = when {
            posId != null -> "pos-$posId"
            doId != null -> "do-$doId"
            else -> "o-${onlineId ?: 0}"
        }
    val isPos: Boolean get() = posId != null
    /**
     * POS orders show the daily counter, with null shown as "0"; other orders show orderNumber, or
     * "?" when it is missing.
     */
    val displayNumber: String
        get() = if (isPos) "${dailyNumber ?: 0}" else (orderNumber ?: "?")

    companion object {
        // Integer and decimal fields go through the optFlexible helpers; total and deliveryCharge
        // are the only ones typed as non-null values.
        fun fromJson(o: JSONObject): DeliveryItem = DeliveryItem(
            onlineId = o.optFlexibleIntOrNull("id"),
            doId = o.optFlexibleIntOrNull("do_id"),
            posId = o.optFlexibleIntOrNull("pos_id"),
            posOrderId = o.optStringOrNull("pos_order_id"),
            dailyNumber = o.optFlexibleIntOrNull("daily_number"),
            orderNumber = o.optStringOrNull("order_number"),
            customerName = o.optStringOrNull("customer_name"),
            customerPhone = o.optStringOrNull("customer_phone"),
            deliveryAddress = o.optStringOrNull("delivery_address"),
            total = o.optFlexibleDouble("total"),
            paymentMethod = o.optStringOrNull("payment_method"),
            deliveryCharge = o.optFlexibleDouble("delivery_charge"),
            completedAt = o.optStringOrNull("completed_at"),
            source = o.optStringOrNull("source"),
            createdAt = o.optStringOrNull("created_at"),
            stop = o.optFlexibleIntOrNull("stop"),
        )
    }
}
