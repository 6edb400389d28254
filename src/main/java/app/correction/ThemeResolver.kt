package app.correction

/** Resolves the app palette from the saved setting and system dark mode. */
object ThemeResolver {
    /**
     * Returns the palette to render with. An explicit `light`/`dark` setting
     * wins; otherwise the palette follows [systemDark].
     */
    fun resolveTheme(savedTheme: String, systemDark: Boolean): Palette {
        val selected = normalizeThemeId(savedTheme)
        return when {
            selected == "light" -> Palette.LIGHT
            selected == "dark" -> Palette.DARK
            systemDark -> Palette.DARK
            else -> Palette.LIGHT
        }
    }

    /** Theme as stored in prefs: `light`, `dark` or "match", which follows [parentTheme]. */
    fun resolveThemeSetting(parentTheme: String, savedTheme: String, systemDark: Boolean): Palette {
        val selected = normalizeThemeOption(savedTheme)
        if (selected == "match") {
            return resolveTheme(parentTheme, systemDark)
        }
        return resolveTheme(selected, systemDark)
    }

    /** Returns [theme] when it is a known palette id, else "auto". */
    fun normalizeThemeId(theme: String): String = Palette.themeIds.firstOrNull { it == theme } ?: "auto"

    fun normalizeThemeOption(theme: String): String = when (theme) {
        "light", "dark" -> theme
        else -> "match"
    }
}
