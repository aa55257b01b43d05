/*
 * Holds one queued driver action and converts it to and from a JSONObject for storage. Null ids
 * are written as JSONObject.NULL and read back through optFlexibleIntOrNull, so a null id stays
 * null rather than turning into 0.
 */
package net.ralsavio.driver

import org.json.JSONObject

/**
 * An outbound driver action that could not be delivered and is queued to retry later.
 */
data class PendingAction(
    val itemId: String,
    val kind: String,
    val onlineId: Int?,
    val doId: Int?,
    val posId: Int?,
    val amount: Double = 0.0,
    val label: String,
    val at: Long = System.currentTimeMillis(),
) {
    /**
     * Keys must match those read in fromJson, or already stored entries load with defaults.
     */
    fun toJson() = JSONObject().apply {
        put("itemId", itemId)
        put("kind", kind)
        put("onlineId", onlineId ?: JSONObject.NULL)
        put("doId", doId ?: JSONObject.NULL)
        put("posId", posId ?: JSONObject.NULL)
        put("amount", amount)
        put("label", label)
        put("at", at)
    }

    companion object {
        /**
         * A missing at reads as 0.
         */
        fun fromJson(o: JSONObject) = PendingAction(
            itemId = o.optString("itemId"),
            kind = o.optString("kind"),
            onlineId = o.optFlexibleIntOrNull("onlineId"),
            doId = o.optFlexibleIntOrNull("doId"),
            posId = o.optFlexibleIntOrNull("posId"),
            amount = o.optDouble("amount", 0.0),
            label = o.optString("label"),
            at = o.optLong("at"),
        )
    }
}
