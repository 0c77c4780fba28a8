/*
 * Renders the detail page for one tunnel as a single scrolling column, with a rename dialog laid
 * over it. The caller passes in the tunnel's state, statistics, history, facts, sessions and
 * events, and receives every user action back through callbacks; the screen changes no tunnel data
 * itself. Purely visual state, such as whether editing, the technical section or the rename dialog
 * is open, is held locally with remember. Most sections depend on whether the tunnel counts as up,
 * which requires both an UP state and non-null stats.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import swiss.cybetower.connect.core.DnsProbe
import swiss.cybetower.connect.core.ProfileInfo
import swiss.cybetower.connect.core.store.Session
import swiss.cybetower.connect.core.store.TunnelEvent
import swiss.cybetower.connect.desktop.StatsSample
import swiss.cybetower.connect.desktop.Strings
import swiss.cybetower.connect.desktop.TunnelFacts
import swiss.cybetower.connect.desktop.TunnelItem
import swiss.cybetower.connect.desktop.TunnelState
import swiss.cybetower.connect.desktop.TunnelStats

/**
 * 600000 ms is ten minutes; internal, so other files in this module can read it.
 */
internal const val WINDOW_MILLIS = 600000L
/**
 * 180000 ms is three minutes.
 */
internal const val SILENT_AFTER = 180000L

@Composable
fun DetailScreen(
    tunnel: TunnelItem,
    stats: TunnelStats?,
    history: List<StatsSample>,
    facts: TunnelFacts?,
    sessions: List<Session>,
    events: List<TunnelEvent>,
    online: Boolean,
    report: () -> String,
    onBack: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onRename: (String) -> Unit,
    onSaveEndpoint: (String, Int?, List<String>) -> Unit,
    onLoadFacts: () -> Unit,
    dnsTest: List<DnsProbe.Result>? = null,
    onTestDns: suspend () -> Unit = {},
    retentionDays: Int = 0,
    profile: ProfileInfo? = null,
    onDelete: () -> Unit = {}
) {
    // Both conditions must hold: a tunnel in state UP whose stats are still null counts as not up,
    // so it shows "connect" and the edit button and hides the chart and the DNS test.
    val up = tunnel.state == TunnelState.UP && stats != null
    val clipboard = LocalClipboardManager.current
    // Values kept with remember survive recomposition but reset when the screen leaves
    // composition, for example after going back and reopening it.
    var renaming by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var selectedDay by remember { mutableStateOf<Long?>(null) }
    // Kept as State objects rather than delegated vars so that child composables such as
    // CopyReportLabel can read them.
    val copied = remember { mutableStateOf(false) }
    val technical = remember { mutableStateOf(false) }
    // Coroutines launched in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val testingDns = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(Strings.t("back")) }
            Text(tunnel.name, Modifier.weight(1f).padding(start = 8.dp),
                style = MaterialTheme.typography.headlineSmall)
            // Renaming is offered only while the tunnel is fully down, not while it is UP or
            // WORKING.
            if (tunnel.state == TunnelState.DOWN) TextButton(onClick = { renaming = true }) {
                Text(Strings.t("rename"))
            }
        }

        StatusCard(stats, history, up, online)

        // onToggle receives the desired state: true to connect, false to disconnect. The button is
        // disabled while a change is in progress.
        Button(onClick = { onToggle(!up) }, modifier = Modifier.fillMaxWidth(),
            enabled = tunnel.state != TunnelState.WORKING) {
            Text(if (up) Strings.t("disconnect") else Strings.t("connect"))
        }

        // The traffic chart is shown only while the tunnel is up.
        if (up) Card(Modifier.fillMaxWidth()) { TrafficCard(history) }

        if (!up) {
            // onLoadFacts runs before editing becomes true, but EditCard appears only once facts
            // is non-null, so this slot stays empty until the facts arrive. A successful save
            // calls onSaveEndpoint first and then closes the editor.
            if (!editing) {
                OutlinedButton(onClick = { onLoadFacts(); editing = true },
                    modifier = Modifier.fillMaxWidth()) {
                    Text(Strings.t("edit_title"))
                }
            } else if (facts != null) EditCard(facts) { n, p, keys -> onSaveEndpoint(n, p, keys); editing = false }
        }

        // selectedDay is shared, so picking a day in the calendar filters the sessions list below
        // it.
        if (sessions.isNotEmpty()) {
            CalendarCard(sessions, selectedDay) { selectedDay = it }
            PeriodCard(sessions, events, retentionDays)
            SessionsCard(sessions, events, selectedDay)
        }

        // The technical details (profile, statistics, report) are hidden behind this button.
        OutlinedButton(onClick = {
            technical.value = !technical.value
            // A tunnel already running when the app started has no facts yet: they are read now.
            if (up && facts == null) onLoadFacts()
        }, modifier = Modifier.fillMaxWidth()) {
            TechnicalToggleLabel(technical)
        }

        // The DNS test is offered only while the tunnel is up.
        if (up) Card(Modifier.fillMaxWidth()) {
            // testingDns and the scope are owned here and handed to the card content, which keeps
            // them alive across recompositions of that card.
            DnsTestCardContent(onTestDns, scope, dnsTest, testingDns)
        }

        if (technical.value) {
            if (profile != null) Card(Modifier.fillMaxWidth()) { ProfileFacts(profile) }
            TechnicalCard(stats, history, facts)

            OutlinedButton(onClick = {
                clipboard.setText(AnnotatedString(report()))
                copied.value = true
            }, modifier = Modifier.fillMaxWidth()) {
                CopyReportLabel(copied)
            }
        }

        // "Delete" comes last; the text below it says why the button is greyed out while the
        // tunnel is not off.
        Spacer(Modifier.height(8.dp))
        // UP and WORKING both leave the delete button disabled and show the explanatory text below
        // it.
        val deletable = tunnel.state == TunnelState.DOWN
        OutlinedButton(
            onClick = onDelete,
            modifier = Modifier.fillMaxWidth(),
            enabled = deletable,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) { Text(Strings.t("delete_tunnel")) }
        if (!deletable) Text(
            Strings.t("delete_turn_off_first"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    if (renaming) {
        // Because this remember sits inside the if, the typed text is discarded when the dialog
        // closes, and each opening starts again from the current tunnel name.
        var name by remember { mutableStateOf(tunnel.name) }
        // Save passes the field's text unchanged to onRename. Cancel, or dismissing the dialog,
        // closes it without calling anything.
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = { TextButton(onClick = { onRename(name); renaming = false }) { Text(Strings.t("save")) } },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text(Strings.t("cancel")) } },
            title = { Text(Strings.t("rename")) },
            text = { OutlinedTextField(name, { name = it }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        )
    }
}
