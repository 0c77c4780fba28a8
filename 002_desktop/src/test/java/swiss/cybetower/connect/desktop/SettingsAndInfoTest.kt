/*
 * Checks that settings written by ApplySettingsHandler are read back unchanged by loadSettings and
 * switch the UI language at once. It also checks that help topics use the desktop keys, each with
 * a translation, and that the license list has three columns per entry.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.mutableStateOf
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import swiss.cybetower.connect.desktop.ui.helpTopics
import swiss.cybetower.connect.desktop.ui.readLicenses

class SettingsAndInfoTest {
    @Test
    fun preferencesAreReadBackAsTheStartReadsThem() {
        // A node with a new name on each run keeps the test away from real preferences and from
        // earlier runs.
        val prefs = Preferences.userRoot().node("swiss/cybetower/connect-test-${System.nanoTime()}")
        try {
            val state = mutableStateOf(loadSettings(prefs))
            val error = mutableStateOf<String?>(null)
            val changed = state.value.copy(languageTag = "de", theme = 2, textScale = 1.15f, protectNew = true,
                timeoutSeconds = 900, retentionDays = 90, updateCheck = false)
            ApplySettingsHandler(prefs, state, error)(changed)
            assertNull(error.value)
            // Applying "de" switches Strings right away, so the finally block resets the language
            // to English.
            assertEquals("Einstellungen", Strings.t("settings"))
            assertEquals(changed, loadSettings(prefs))
        } finally {
            prefs.removeNode()
            applyLanguage("en")
        }
    }

    @Test
    fun helpTakesTheDesktopFormsAndLicensesAreListed() {
        val keys = helpTopics().flatMap { it.toList() }
        assertTrue("help_q_silent_desktop" in keys && "help_a_tunnel_desktop" in keys && "help_q_add" in keys)
        // Help keys that belong only to other platforms must not appear.
        assertFalse(keys.any { "apps" in it || "lock" in it || "askalways" in it })
        assertTrue(keys.all { Strings.t(it) != it })
        val licenses = readLicenses()
        assertTrue(licenses.any { it[0].startsWith("Kotlin") && it[2].startsWith("Apache") })
        // Each license entry has exactly three fields; the test reads the name from the first and
        // the license from the third.
        assertTrue(licenses.all { it.size == 3 })
    }
}
