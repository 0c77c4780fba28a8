package swiss.cybetower.connect.core

/** Refused wg-quick text; [line] is the 1-based line at fault, when one is. */
class WgConfigException(message: String, val line: Int? = null) : Exception(message)
