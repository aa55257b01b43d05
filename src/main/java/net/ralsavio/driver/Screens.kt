/*
 * Compose UI for a driver dashboard: small building blocks (stat tiles, section headers,
 * empty-list rows, a tip dialog, an offline banner) and four full screens built from them. Every
 * screen reads what it shows from the DashboardViewModel passed in. User actions go back to that
 * view model, usually through calls that build and return the click lambda rather than inline
 * handlers. Money is always formatted by currency, and dialog visibility lives in remembered local
 * state, so it resets when the composable leaves composition.
 */
package net.ralsavio.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * One metric card: the value above its uppercased label. Horizontal padding is zero, so the width
 * comes entirely from the caller's modifier. The value is capped at one line so a long amount does
 * not push the card taller.
 */
@Composable
fun StatTile(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier
            .background(Theme.cardBackground, RoundedCornerShape(16.dp))
            .padding(horizontal = 0.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, fontSize = 22.sp, fontWeight = FontWeight.Black, color = color, maxLines = 1)
        Text(label.uppercase(), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Theme.textSecondary)
    }
}

/**
 * Lays out five tiles in two rows, three then two. Each tile gets weight 1f, so tiles split their
 * row evenly; the two tiles in the second row are therefore wider than the three above them.
 */
@Composable
fun StatsPanel(vm: DashboardViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile("Deliveries", vm.stats.deliveries.toString(), Theme.textPrimary, Modifier.weight(1f))
            StatTile("Cash", currency(vm.stats.cashTotal), Theme.cash, Modifier.weight(1f))
            StatTile("Card", currency(vm.stats.cardTotal), Theme.cardBlue, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile("Petrol", currency(vm.stats.fuelTotal), Theme.accent, Modifier.weight(1f))
            StatTile("Tips (week)", currency(vm.stats.tipsWeekTotal), Theme.tips, Modifier.weight(1f))
        }
    }
}

/**
 * Uppercased title followed by a count pill. The pill is filled with the same tint at 15% alpha,
 * so one colour drives both text and background.
 */
@Composable
fun SectionHeader(title: String, count: Int, tint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title.uppercase(), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = tint)
        Text(
            count.toString(),
            modifier = Modifier
                .background(tint.copy(alpha = 0.15f), CircleShape)
                .padding(horizontal = 7.dp, vertical = 2.dp),
            fontSize = 11.sp, fontWeight = FontWeight.Bold, color = tint
        )
    }
}

/**
 * Unlike EmptyState, the icon here is a plain string drawn as text (such as an emoji), not a
 * vector image.
 */
@Composable
fun EmptyRow(icon: String, text: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(icon, fontSize = 26.sp)
        Spacer(Modifier.height(6.dp))
        Text(text, fontSize = 13.sp, color = Theme.textSecondary)
    }
}

/** A list's empty state with an icon, a title and a line of text. */
@Composable
fun EmptyState(icon: ImageVector, title: String, text: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, null, Modifier.size(32.dp), tint = Theme.textSecondary)
        Spacer(Modifier.height(6.dp))
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Theme.textPrimary)
        Text(text, fontSize = 13.sp, color = Theme.textSecondary)
    }
}

/** Money as shown everywhere in the app: euros with two decimals, e.g. "€12.50". */
fun currency(amount: Double): String = "€" + String.format(Locale.US, "%.2f", amount)

@Composable
fun TipDialog(item: DeliveryItem, vm: DashboardViewModel) {
    // Keeps the raw typed text so the field shows exactly what was entered; the number is parsed
    // from it again on every recomposition.
    val amount = remember { mutableStateOf("") }
    // Accepts a comma as the decimal mark and ignores surrounding spaces, so " 2,50 " parses to
    // 2.5. Text that does not parse, such as "abc" or an empty field, gives null.
    val value = amount.value.trim().replace(',', '.').toDoubleOrNull()
    AlertDialog(
        onDismissRequest = tipDialogCancel(vm),
        title = { Text("Add tip — #${item.displayNumber}") },
        text = {
            Column {
                // An address of null shows as an empty line rather than the text "null".
                Text(item.deliveryAddress ?: "", color = Theme.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // The decimal keyboard only shapes the soft keyboard; any text can still arrive
                // here, which is why the value is parsed and checked before Save is allowed.
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = tipDialogTextChange(amount),
                    label = { Text("Tip amount (€)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = tipDialogSubmit(value, vm),
                enabled = value != null && value > 0.0
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = tipDialogCancel(vm)) { Text("Cancel") } }
    )
}

/**
 * Lists queued actions so the driver does not tap again while offline. It draws nothing when the
 * queue is empty.
 */
@Composable
fun PendingBanner(vm: DashboardViewModel) {
    val n = vm.pending.size
    if (n == 0) return
    val head = when {
        // With a single item its own label is named; with two or more only the count is shown,
        // e.g. "3 actions are waiting…".
        n == 1 -> "${vm.pending[0].label} is waiting and will send by itself"
        else   -> "$n actions are waiting and will send by themselves"
    }
    Text(
        "📶 No signal — $head. No need to press again.",
        Modifier.fillMaxWidth().background(Theme.accent.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(12.dp),
        color = Theme.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
    )
}


// ── Screens ─────────────────────────────────────────────────────────────────

// Available deliveries.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AvailableScreen(vm: DashboardViewModel) {
    // The list body comes from AvailableScreenContent(vm), which returns a function that is then
    // invoked with this LazyListScope as its argument.
    Scaffold(topBar = { TopAppBar(title = { Text("Available", fontWeight = FontWeight.ExtraBold) }) },
             containerColor = Theme.background) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) { AvailableScreenContent(vm)(this) }
    }
}

// Active deliveries.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActiveScreen(vm: DashboardViewModel) {
    // Same shell as AvailableScreen, but the items are spaced 14 dp apart instead of 10.
    Scaffold(topBar = { TopAppBar(title = { Text("My Deliveries", fontWeight = FontWeight.ExtraBold) }) },
             containerColor = Theme.background) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) { ActiveScreenContent(vm)(this) }
    }
}

