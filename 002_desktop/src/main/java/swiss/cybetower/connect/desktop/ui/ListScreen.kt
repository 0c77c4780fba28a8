package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import swiss.cybetower.connect.core.TunnelName
import swiss.cybetower.connect.core.WgConfigException
import swiss.cybetower.connect.desktop.AppState
import swiss.cybetower.connect.desktop.DesktopTunnelManager
import swiss.cybetower.connect.desktop.Screen
import swiss.cybetower.connect.desktop.Strings
import swiss.cybetower.connect.desktop.TunnelItem
import swiss.cybetower.connect.desktop.TunnelState
import swiss.cybetower.connect.desktop.importFileAction
import swiss.cybetower.connect.desktop.importTunnel
import swiss.cybetower.connect.desktop.installUpdate
import swiss.cybetower.connect.desktop.toggleTunnel

/** The tunnels with their state and switch, the import and the ways to the other screens. */
@Composable
internal fun ListScreen(app: ApplicationScope, state: AppState) {
    val scope = state.scope
    val tunnels by state.manager.tunnels.collectAsState()
    val import = remember { importFileAction(app, state.message, state.pendingImport, state.manager, state.settings, state.importedSource, scope, state.backend) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Strings.t("app_name"), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = { state.screen.value = Screen.Settings }) { Text(Strings.t("settings")) }
            TextButton(onClick = { state.screen.value = Screen.Help }) { Text(Strings.t("help")) }
            TextButton(onClick = { state.screen.value = Screen.About }) { Text(Strings.t("about")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = import) { Text(Strings.t("import_file")) }
            OutlinedButton(onClick = { state.screen.value = Screen.Enroll }) { Text(Strings.t("add_tunnel")) }
        }
        state.update.value?.let { a ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(Strings.t("update_body", a.version), Modifier.weight(1f))
                    Button(
                        onClick = { installUpdate(state.update, state.updating, state.message, scope, state.backend) },
                        enabled = !state.updating.value,
                    ) { Text(Strings.t(if (state.updating.value) "update_downloading" else "update_install")) }
                }
            }
        }
        if (tunnels.isEmpty()) {
            Text(Strings.t("empty_title"), style = MaterialTheme.typography.titleMedium)
            Text(Strings.t("empty_body_desktop"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        tunnels.forEach { t ->
            TunnelRow(t, onOpen = { state.screen.value = Screen.Detail(t.name) }) {
                scope.launch {
                    runCatching { toggleTunnel(state.manager, t, t.state == TunnelState.UP) }
                        .onFailure { state.message.value = Strings.t("error_toggle", it.message ?: "$it") }
                    state.backend.takeWarning()?.let { state.message.value = it }
                }
            }
        }
    }
    state.pendingImport.value?.let { bytes -> NameDialog(state, bytes, scope) }
}

@Composable
private fun TunnelRow(t: TunnelItem, onOpen: () -> Unit, onToggle: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(t.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    listOf(
                        Strings.t(when (t.state) { TunnelState.UP -> "state_up"; TunnelState.DOWN -> "state_down"; TunnelState.WORKING -> "state_working" }),
                        Strings.t(if (t.fullTunnel) "full_tunnel" else "split_tunnel"),
                        Strings.t(if (t.protected) "protected_on" else "protected_off"),
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(t.state == TunnelState.UP, { onToggle() }, enabled = t.state != TunnelState.WORKING)
        }
    }
}

/**
 * Names the chosen file's tunnel, imports it sealed, then deletes the plain-text source, which
 * holds the private key.
 */
@Composable
private fun NameDialog(state: AppState, bytes: ByteArray, scope: CoroutineScope) {
    val name = remember { mutableStateOf(TunnelName.fromFileName(state.importedSource.value?.name ?: "")) }
    val valid = TunnelName.isValid(name.value)
    val close = { state.pendingImport.value = null; state.importedSource.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(Strings.t("name_tunnel_title")) },
        text = {
            OutlinedTextField(
                name.value, { name.value = it.trim() }, singleLine = true, isError = !valid,
                supportingText = { Text(Strings.t(if (valid) "name_tunnel_hint" else "name_invalid")) },
            )
        },
        confirmButton = {
            TextButton(enabled = valid, onClick = {
                val source = state.importedSource.value
                close()
                scope.launch {
                    state.message.value = importAndDeleteSource(state.manager, bytes.decodeToString(), name, state.settings, source)
                }
            }) { Text(Strings.t("save")) }
        },
        dismissButton = { TextButton(onClick = close) { Text(Strings.t("cancel")) } },
    )
}

/**
 * Imports [text] under the chosen [name], then deletes the plain-text [source], which holds the
 * private key. Returns what to tell the user: the source's fate, or why the import failed.
 */
internal suspend fun importAndDeleteSource(
    manager: DesktopTunnelManager,
    text: String,
    name: MutableState<String>,
    settings: MutableState<DesktopSettings>,
    source: File?,
): String? = try {
    importTunnel(manager, text, name, settings)
    when {
        source == null -> null
        source.delete() -> Strings.t("source_deleted")
        else -> Strings.t("delete_source_failed")
    }
} catch (e: WgConfigException) {
    e.line?.let { Strings.t("error_import_line", it, e.message ?: "") } ?: Strings.t("error_import", e.message ?: "")
} catch (e: Exception) {
    Strings.t("error_import", e.message ?: "$e")
}
