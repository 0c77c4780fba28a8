package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import swiss.cybetower.connect.desktop.Screen
import swiss.cybetower.connect.desktop.Strings
import swiss.cybetower.connect.desktop.appVersion

/** Help topics for this computer: phone-only ones (apps, app lock, fingerprint) are left out. */
private val HELP_TOPICS = listOf("tunnel", "add", "protected", "always", "silent", "backup", "data")

/** Question and answer keys, each the `_desktop` form where one exists. */
internal fun helpTopics(): List<Pair<String, String>> = HELP_TOPICS.map { desktop("help_q_$it") to desktop("help_a_$it") }

/**
 * A key counts as present when Strings.t gives back something other than the key itself. For
 * example, help_q_tunnel becomes help_q_tunnel_desktop only if that key has text.
 */
private fun desktop(key: String): String = "${key}_desktop".takeIf { Strings.t(it) != it } ?: key

/** The components of `licenses.txt`: name, version and licence of each. */
internal fun readLicenses(): List<List<String>> =
    Strings::class.java.getResourceAsStream("/licenses.txt")?.bufferedReader()?.readLines().orEmpty()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split('|').map(String::trim) }

/** A plain screen: back, title, then [content] scrolling below. */
@Composable
private fun InfoScreen(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(Strings.t("back")) }
            Text(title, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.headlineSmall)
        }
        content()
    }
}

@Composable
internal fun AboutScreen(screen: MutableState<Screen>) {
    InfoScreen(Strings.t("about"), { screen.value = Screen.List }) {
        Text(Strings.t("app_name"), style = MaterialTheme.typography.titleLarge)
        Text(Strings.t("about_version", appVersion), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(Strings.t("about_tagline_desktop"))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(Strings.t("about_privacy_title"), style = MaterialTheme.typography.titleSmall)
                Text(Strings.t("about_privacy_body_desktop"), style = MaterialTheme.typography.bodySmall)
                Text(Strings.t("about_privacy_shield"), style = MaterialTheme.typography.bodySmall)
            }
        }
        Text(Strings.t("about_oss_desktop"), style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { screen.value = Screen.Licenses }) { Text(Strings.t("licenses")) }
    }
}

@Composable
internal fun HelpScreen(screen: MutableState<Screen>) {
    InfoScreen(Strings.t("help"), { screen.value = Screen.List }) {
        helpTopics().forEach { (q, a) ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(Strings.t(q), style = MaterialTheme.typography.titleSmall)
                    Text(Strings.t(a), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
internal fun LicensesScreen(screen: MutableState<Screen>) {
    // The file is read once while the screen stays composed, and a missing resource shows an empty
    // list.
    val components = remember { readLicenses() }
    // Back leads to About, where this screen is opened from, not to the list.
    InfoScreen(Strings.t("licenses"), { screen.value = Screen.About }) {
        Text(Strings.t("licenses_components"), style = MaterialTheme.typography.titleSmall)
        components.forEach { c ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // Shows the name, then the version unless it is missing or "-". For example,
                    // "lib | 1.2 | MIT" shows "lib 1.2" and "lib | - | MIT" shows "lib". Blank
                    // lines are filtered out, so first() always has an element.
                    Text(c.first() + (c.getOrNull(1)?.takeIf { it != "-" }?.let { " $it" } ?: ""), style = MaterialTheme.typography.bodyMedium)
                    // A line without a third column shows an empty licence.
                    Text(c.getOrElse(2) { "" }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
