package swiss.cybetower.connect.desktop

/** Coarse lifecycle state for a tunnel. */
enum class TunnelState { DOWN, WORKING, UP }
