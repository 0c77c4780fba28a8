/*
 * Wraps an ApplicationScope as a plain function value, so calling it exits that application.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.ui.window.ApplicationScope

// Bound reference to ApplicationScope.exitApplication.
internal class ExitApplication(
    private val receiver: ApplicationScope,
) : () -> Unit {
    override fun invoke() = receiver.exitApplication()
}
