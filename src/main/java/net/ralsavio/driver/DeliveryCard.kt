/*
 * Draws one delivery order as a card whose header, totals, collect line and buttons change with
 * CardMode (POOL, ACTIVE or COMPLETED). DeliveryCardView reads the pending action, busy id and
 * payment method for the item from the view model, and derives what to collect with collectFor.
 * Taps are handed to action objects built from the view model, the item and local state. A
 * cash/card switch takes two steps: the switch text fills a remembered prompt, which opens an
 * AlertDialog whose confirm button passes the chosen direction to SwitchPaymentAction. Private
 * helpers draw the pills and buttons, and Modifier extensions open the dialer or a maps search.
 */
package net.ralsavio.driver

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the exact, case-sensitive string "cash" shows a green CASH badge; every other method,
 * including "card_machine" or an unknown value, shows a blue CARD badge. The pill background is
 * the same colour at 15% alpha.
 */
@Composable
fun PayBadge(method: String) {
    val isCash = method == "cash"
    val color = if (isCash) Theme.cash else Theme.cardBlue
    Text(
        text = if (isCash) "CASH" else "CARD",
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

@Composable
fun DeliveryCardView(item: DeliveryItem, mode: CardMode, vm: DashboardViewModel) {
    val ctx = LocalContext.current
    // A non-null pending action both shows the no-signal banner further down and counts as busy,
    // so every button on this card stays disabled until it is sent.
    val pending = vm.pendingFor(item)
    // Busy is per card: it matches only when the view model's busyId is this item's id, so other
    // cards stay tappable while this one works.
    val busy = vm.busyId == item.id || pending != null
    val payment = vm.paymentFor(item)
    val collect = collectFor(item, payment)
    // Holds the target method of a switch awaiting confirmation; null means no dialog. Because it
    // is remembered, it survives recomposition of this card.
    val paymentPrompt = remember { mutableStateOf<String?>(null) } // "card" to take card

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Theme.cardBackground),
        shape = RoundedCornerShape(18.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Top row: stop pill + order number + payment badge
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The stop pill appears only on active cards that have a stop number; stop 1 is
                // green and reads "NOW", later stops are grey.
                if (mode == CardMode.ACTIVE && item.stop != null) {
                    val s = item.stop
                    Text(
                        text = if (s == 1) "STOP 1 · NOW" else "STOP $s",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier
                            .background(if (s == 1) Theme.cash else Theme.textSecondary, CircleShape)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
                Text(
                    text = if (item.isPos) "📞 Phone · ${item.displayNumber}" else "#${item.displayNumber}",
                    color = Theme.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
                // The weighted spacer takes all spare width, pushing the tick or payment badge to
                // the right edge.
                Spacer(Modifier.weight(1f))
                if (mode == CardMode.COMPLETED) {
                    Icon(Icons.Filled.CheckCircle, null, tint = Theme.cash, modifier = Modifier.size(15.dp))
                    // Characters 11 to 15 are taken, which for a timestamp shaped like
                    // yyyy-MM-ddTHH:mm gives HH:mm. Any value shorter than 16 characters, or null,
                    // gives an empty string, and the header then reads just "Delivered".
                    val t = item.completedAt?.takeIf { it.length >= 16 }?.substring(11, 16) ?: ""
                    Text(
                        if (t.isEmpty()) "Delivered" else "Delivered $t",
                        color = Theme.cash, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                } else {
                    // On open cards the badge sits in the header; completed cards show it in the
                    // totals row instead.
                    PayBadge(payment)
                }
            }

            // Customer name
            Text(
                text = item.customerName?.takeIf { it.isNotEmpty() } ?: "Customer",
                color = Theme.textSecondary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )

            // Address — large, up to 3 lines
            item.deliveryAddress?.takeIf { it.isNotEmpty() }?.let {
                // cleanAddress removes a leading label only when it is 2 to 30 letters, digits,
                // spaces, apostrophes, dots or hyphens followed by a colon. A prefix such as "Flat
                // 2, Block A:" contains a comma and is kept. Text beyond three lines is cut off.
                Text(
                    text = cleanAddress(it),
                    color = Theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                    lineHeight = 25.sp, maxLines = 3,
                )
            }

            // Call + Navigate — full-width, under the address
            val phone = item.customerPhone?.trim()?.takeIf { it.isNotEmpty() }
            // Unlike the phone, the address is not trimmed, and the raw value is passed on;
            // clickableMaps cleans it again before searching.
            val addr = item.deliveryAddress?.takeIf { it.isNotEmpty() }
            // The whole row is skipped when there is neither a phone nor an address, so no empty
            // gap is left.
            if (phone != null || addr != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    // Each pill has weight 1, so a single pill fills the row and two pills split
                    // it evenly.
                    if (phone != null) {
                        LinkPill(
                            "Call", Icons.Filled.Phone, Theme.cash,
                            Modifier.weight(1f).clickableCall(ctx, phone),
                        )
                    }
                    if (addr != null) {
                        LinkPill(
                            "Navigate", Icons.Filled.Navigation, Theme.cardBlue,
                            Modifier.weight(1f).clickableMaps(ctx, addr),
                        )
                    }
                }
            }

            // Totals
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(currency(item.total), color = Theme.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)
                // The petrol (delivery charge) line is hidden on pool cards and shown on active
                // and completed ones.
                if (mode != CardMode.POOL) {
                    Text("Petrol ${currency(item.deliveryCharge)}",
                        color = Theme.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                if (mode == CardMode.COMPLETED) {
                    Spacer(Modifier.weight(1f))
                    PayBadge(payment)
                }
            }

            // Completed cards skip the collect line and the switch, since payment is already
            // settled.
            if (mode != CardMode.COMPLETED) {
                // Collect line
                val (ctext, ccol) = when (collect) {
                    // The when is used as an expression, so it must cover every Collect value; a
                    // new value needs a branch here. Each branch pairs the text with its colour,
                    // which also tints the background at 12% alpha.
                    Collect.CASH -> "💵  COLLECT ${currency(item.total)} IN CASH" to Theme.cash
                    Collect.CARD -> "💳  TAKE ${currency(item.total)} ON THE CARD MACHINE" to Theme.cardBlue
                    Collect.EITHER -> "💷  COLLECT ${currency(item.total)} — CASH OR CARD" to Theme.accent
                    Collect.PAID -> "✅  PAID ONLINE — NOTHING TO COLLECT" to Theme.textSecondary
                }
                Text(
                    ctext, color = ccol, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.fillMaxWidth()
                        .background(ccol.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )

                // Tappable text to switch the order between cash and card
                val canToCard = if (item.isPos) payment != "card" else payment == "cash"
                // Phone orders can move to card from any method other than "card" and back to cash
                // only from "card"; online orders switch only between "cash" and "card_machine".
                // Other online methods offer no switch. The two flags are never both true.
                // Example: an online order with "card_machine" gives canToCard false and canToCash
                // true, so the text reads "Customer pays cash instead?".
                val canToCash = if (item.isPos) payment == "card" else payment == "card_machine"
                // Pool cards show the collect line but never the switch, because the driver has
                // not claimed the order yet.
                if (mode == CardMode.ACTIVE && (canToCard || canToCash)) {
                    Text(
                        if (canToCard) "Customer pays by card instead?" else "Customer pays cash instead?",
                        color = if (canToCard) Theme.cardBlue else Theme.cash,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clickable(enabled = !busy, onClick = ConfirmPayChoiceAction(canToCard, paymentPrompt))
                            .padding(vertical = 2.dp),
                    )
                }
            }

            // Pending banner (offline)
            pending?.let {
                // The label of the queued action is put into the sentence, so the banner names
                // what will be sent.
                Text(
                    "📶 No signal — ${it.label} will send by itself when you have signal",
                    color = Theme.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth()
                        .background(Theme.accent.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                        .padding(10.dp),
                )
            }

            // Actions per mode
            when (mode) {
                // A pool card has only the Claim button, disabled while busy.
                CardMode.POOL -> {
                    // Every action goes through the view model, which queues it while there is no
                    // signal; the pending banner shows until it is sent.
                    BigButton("Claim", Icons.Filled.TouchApp, Theme.primary, enabled = !busy, onClick = ClaimAction(vm, item))
                }
                CardMode.ACTIVE -> {
                    // Stop 1 is already the current stop, so "Go here next" appears only for later
                    // stops.
                    item.stop?.let { s ->
                        if (s > 1) BigButton(
                            "Go here next", Icons.Filled.ArrowUpward, Theme.primary,
                            outlined = true, enabled = !busy, onClick = GoNextAction(vm, item),
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        // Tips are offered under the same rule that allows a switch to cash: a
                        // phone order paid "card" or an online order paid "card_machine".
                        val canTip = if (item.isPos) payment == "card" else payment == "card_machine"
                        if (canTip) {
                            SmallButton(
                                "Tip", Icons.Filled.CardGiftcard, Theme.tips,
                                Modifier.weight(1f), enabled = !busy, onClick = StartAddTipAction(vm, item),
                            )
                        }
                        // Release is always present; when Tip is hidden, its weight makes it fill
                        // the row.
                        SmallButton(
                            "Release", Icons.Filled.Close, Theme.textSecondary,
                            Modifier.weight(1f), enabled = !busy, onClick = ReleaseAction(vm, item),
                        )
                    }
                    // Delivered always shows on an active card and is disabled while busy, like
                    // every other action.
                    BigButton("Delivered", Icons.Filled.CheckCircle, Theme.cash, enabled = !busy, onClick = MarkDeliveredAction(vm, item))
                }
                // A completed card shows at most one action, "Add Tip", under the same tip rule as
                // active cards.
                CardMode.COMPLETED -> {
                    val canTip = if (item.isPos) payment == "card" else payment == "card_machine"
                    if (canTip) {
                        BigButton(
                            "Add Tip", Icons.Filled.CardGiftcard, Theme.tips,
                            outlined = true, enabled = !busy, onClick = CompletedAddTipAction(vm, item),
                        )
                    }
                }
            }
        }
    }

    // Card/cash switch confirmation
    paymentPrompt.value?.let { target ->
        AlertDialog(
            onDismissRequest = ClearConfirmPayAction(paymentPrompt),
            title = {
                Text(
                    if (target == "card") "Customer pays by CARD?" else "Customer pays in CASH?",
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(
                    if (target == "card")
                        "Take ${currency(item.total)} on the card machine.\n\n" +
                        "The order changes from cash to card."
                    else
                        "Collect ${currency(item.total)} in cash.\n\n" +
                        "The order changes from card to cash."
                )
            },
            confirmButton = {
                // The view model sends the switch, or queues it while there is no signal.
                TextButton(onClick = SwitchPaymentAction(target == "card", vm, item, paymentPrompt)) {
                    // The confirm label comes from YesPaymentLabel for the chosen direction and is
                    // invoked with the button's row scope as receiver.
                    YesPaymentLabel(target == "card")(this)
                }
            },
            dismissButton = {
                TextButton(onClick = ClearConfirmPayAction(paymentPrompt)) { Text("Not yet") }
            },
        )
    }
}

/**
 * Has no click handler of its own; taps come only from the modifier the caller passes in, such as
 * clickableCall or clickableMaps.
 */
@Composable
private fun LinkPill(text: String, icon: ImageVector, color: Color, modifier: Modifier) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(vertical = 12.dp),
    ) {
        Icon(icon, null, tint = color, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Filled buttons use the solid colour with white content; outlined ones use a 12% tint, a 1.5 dp
 * border and content in the colour. A disabled button keeps the same look but has no click
 * handler.
 */
@Composable
private fun BigButton(
    text: String,
    icon: ImageVector,
    color: Color,
    outlined: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val bg = if (outlined) color.copy(alpha = 0.12f) else color
    // Modifier order matters here: background and border come before the click handler, and
    // padding comes after it, so the padded area is part of the tap target.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier.fillMaxWidth()
            .background(bg, RoundedCornerShape(14.dp))
            .then(if (outlined) Modifier.border(1.5.dp, color, RoundedCornerShape(14.dp)) else Modifier)
            .clickableIfEnabled(enabled, onClick)
            .padding(vertical = 14.dp),
    ) {
        val fg = if (outlined) color else Color.White
        Icon(icon, null, tint = fg, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = fg, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * The icon sits above a single-line label; width comes from the caller's modifier, which in this
 * file is always a weight in a shared row.
 */
@Composable
private fun SmallButton(
    text: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .clickableIfEnabled(enabled, onClick)
            .padding(vertical = 9.dp),
    ) {
        Icon(icon, null, tint = color, modifier = Modifier.size(18.dp))
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            maxLines = 1)
    }
}

/**
 * When disabled, the clickable modifier is left out rather than set to enabled = false, so there
 * is no ripple and no click handling at all.
 */
private fun Modifier.clickableIfEnabled(enabled: Boolean, onClick: () -> Unit): Modifier =
    if (enabled) this.then(Modifier.clickableSimple(onClick)) else this

/**
 * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The number
 * goes into the tel: URI as it stands, without encoding.
 */
private fun Modifier.clickableCall(ctx: Context, phone: String): Modifier = this.clickableSimple {
    ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}

// Drops a leading area label ("Area: Main Road" → "Main Road").
fun cleanAddress(address: String): String =
    address.replace(Regex("^[A-Za-z0-9 '’.-]{2,30}:\\s*"), "")

/**
 * Example: "Area: Main Road" becomes "Main Road, Isle of Man". The suffix is skipped when the
 * cleaned text already contains "isle of man" in any case. The query is URL-encoded and opened
 * with ACTION_VIEW, so any app that handles the link can show it.
 */
private fun Modifier.clickableMaps(ctx: Context, address: String): Modifier = this.clickableSimple {
    val q = cleanAddress(address).let { if (it.contains("isle of man", ignoreCase = true)) it else "$it, Isle of Man" }
    val uri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(q))
    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

/**
 * Every tap in this file passes through here, so changing click behaviour here changes it for
 * pills and buttons alike.
 */
private fun Modifier.clickableSimple(onClick: () -> Unit): Modifier =
    this.clickable(onClick = onClick)
