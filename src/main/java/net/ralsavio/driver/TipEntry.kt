/*
 * Models one row of tip history and builds it from a JSON object.
 */
package net.ralsavio.driver

import org.json.JSONException
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// Tip history entry
// ─────────────────────────────────────────────────────────────────────────────

data class TipEntry(
    val orderNumber:     String,
    val deliveryAddress: String,
    val orderTotal:      Double,
    val tipAmount:       Double,
    val createdAt:       String,
) {
    companion object {
        /**
         * optString turns missing text keys into empty strings rather than throwing. The two
         * amounts go through optFlexibleDouble, and JSONException is declared for callers.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = TipEntry(
            orderNumber     = o.optString("order_number"),
            deliveryAddress = o.optString("delivery_address"),
            orderTotal      = o.optFlexibleDouble("order_total"),
            tipAmount       = o.optFlexibleDouble("tip_amount"),
            createdAt       = o.optString("created_at"),
        )
    }
}
