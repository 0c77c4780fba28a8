package swiss.cybetower.connect.core

/** Local tunnel names: letters, digits, `- _ .`, at most 15 characters (they name files). */
object TunnelName {
    /**
     * Anchored and used with matches(), so the whole name must fit. The trailing `-` in the class
     * is literal.
     */
    private val VALID = Regex("^[A-Za-z0-9_.-]{1,15}$")

    fun isValid(name: String): Boolean = VALID.matches(name)

    /** A valid name from a file name: no folder, no `.conf`, other characters dropped. */
    fun fromFileName(fileName: String): String =
        fileName.substringAfterLast('/').substringAfterLast('\\').removeSuffix(".conf")
            .filter { it.isLetterOrDigit() && it.code < 128 || it in "-_." }
            .take(15).ifEmpty { "tunnel" }
}
