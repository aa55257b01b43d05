/*
 * Holds a driver's delivery count and cash, card, fuel and weekly tip totals parsed from JSON;
 * passing a null object to fromJson yields all zeros instead of failing.
 */
package net.ralsavio.driver

import org.json.JSONObject

data class DriverStats(
    val deliveries: Int,
    val cashTotal: Double,
    val cardTotal: Double,
    val fuelTotal: Double,
    val tipsWeekTotal: Double,
) {
    companion object {
        fun fromJson(o: JSONObject?): DriverStats = DriverStats(
            deliveries = o?.optFlexibleInt("deliveries") ?: 0,
            cashTotal = o?.optFlexibleDouble("cash_total") ?: 0.0,
            cardTotal = o?.optFlexibleDouble("card_total") ?: 0.0,
            fuelTotal = o?.optFlexibleDouble("fuel_total") ?: 0.0,
            tipsWeekTotal = o?.optFlexibleDouble("tips_week_total") ?: 0.0,
        )
    }
}
