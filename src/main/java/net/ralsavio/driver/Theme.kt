/*
 * Holds the app's fixed colour palette as shared constants.
 */
package net.ralsavio.driver

import androidx.compose.ui.graphics.Color

/**
 * App colour palette.
 */
object Theme {
    /**
     * Each value is a packed ARGB long whose leading FF alpha makes the colour fully opaque.
     */
    val background     = Color(0xFFF7FAFC)
    val cardBackground = Color(0xFFFFFFFF)
    val primary        = Color(0xFFE05520)
    val accent         = Color(0xFFFF8A4C)
    val cash           = Color(0xFF17A34A)
    val cardBlue       = Color(0xFF2663EB)
    val tips           = Color(0xFF8B5CF6)
    val textPrimary    = Color(0xFF1F2937)
    val textSecondary  = Color(0xFF6B7287)
    val border         = Color(0xFFE5E9F2)
}
