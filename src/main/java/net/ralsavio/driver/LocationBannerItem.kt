/*
 * Renders a full-width tinted banner inside a lazy list, choosing its colour and wording from the
 * blocked flag alone; the unblocked wording names the restaurant stored in the session for the
 * current context.
 */
package net.ralsavio.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** List item for the location banner: a warning when location is blocked,
 *  otherwise a note that the location is being shared with the restaurant. */
internal class LocationBannerItem(private val blocked: Boolean) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The same accent colours the text and, at 10% alpha, the rounded background, so the two
        // cases differ in colour as well as wording.
        val accent = if (blocked) Theme.accent else Theme.primary
        // When the stored restaurant name is empty the sentence falls back to "the restaurant", as
        // in "Sharing your location with the restaurant while you're online...".
        val text =
            if (blocked)
                "📍 Location is off — the restaurant can't see you on the map." +
                    " Allow location for Sample Kitchen Driver in your phone's" +
                    " Settings → Apps."
            else
                "📍 Sharing your location with " +
                    (SessionStore.get(LocalContext.current)
                        .restaurantName
                        .value
                        .ifEmpty { "the restaurant" }) +
                    " while you're online. Go offline in the Account tab" +
                    " to stop."
        Text(
            text,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(accent.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                    .padding(12.dp),
            color = accent,
            fontSize = 13.sp,
        )
    }
}
