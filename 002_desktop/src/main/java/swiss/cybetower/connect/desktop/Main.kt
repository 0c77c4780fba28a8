package swiss.cybetower.connect.desktop

/**
 * Holds no members; only a named object for this file.
 */
private object Main
