/*
 * Defines a closed set of four bottom-navigation tabs. Each is a singleton object carrying a route
 * string, a display label and an icon. Because the class is sealed, a when over Tab can cover
 * every case without an else branch.
 */
package net.ralsavio.driver

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.List
import androidx.compose.ui.graphics.vector.ImageVector

// ─────────────────────────────────────────────────────────────────────────────
// Bottom navigation tabs
// ─────────────────────────────────────────────────────────────────────────────

sealed class Tab(val route: String, val label: String, val icon: ImageVector) {
    object Available : Tab("available", "Available", Icons.Filled.List)
    object Active    : Tab("active",    "My Deliveries", Icons.Filled.DirectionsCar)
    object Completed : Tab("completed", "Completed", Icons.Filled.CheckCircle)
    object Account   : Tab("account",   "Account", Icons.Filled.AccountCircle)
}
