/*
 * Renders a device posture report inside a card, with a localized title and intro at the top and a
 * refresh button at the bottom. The caller owns the report and the loading flag; this code only
 * reads them and forwards clicks through onRefresh. Level, check labels and fix hints are looked
 * up in Strings by keys built from enum names and check ids. Two private extensions map each check
 * status to a symbol and a colour.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import swiss.cybetower.connect.core.Posture
import swiss.cybetower.connect.desktop.Strings

/**
 * Device check (posture): shows the overall level, the operating system and
 * the single checks with their status, details and hints on how to fix them.
 */
@Composable
fun PostureCard(report: Posture.Report?, loading: Boolean, onRefresh: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(Strings.t("posture_title"), style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary)
            Text(Strings.t("posture_body"), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)

            // With no report yet, a spinner shows only while loading; otherwise the card holds
            // just the header texts and the button.
            if (report == null) {
                if (loading) CircularProgressIndicator(Modifier.padding(8.dp))
            } else {
                // The key comes from the lowercased level name, so a level named WARN looks up
                // "posture_level_warn".
                Text(Strings.t("posture_level_${report.level.name.lowercase()}"),
                    style = MaterialTheme.typography.titleSmall, color = report.level.color())
                Text("${report.osName} ${report.osVersion}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                for (c in report.checks) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(c.status.symbol(), color = c.status.color(),
                            modifier = Modifier.padding(end = 8.dp),
                            style = MaterialTheme.typography.bodyMedium)
                        Column(Modifier.weight(1f)) {
                            // The check id builds both keys: an id "firewall" reads
                            // "posture_firewall" here and "posture_firewall_fix" for its hint.
                            Text(Strings.t("posture_${c.id}"), style = MaterialTheme.typography.bodyMedium)
                            // An UNKNOWN check always shows the shared unknown text in place of
                            // its own detail, while other statuses show their detail only when it
                            // is non-empty.
                            val detail = if (c.status == Posture.Status.UNKNOWN) Strings.t("posture_unknown") else c.detail
                            if (detail.isNotEmpty()) {
                                Text(detail, style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // Only WARN and FAIL checks get a fix hint, tinted in the same colour
                            // as their symbol.
                            if (c.status == Posture.Status.WARN || c.status == Posture.Status.FAIL) {
                                Text(Strings.t("posture_${c.id}_fix"), style = MaterialTheme.typography.bodySmall,
                                    color = c.status.color())
                            }
                        }
                    }
                }
            }
            // The button is disabled while loading, so onRefresh cannot fire again until the
            // caller clears the flag.
            OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth(), enabled = !loading) {
                Text(Strings.t("posture_refresh"))
            }
        }
    }
}

/**
 * The when covers all four statuses, so a new status needs a branch both here and in color().
 */
private fun Posture.Status.symbol() = when (this) {
    Posture.Status.OK -> "✓"
    Posture.Status.WARN -> "!"
    Posture.Status.FAIL -> "✕"
    Posture.Status.UNKNOWN -> "?"
}

@Composable
private fun Posture.Status.color() = when (this) {
    Posture.Status.OK -> MaterialTheme.colorScheme.primary
    // WARN uses a fixed colour literal, not a theme colour, so it stays the same across colour
    // schemes.
    Posture.Status.WARN -> Color(0xFFB26A00)
    Posture.Status.FAIL -> MaterialTheme.colorScheme.error
    Posture.Status.UNKNOWN -> MaterialTheme.colorScheme.onSurfaceVariant
}
