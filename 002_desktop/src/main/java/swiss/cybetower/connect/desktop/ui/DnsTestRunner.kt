/*
 * Runs the given DNS test, then clears the testing flag in finally, even if the test throws or is
 * cancelled.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.runtime.MutableState

internal suspend fun runDnsTest(onTestDns: suspend () -> Unit, testingDns: MutableState<Boolean>) {
    try {
        onTestDns()
    } finally {
        testingDns.value = false
    }
}
