package net.ralsavio.driver

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

/** The start: the sign-in screen while signed out, the dashboard with its four tabs once signed in. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = SessionStore.get(this)
        val factory = AppViewModelFactory(session, ApiClient(session), applicationContext)
        setContent {
            MaterialTheme {
                // Both screens follow session.isLoggedIn, which sign-in and sign-out set.
                // Signing out forgets the signed-in screens' state, so the next sign-in starts afresh.
                if (session.isLoggedIn.value) Dashboard(session, factory, onLogout = { viewModelStore.clear() })
                else LoginScreen(viewModel(factory = factory), onLoggedIn = {})
            }
        }
    }
}

private val tabs = listOf(Tab.Available, Tab.Active, Tab.Completed, Tab.Account)

@Composable
private fun Dashboard(session: SessionStore, factory: AppViewModelFactory, onLogout: () -> Unit) {
    val vm: DashboardViewModel = viewModel(factory = factory)
    val context = LocalContext.current
    var tab by remember { mutableStateOf<Tab>(Tab.Available) }
    val askPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    DisposableEffect(vm) {
        vm.startPolling()
        onDispose { vm.stopPolling() }
    }
    LaunchedEffect(Unit) {
        val wanted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        askPermissions.launch(wanted.toTypedArray())
        AppUpdater.check(context)
    }
    LaunchedEffect(vm.toast) {
        vm.toast?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show(); vm.toast = null }
    }
    Scaffold(bottomBar = {
        NavigationBar {
            tabs.forEach { t ->
                NavigationBarItem(selected = tab == t, onClick = { tab = t },
                    icon = { Icon(t.icon, contentDescription = t.label) }, label = { Text(t.label) })
            }
        }
    }) { pad ->
        Box(Modifier.padding(pad)) {
            val disabled = vm.disabledMessage
            when {
                tab == Tab.Account -> AccountScreen(session, vm, onLogout)
                disabled != null -> EmptyRow("⛔", disabled)
                tab == Tab.Available -> AvailableScreen(vm)
                tab == Tab.Active -> ActiveScreen(vm)
                else -> CompletedScreen(vm)
            }
        }
    }
    vm.tipTarget?.let { TipDialog(it, vm) }
}
