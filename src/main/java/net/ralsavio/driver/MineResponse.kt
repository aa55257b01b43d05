/*
 * Turns the JSON object from the driver's deliveries request into one snapshot of four delivery
 * lists, driver stats, tip entries and an online flag. Parsing is lenient, so a missing array
 * becomes an empty list and a missing success reads as false.
 */
package net.ralsavio.driver

import org.json.JSONArray
import org.json.JSONObject

/** Parsed payload of the driver's deliveries request. */
data class MineResponse(
    val success: Boolean,
    val myActive: List<DeliveryItem>,
    val pool: List<DeliveryItem>,
    val completed: List<DeliveryItem>,
    val posActive: List<DeliveryItem>,
    val stats: DriverStats,
    val tips: List<TipEntry>,
    val online: Boolean = true,
) {
    companion object {
        /**
         * A missing or non-array key yields an empty list, but an element that is not an object
         * makes getJSONObject throw, so the whole parse fails.
         */
        private fun JSONObject.parseList(key: String): List<DeliveryItem> {
            val arr = optJSONArray(key) ?: JSONArray()
            return (0 until arr.length()).map { DeliveryItem.fromJson(arr.getJSONObject(it)) }
        }

        fun fromJson(json: JSONObject): MineResponse {
            // Tips are built by TipEntry, so they can't go through parseList, which only builds
            // DeliveryItem.
            val tipsArr = json.optJSONArray("tips") ?: JSONArray()
            return MineResponse(
                success = json.optBoolean("success", false),
                myActive = json.parseList("my_active"),
                pool = json.parseList("pool"),
                completed = json.parseList("completed"),
                posActive = json.parseList("pos_active"),
                stats = DriverStats.fromJson(json.optJSONObject("stats")),
                tips = (0 until tipsArr.length()).map { TipEntry.fromJson(tipsArr.getJSONObject(it)) },
                // Defaults to true when the field is missing; only an explicit online=false
                // reports the driver as off duty.
                online = json.optBoolean("online", true),
            )
        }
    }
}
