package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.security.GeneralSecurityException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import swiss.cybetower.connect.core.backup.BackupPayload
import swiss.cybetower.connect.desktop.AppState
import swiss.cybetower.connect.desktop.ApplySettingsHandler
import swiss.cybetower.connect.desktop.ManagerState
import swiss.cybetower.connect.desktop.Screen
import swiss.cybetower.connect.desktop.Strings
import swiss.cybetower.connect.desktop.Updates
import swiss.cybetower.connect.desktop.checkUpdate
import swiss.cybetower.connect.desktop.collectPosture
import swiss.cybetower.connect.desktop.decodePayload
import swiss.cybetower.connect.desktop.installUpdate
import swiss.cybetower.connect.desktop.loadSettings
import swiss.cybetower.connect.desktop.openExport
import swiss.cybetower.connect.desktop.refreshManagerState
import swiss.cybetower.connect.desktop.reloadManagerState
import swiss.cybetower.connect.desktop.sealBlob
import swiss.cybetower.connect.desktop.writeExport

/** Preferences, backup, device check, system service and updates: what [DesktopSettings] holds. */
@Composable
internal fun SettingsScreen(state: AppState) {
    val scope = state.scope
    val apply = remember { ApplySettingsHandler(state.prefs, state.settings, state.message) }
    val s = state.settings.value
    var backup by remember { mutableStateOf<Boolean?>(null) } // true: export, false: restore
    val checking = remember { mutableStateOf(false) }
    val checkResult = remember { mutableStateOf<Updates.Check?>(null) }
    LaunchedEffect(Unit) { refreshManagerState(state.backend, state.managerState) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { state.screen.value = Screen.List }) { Text(Strings.t("back")) }
            Text(Strings.t("settings"), Modifier.padding(start = 8.dp), style = MaterialTheme.typography.headlineSmall)
        }
        Section("section_appearance") {
            Choice(Strings.t("language"), listOf("" to Strings.t("language_system")) +
                Strings.languages.map { it to Locale.forLanguageTag(it).let { l -> l.getDisplayLanguage(l) } }, s.languageTag) {
                apply(s.copy(languageTag = it))
            }
            Choice(Strings.t("theme"), listOf(0 to Strings.t("theme_system"), 1 to Strings.t("theme_light"), 2 to Strings.t("theme_dark")), s.theme) {
                apply(s.copy(theme = it))
            }
            Choice(Strings.t("text_size"), listOf(0.85f, 1f, 1.15f, 1.3f).map { it to "${(it * 100).toInt()} %" }, s.textScale) {
                apply(s.copy(textScale = it))
            }
        }
        Section("section_security") {
            Toggle(Strings.t("protect_new_tunnels"), null, s.protectNew) { apply(s.copy(protectNew = it)) }
            Choice(Strings.t("auth_timeout_title"), listOf(
                10 to Strings.t("timeout_every_time", 10),
                300 to Strings.plural("timeout_minutes", 5),
                900 to Strings.plural("timeout_minutes", 15),
                3600 to Strings.plural("timeout_hours", 1),
                14400 to Strings.plural("timeout_hours", 4),
            ), s.timeoutSeconds) { apply(s.copy(timeoutSeconds = it)) }
            Text(Strings.t("desktop_protect_note"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Choice(Strings.t("retention_title"), listOf(
                30 to Strings.plural("retention_days", 30),
                90 to Strings.plural("retention_days", 90),
                365 to Strings.t("retention_year"),
                0 to Strings.t("retention_forever"),
            ), s.retentionDays) { apply(s.copy(retentionDays = it)) }
            Toggle(Strings.t("autostart_title"), Strings.t("autostart_body"), s.autostart, s.autostartAvailable) { apply(s.copy(autostart = it)) }
        }
        Section("update_setting_title") {
            Toggle(Strings.t("update_setting_title"), Strings.t("update_setting_body"), s.updateCheck) { apply(s.copy(updateCheck = it)) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(enabled = !checking.value, onClick = {
                    checking.value = true
                    scope.launch { runUpdateCheck({ checkUpdate(state.update) }, checkResult, checking) }
                }) { Text(Strings.t("update_check_now")) }
                Text(
                    if (checking.value) Strings.t("update_checking") else when (val r = checkResult.value) {
                        null -> ""
                        Updates.Check.UpToDate -> Strings.t("update_latest")
                        is Updates.Check.Found -> Strings.t("update_body", r.available.version)
                        is Updates.Check.Failed -> Strings.t("update_check_failed", r.reason)
                    },
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            state.update.value?.let {
                OutlinedButton(enabled = !state.updating.value, onClick = {
                    installUpdate(state.update, state.updating, state.message, scope, state.backend)
                }) { Text(Strings.t(if (state.updating.value) "update_downloading" else "update_install")) }
            }
        }
        Section("section_backup") {
            Text(Strings.t("backup_body"), style = MaterialTheme.typography.bodySmall)
            Text(Strings.t("restore_body"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { backup = true }) { Text(Strings.t("backup_export")) }
                OutlinedButton(onClick = { backup = false }) { Text(Strings.t("backup_import")) }
            }
        }
        PostureCard(state.posture.value, state.postureLoading.value) {
            collectPosture(scope, state.postureLoading, state.backend, state.settings, state.update, state.manager, state.posture)
        }
        if (state.managerState.value != ManagerState.NOT_APPLICABLE) {
            Section("service_title") {
                Text(Strings.t("service_body"), style = MaterialTheme.typography.bodySmall)
                val running = state.managerState.value == ManagerState.RUNNING
                Text(Strings.t(if (running) "service_running" else "service_missing"),
                    color = if (running) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                if (!running) OutlinedButton(onClick = {
                    scope.launch {
                        runCatching { reloadManagerState(state.backend, state.managerState) }
                            .onFailure { state.message.value = it.message ?: "$it" }
                    }
                }) { Text(Strings.t("service_install")) }
            }
        }
    }
    backup?.let { export ->
        PasswordDialog(create = export, onDismiss = { backup = null }) { password ->
            backup = null
            val file = chooseFile(export) ?: return@PasswordDialog
            scope.launch {
                state.message.value = try {
                    if (export) exportTo(state, password, file) else restoreFrom(state, password, file)
                } catch (e: GeneralSecurityException) {
                    Strings.t("backup_wrong_password")
                } catch (e: Exception) {
                    Strings.t("backup_failed", e.message ?: "$e")
                } finally {
                    password.fill(' ')
                }
            }
        }
    }
}

/** Seals history and settings into [file], then opens it again to prove it; says how many tunnels. */
private suspend fun exportTo(state: AppState, password: CharArray, file: File): String {
    val settings = state.prefs.keys().associateWith { state.prefs.get(it, "") }
    val payload = state.manager.exportAll(settings)
    withContext(Dispatchers.IO) { writeExport(file, sealBlob(password, payload)) }
    val back = withContext(Dispatchers.IO) { decodePayload(password, file.readBytes()) }
    check(back == payload) { "verification" }
    return Strings.t("backup_done", back.sessions.count { it.value.isNotEmpty() })
}

/** Opens [file], puts the history back under the tunnels here and applies its settings. */
private suspend fun restoreFrom(state: AppState, password: CharArray, file: File): String {
    val payload = BackupPayload.decode(withContext(Dispatchers.IO) { openExport(password, file) }.decodeToString())
    val restored = state.manager.importAll(payload)
    payload.settings.forEach { (k, v) -> state.prefs.put(k, v) }
    ApplySettingsHandler(state.prefs, state.settings, state.message)(loadSettings(state.prefs))
    return Strings.t("restore_done", restored.size)
}

private fun chooseFile(save: Boolean): File? {
    val dialog = FileDialog(null as Frame?, Strings.t(if (save) "backup_export" else "backup_import"), if (save) FileDialog.SAVE else FileDialog.LOAD)
    if (save) dialog.file = "connect-backup.ctb"
    dialog.isVisible = true
    return dialog.files.firstOrNull()
}

@Composable
private fun Section(titleKey: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(Strings.t(titleKey), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choice(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, text) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(text) })
        }
    }
}

@Composable
private fun Toggle(title: String, body: String?, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            body?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Switch(checked, onChange, enabled = enabled)
    }
}
