/*
 * Compose pieces for showing a tunnel profile and renaming it. ProfileFacts lists the profile's
 * origin and any optional details it carries, and CopyReportLabel switches its text on a flag the
 * caller owns. NameField, RenameButton and CancelButton share the caller's name and renaming
 * states: the field writes trimmed edits into name, the rename button reads name to decide whether
 * it is enabled, and both buttons end renaming by setting the flag false.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import swiss.cybetower.connect.core.ProfileInfo
import swiss.cybetower.connect.core.TunnelName
import swiss.cybetower.connect.desktop.Strings

@Composable
internal fun ColumnScope.ProfileFacts(profile: ProfileInfo) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Fact(
            Strings.t("fact_profile"),
            if (profile.fromShield) Strings.t("profile_shield")
            else Strings.t("profile_other", profile.issuer ?: "-"),
        )
        // Each optional fact is left out entirely when its value is null.
        profile.connection?.let { Fact(Strings.t("fact_connection"), it) }
        profile.device?.let { Fact(Strings.t("fact_device"), it) }
        profile.issued?.let { Fact(Strings.t("fact_issued"), it) }
    }
}

@Composable
internal fun RowScope.CopyReportLabel(copied: MutableState<Boolean>) {
    Text(
        if (copied.value) Strings.t("report_copied")
        else Strings.t("copy_report"),
    )
}

@Composable
private fun RenameButton(
    onRename: (String) -> Unit,
    name: MutableState<String>,
    renaming: MutableState<Boolean>,
) {
    TextButton(
        onClick = { renaming.value = false; onRename(name.value) },
        enabled = TunnelName.isValid(name.value),
    ) { Text(Strings.t("rename")) }
}

@Composable
private fun CancelButton(renaming: MutableState<Boolean>) {
    TextButton(onClick = { renaming.value = false }) {
        Text(Strings.t("cancel"))
    }
}

@Composable
private fun NameField(name: MutableState<String>) {
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it.trim() },
        singleLine = true,
        supportingText = { Text(Strings.t("name_hint")) },
    )
}
