/*
 * Shows a modal password prompt for backups, reading one field when entering a password and two
 * when creating one. Both texts live in remembered Compose state, and a single derived flag gates
 * the OK button. The password only leaves the dialog through onConfirm, after which the state is
 * reset.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import swiss.cybetower.connect.core.backup.BackupCodec
import swiss.cybetower.connect.desktop.Strings

/** Minimum password length. */
const val MIN_BACKUP_PASSWORD = BackupCodec.MIN_PASSWORD

/**
 * Asks for the backup password once (creates a password and asks twice when backing up). The password
 * is handed back as a [CharArray] and the fields are cleared afterwards.
 */
@Composable
fun PasswordDialog(
    create: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (CharArray) -> Unit,
) {
    // Held as a String in Compose state so each keystroke recomposes. It is copied into a
    // CharArray only when the user confirms.
    var pw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Recomputed on every recomposition. When create is false, confirm is ignored and length alone
    // decides. When create is true, a long enough pw with confirm differing by one character still
    // yields false.
    val ok = pw.length >= MIN_BACKUP_PASSWORD && (!create || pw == confirm)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Strings.t(if (create) "backup_password_new" else "backup_password_enter")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (create) Text(Strings.t("backup_password_body"), style = MaterialTheme.typography.bodySmall)
                // The minimum-length hint appears only in create mode, the only mode where a new
                // password is chosen.
                OutlinedTextField(
                    value = pw,
                    onValueChange = { pw = it },
                    label = { Text(Strings.t("password")) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    supportingText = { if (create) Text(Strings.t("password_min", MIN_BACKUP_PASSWORD)) },
                )
                if (create) {
                    // isError waits until confirm is non-empty, so the repeat field is not flagged
                    // before the user starts typing it.
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        label = { Text(Strings.t("password_repeat")) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        isError = confirm.isNotEmpty() && pw != confirm,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = ok,
                onClick = {
                    onConfirm(pw.toCharArray())
                    pw = ""; confirm = ""
                },
            ) { Text(Strings.t("ok")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Strings.t("cancel")) } },
    )
}