// Completed — job history.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompletedScreen(vm: DashboardViewModel) {
    // Here CompletedScreenContent(vm) is called directly inside the list scope rather than
    // returning a function to invoke.
    Scaffold(topBar = { TopAppBar(title = { Text("Completed", fontWeight = FontWeight.ExtraBold) }) },
             containerColor = Theme.background) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) { CompletedScreenContent(vm) }
    }
}

// Account — profile, online/offline switch, update status and sign-out.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(session: SessionStore, vm: DashboardViewModel, onLogout: () -> Unit) {
    // Context and coroutine scope are captured here because the logout and update-check handlers
    // built below need them outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val confirmLogout = remember { mutableStateOf(false) }   // confirm before signing out
    Scaffold(
        topBar = { TopAppBar(title = { Text("Account", fontWeight = FontWeight.ExtraBold) }) },
        containerColor = Theme.background
    ) { pad ->
        Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Icon(Icons.Filled.AccountCircle, null, Modifier.size(48.dp), tint = Theme.primary)
                Column {
                    // Driver and restaurant details are read from the session's state holders, so
                    // the header updates when those values change.
                    Text(session.driverName.value, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Theme.textPrimary)
                    // The " · restaurant" part appears only when a restaurant name is set; the
                    // host always goes on the second line, e.g. "Driver · Name\nhost".
                    Text("Driver" + (if (session.restaurantName.value.isNotEmpty()) " · ${session.restaurantName.value}" else "") + "\n${session.restaurantHost.value}",
                        fontSize = 13.sp, color = Theme.textSecondary)
                }
            }
            OnlineToggle(vm)
            HorizontalDivider()
            // This button only raises the confirmation flag; the actual sign-out runs from the
            // dialog's confirm button further down.
            Button(onClick = ShowConfirmOnClick(confirmLogout),
                colors = ButtonDefaults.buttonColors(containerColor = Theme.primary)) { Text("Sign out") }
            // Reading the updater's state during composition makes this row recompose whenever an
            // update check changes it.
            val update = AppUpdater.state.value
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checking, up-to-date and available states each add a suffix; any other state
                // leaves the version line without one.
                val suffix = when {
                    update == UpdateState.Checking -> " · checking…"
                    update == UpdateState.UpToDate -> " · up to date"
                    update is UpdateState.Available -> " · ${update.versionName} available"
                    else -> ""
                }
                Text("Get Driver App 1.2$suffix", color = Theme.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The button's label is built by UpdateButtonLabel(update) and invoked inside the
                // button's row scope, so it follows the same update state as the suffix.
                TextButton(onClick = UpdateCheckClick(update, context)) { UpdateButtonLabel(update)(this) }
            }
        }
    }
    // The dialog sits outside the Scaffold and is shown while the flag is true. Dismissing it or
    // pressing Cancel both clear the flag through the same handler.
    if (confirmLogout.value) {
        // LogoutClick gets the view model, context, scope, the flag, the session and the caller's
        // onLogout, so it can finish the sign-out and close this dialog.
        AlertDialog(
            onDismissRequest = HideConfirmOnClick(confirmLogout),
            title = { Text("Sign out?") },
            confirmButton = {
                TextButton(onClick = LogoutClick(vm, context, scope, confirmLogout, session, onLogout)) { Text("Sign out") }
            },
            dismissButton = { TextButton(onClick = HideConfirmOnClick(confirmLogout)) { Text("Cancel") } }
        )
    }
}

// Online/offline shift toggle.
@Composable
fun OnlineToggle(vm: DashboardViewModel) {
    // One colour marks the online state and another the offline state, and the button below uses
    // the opposite colour so it previews the state it switches to.
    val online = vm.isOnline
    val tint = if (online) Color(0xFF16A34A) else Color(0xFF94A3B8)
    Row(
        Modifier.fillMaxWidth().background(tint.copy(alpha = 0.12f), RoundedCornerShape(12.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(14.dp).background(tint, CircleShape))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(if (online) "You're Online" else "You're Offline", fontSize = 16.sp,
                 fontWeight = FontWeight.Bold, color = Theme.textPrimary)
            // The restaurant name is fetched through SessionStore.get with the current context,
            // and "the restaurant" is used when that name is empty.
            Text(
                if (online) "Getting new deliveries · location shared with " +
                    (SessionStore.get(LocalContext.current)
                        .restaurantName.value.ifEmpty { "the restaurant" })
                else "No new deliveries · location not shared",
                fontSize = 12.sp, color = Color(0xFF64748B)
            )
        }
        // The button asks for the opposite of the current state and stays disabled while
        // vm.isSwitching is true, so taps during a pending switch are ignored.
        Button(
            onClick = { vm.switchOnline(!online) },
            enabled = !vm.isSwitching,
            colors = ButtonDefaults.buttonColors(containerColor = if (online) Color(0xFF94A3B8) else Color(0xFF16A34A))
        ) { Text(if (online) "GO OFFLINE" else "GO ONLINE", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}
