/*
 * Composable row content that shows a bold confirmation label whose wording and color depend on
 * whether the payment goes to card.
 */
package net.ralsavio.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class YesPaymentLabel(
    private val toCard: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Text and color follow the same flag: true gives "Yes, card" in Theme.cardBlue, and false
        // gives "Yes, cash" in Theme.cash.
        val text = if (toCard) "Yes, card" else "Yes, cash"
        val color = if (toCard) Theme.cardBlue else Theme.cash
        Text(
            text,
            color = color,
            fontWeight = FontWeight.Bold,
        )
    }
}
