package net.ralsavio.driver

import android.content.Context
import org.json.JSONArray

/**
 * Durable on-device queue of driver actions that could not be delivered, so they can be retried.
 * Entries older than [MAX_AGE_MS] are dropped on load.
 */
object PendingStore {
    private const val KEY = "pending_actions"
    /**
     * 12 × 3600 × 1000 = 43,200,000 ms.
     */
    private const val MAX_AGE_MS = 12L * 3600 * 1000 // 12 h

    fun load(ctx: Context): List<PendingAction> {
        val raw = ctx.getSharedPreferences("driver_pending", Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { PendingAction.fromJson(arr.getJSONObject(it)) }
                .filter { System.currentTimeMillis() - it.at < MAX_AGE_MS }
        } catch (_: Exception) {
            // Corrupt stored JSON or one bad entry discards the whole queue.
            emptyList()
        }
    }

    /**
     * Replaces the whole stored queue, so callers must pass every action to keep.
     */
    fun save(ctx: Context, list: List<PendingAction>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        ctx.getSharedPreferences("driver_pending", Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }
}
