package swiss.cybetower.connect.desktop

/**
 * The screens the desktop app can show; a plain sealed value is the navigation state.
 */
sealed interface Screen {
    data object List : Screen

    /** Tunnel detail/stats, keyed by tunnel name (simple nav state, not a nav lib). */
    data class Detail(val name: String) : Screen

    data object Enroll : Screen

    data object Settings : Screen

    data object About : Screen

    data object Help : Screen

    /** Third-party licence list. */
    data object Licenses : Screen
}
