/*
 * Draws the window's content: a dismissable message bar over whichever screen the shared screen
 * cell names, and the tunnel detail screen wired to the manager. TunnelDetail collects the
 * manager's flows, passes the named tunnel's slice of each to DetailScreen, and turns its
 * callbacks into coroutines on the app's scope. Every failed toggle, edit, fact load or delete,
 * and every rename outcome, lands in the one message cell that MessageBar shows until Dismiss
 * clears it.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.launch
import swiss.cybetower.connect.core.TunnelName
import swiss.cybetower.connect.desktop.AppState
import swiss.cybetower.connect.desktop.Screen
import swiss.cybetower.connect.desktop.Strings
import swiss.cybetower.connect.desktop.appVersion
import swiss.cybetower.connect.desktop.editTunnel
import swiss.cybetower.connect.desktop.loadTunnelFacts
import swiss.cybetower.connect.desktop.removeTunnel
import swiss.cybetower.connect.desktop.renameTunnel
import swiss.cybetower.connect.desktop.setTunnelUp
import swiss.cybetower.connect.desktop.testTunnelDns

/** The window's content: the message bar, then the screen that [AppState.screen] names. */
@Composable
internal fun AppScreens(app: ApplicationScope, state: AppState) {
    // The bar shows whenever a message is set; Dismiss sets the cell back to null, which removes
    // the bar on the next recomposition.
    Column {
        state.message.value?.let { MessageBar(it) { state.message.value = null } }
        when (val s = state.screen.value) {
            Screen.List -> ListScreen(app, state)
            is Screen.Detail -> TunnelDetail(state, s.name)
            Screen.Enroll -> EnrollScreen(state)
            Screen.Settings -> SettingsScreen(state)
            // These three screens get only the screen cell, so all they can change is where the
            // app goes next.
            Screen.About -> AboutScreen(state.screen)
            Screen.Help -> HelpScreen(state.screen)
            Screen.Licenses -> LicensesScreen(state.screen)
        }
    }
}

/** An error or notice with its Dismiss. */
@Composable
internal fun MessageBar(text: String, onDismiss: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text take all the width left over and wrap, so Dismiss stays at
            // the right edge even for long messages.
            Text(text, Modifier.weight(1f).padding(vertical = 12.dp), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onDismiss) { Text(Strings.t("dismiss")) }
        }
    }
}

/** [DetailScreen] joined to the manager's flows and actions. */
@Composable
private fun TunnelDetail(state: AppState, name: String) {
    val manager = state.manager
    val scope = state.scope
    // Each collectAsState subscribes this composable, so an emission from any of these flows
    // redraws the detail.
    val tunnels by manager.tunnels.collectAsState()
    val stats by manager.stats.collectAsState()
    val history by manager.history.collectAsState()
    val facts by manager.facts.collectAsState()
    val sessions by manager.sessionHistory.collectAsState()
    val events by manager.eventHistory.collectAsState()
    val dnsTests by manager.dnsTests.collectAsState()
    var deleting by remember { mutableStateOf(false) }
    // A tunnel that has left the list, for instance after a rename or delete, draws nothing
    // instead of a stale detail.
    val tn = tunnels.firstOrNull { it.name == name } ?: return
    val fail: (Throwable) -> Unit = { state.message.value = Strings.t("error_toggle", it.message ?: "$it") }
    // Reading the tick cell here, though its value is unused, makes this composable recompose on
    // every tick even when no flow has emitted.
    state.tick.value
    // Facts come from the manager's flow first and fall back to those held in loadedFacts, which
    // editTunnel updates after a save.
    DetailScreen(
        tunnel = tn,
        stats = stats[name],
        history = history[name].orEmpty(),
        facts = facts[name] ?: state.loadedFacts.value[name],
        sessions = sessions[name].orEmpty(),
        events = events[name].orEmpty(),
        online = state.online.value,
        report = { manager.report(name, appVersion) },
        onBack = { state.screen.value = Screen.List },
        onToggle = { up -> scope.launch { runCatching { setTunnelUp(manager, tn, up) }.onFailure(fail) } },
        onRename = { new ->
            scope.launch {
                // The rename result becomes the message: an invalid name is rejected before any
                // call, success clears the message, IllegalArgumentException means the name is
                // taken and IllegalStateException that the tunnel must be disconnected first;
                // other exceptions are not caught here.
                state.message.value = when {
                    !TunnelName.isValid(new) -> Strings.t("name_invalid")
                    else -> try {
                        renameTunnel(manager, tn, new, state.screen)
                        null
                    } catch (e: IllegalArgumentException) {
                        Strings.t("name_exists")
                    } catch (e: IllegalStateException) {
                        Strings.t("rename_disconnect_first")
                    }
                }
            }
        },
        onSaveEndpoint = { ep, mtu, dns ->
            scope.launch { runCatching { editTunnel(manager, tn, dns, mtu, ep, state.loadedFacts) }.onFailure(fail) }
        },
        onLoadFacts = { scope.launch { runCatching { loadTunnelFacts(tn, manager, state.loadedFacts) }.onFailure(fail) } },
        dnsTest = dnsTests[name],
        onTestDns = { testTunnelDns(manager, tn) },
        retentionDays = state.settings.value.retentionDays,
        profile = manager.profileOf(name),
        onDelete = { deleting = true },
    )
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text(Strings.t("delete_title", name)) },
            text = { Text(Strings.t("delete_body")) },
            confirmButton = {
                TextButton(onClick = {
                    deleting = false
                    scope.launch {
                        // The screen goes back to the list even when removal fails; the failure
                        // message still shows, since the bar sits above every screen.
                        runCatching { removeTunnel(manager, name) }.onFailure(fail)
                        state.screen.value = Screen.List
                    }
                }) { Text(Strings.t("delete"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting = false }) { Text(Strings.t("cancel")) } },
        )
    }
}
