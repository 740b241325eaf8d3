/*
 * Gates the app behind Firebase sign-in, then hosts the tab screens under a navigation bar.
 * RadarApp holds the signed-in flag, and SignedInApp owns two view models that stay alive for as
 * long as it is shown. Effects in SignedInApp collect the main view model's status and
 * notification flows, pick a tab from the incoming intent, and report each tab change. A lifecycle
 * observer starts the foreground monitor on the start event and stops it on the stop event. The
 * support dialog reads the wallet state only while it is open.
 */
package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.core.BackgroundMarketMonitorRunner
import com.example.core.BugReportManager
import com.example.core.NotificationHelper
import com.example.ui.auth.AuthScreen
import com.example.ui.components.FloatingMoonPotAiSupportButton
import com.example.ui.components.MoonPotAiSupportDialog
import com.example.ui.screens.RadarScreen
import com.example.ui.screens.SolPerpsScreen
import com.example.ui.screens.StudioScreen
import com.example.ui.screens.TradeBotScreen
import com.example.ui.screens.VaultScreen
import com.example.ui.theme.MoonPulseTheme
import com.example.ui.viewmodel.MoonPulseViewModel
import com.example.ui.viewmodel.SolPerpsViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth

/**
 * The app's root: the sign-in gate, then one screen per [AppDestination] under a navigation bar,
 * with the MoonPot support button and dialog over every tab. The tab whose route
 * [openIntent]'s extra_open_destination names (a notification or the widget) opens.
 */
@Composable
fun RadarApp(openIntent: android.content.Intent? = null) {
    val appContext = LocalContext.current.applicationContext
    // The flag starts from whether Firebase already has a current user and changes only through
    // AuthScreen's callback. Nothing here sets it back to false.
    var signedIn by remember { mutableStateOf(Firebase.auth.currentUser != null) }
    MoonPulseTheme {
        if (!signedIn) {
            AuthScreen(onSignedIn = { signedIn = true })
        } else {
            SignedInApp(appContext, openIntent)
        }
    }
}

@Composable
private fun SignedInApp(appContext: android.content.Context, openIntent: android.content.Intent?) {
    // Plain remember ties each view model to this composable's time in composition. If SignedInApp
    // leaves composition and comes back, the view models are built again.
    val viewModel = remember { MoonPulseViewModel(appContext) }
    val perpsViewModel = remember { SolPerpsViewModel(appContext) }
    var destination by remember { mutableStateOf(AppDestination.RADAR) }
    var showSupport by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // The key never changes, so this collection starts once and is cancelled when SignedInApp
    // leaves composition.
    LaunchedEffect(viewModel) {
        val show = SnackbarMessageHandler(snackbarHostState)
        viewModel.statusBanner.collect { show(it) }
    }
    LaunchedEffect(viewModel) { viewModel.notificationEvents.collect(NotificationEventCollector(appContext)) }
    // Runs again for each new intent. A null intent, a missing extra or a route that matches no
    // entry leaves the current tab as it is. A route that matches BOT's route switches to BOT.
    LaunchedEffect(openIntent) {
        val route = openIntent?.getStringExtra(NotificationHelper.EXTRA_OPEN_DESTINATION)
        AppDestination.entries.firstOrNull { it.route == route }?.let { destination = it }
    }
    // Runs again on every tab change, so the recorded screen always follows the selected label.
    LaunchedEffect(destination) { BugReportManager.setCurrentScreen(destination.label) }
    // While the app is visible the foreground monitor runs; the periodic job covers the rest.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> BackgroundMarketMonitorRunner.startForegroundMonitorIfEligible(appContext)
                Lifecycle.Event.ON_STOP -> BackgroundMarketMonitorRunner.stopForegroundMonitor(appContext)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect must end with this result. Its dispose runs when lifecycleOwner
        // changes or SignedInApp leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = { FloatingMoonPotAiSupportButton(onClick = { showSupport = true }) },
        bottomBar = {
            NavigationBar {
                // The bar shows the tabs in the order of AppDestination.entries.
                AppDestination.entries.forEach { dest ->
                    val selected = dest == destination
                    NavigationBarItem(
                        selected = selected,
                        onClick = { destination = dest },
                        icon = { Icon(if (selected) dest.selectedIcon else dest.unselectedIcon, contentDescription = null) },
                        label = { Text(dest.label) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Only the selected screen is composed. RADAR, BOT, STUDIO and VAULT share viewModel,
            // so its state survives tab switches. PERPS uses its own view model.
            when (destination) {
                AppDestination.RADAR -> RadarScreen(viewModel)
                AppDestination.BOT -> TradeBotScreen(viewModel)
                AppDestination.PERPS -> SolPerpsScreen(perpsViewModel)
                AppDestination.STUDIO -> StudioScreen(viewModel)
                AppDestination.VAULT -> VaultScreen(viewModel)
            }
        }
    }

    // The wallet state is collected only while the dialog is shown.
    if (showSupport) {
        val wallet by viewModel.devWalletState.collectAsState()
        val address = wallet.walletInfo?.publicAddress.orEmpty()
        // An address longer than 10 characters is shortened, so a 44-character address becomes 4
        // characters, "…", then 4 characters. Shorter addresses show whole, and it is empty when
        // there is no wallet info.
        MoonPotAiSupportDialog(
            walletAddressShort = if (address.length > 10) address.take(4) + "…" + address.takeLast(4) else address,
            onDismiss = { showSupport = false }
        )
    }
}
