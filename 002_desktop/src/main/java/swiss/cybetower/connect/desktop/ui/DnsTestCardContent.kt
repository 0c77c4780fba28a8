/*
 * Builds two parts of a desktop Compose card: a label for the technical-details toggle and a panel
 * that runs a DNS test and lists its results. The panel's button writes the shared testingDns
 * state before launching onTestDns in the caller's scope. That state disables the button and
 * switches its caption until the run ends. Results come in through dnsTest from the caller, and
 * this code only renders them.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import swiss.cybetower.connect.core.DnsProbe
import swiss.cybetower.connect.desktop.Strings

// Label of the technical-details toggle button; the arrow shows whether the section is expanded.
@Composable
internal fun RowScope.TechnicalToggleLabel(technical: MutableState<Boolean>) {
    // The up arrow appears when isTechnicalShown reports true for the shared state, and the down
    // arrow appears otherwise.
    Text(Strings.t("technical") + if (isTechnicalShown(technical)) "  ▲" else "  ▼")
}

// Card content with the DNS test button and the list of per-server results.
@Composable
internal fun ColumnScope.DnsTestCardContent(
    onTestDns: suspend () -> Unit,
    scope: CoroutineScope,
    dnsTest: List<DnsProbe.Result>?,
    testingDns: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The flag is set synchronously in onClick, before launch, so the button does not have to
        // wait for the coroutine to be scheduled before it disables.
        OutlinedButton(
            onClick = {
                setTestingDns(testingDns, true)
                scope.launch {
                    // The flag is cleared only when onTestDns ends, returning, failing or
                    // cancelled, so the button stays disabled for the whole run.
                    runDnsTest(onTestDns, testingDns)
                }
            },
            enabled = !isTestingDns(testingDns),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                Strings.t(
                    if (isTestingDns(testingDns)) "dns_test_running" else "dns_test"
                )
            )
        }
        // A null list hides the whole results area.
        dnsTest?.let { rs ->
            if (rs.isEmpty()) {
                // An empty list shows only this message, and the loop below then draws nothing.
                Text(
                    Strings.t("dns_test_none"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            rs.forEach { r ->
                val line =
                    when (r.status) {
                        // The millis value goes through toInt, so a fractional time such as 12.9
                        // is shown as 12.
                        DnsProbe.Status.OK ->
                            Strings.t("dns_test_ok", r.server, r.millis.toInt())
                        DnsProbe.Status.ERROR ->
                            Strings.t("dns_test_error", r.server, r.rcode)
                        // The when has no else branch, so a new status value must get its own line
                        // text here.
                        DnsProbe.Status.TIMEOUT -> Strings.t("dns_test_timeout", r.server)
                    }
                // Only OK results use the primary colour. ERROR and TIMEOUT both use the error
                // colour.
                Text(
                    line,
                    color =
                        if (r.status == DnsProbe.Status.OK) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
