package swiss.cybetower.connect.desktop

import java.util.Properties

/** This build's version, as Maven wrote it into `app.properties`. */
val appVersion: String = Properties().apply {
    Strings::class.java.getResourceAsStream("/app.properties")?.use { load(it) }
}.getProperty("version", "0")
