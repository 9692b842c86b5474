/*
 * Keeps the fixed list of selectable themes and maps a stored id back to one of them.
 */
package com.tormenix.sirri

object Themes {
    val all = listOf(
        AppTheme("burgundy", R.style.Theme_Sirri, R.string.theme_burgundy, 0xFFC4154C.toInt()),
        AppTheme("blue", R.style.Theme_Sirri_Blue, R.string.theme_blue, 0xFF4C8DFF.toInt()),
        AppTheme("green", R.style.Theme_Sirri_Green, R.string.theme_green, 0xFF3FB97C.toInt()),
        AppTheme("purple", R.style.Theme_Sirri_Purple, R.string.theme_purple, 0xFFA970E8.toInt()),
        AppTheme("light", R.style.Theme_Sirri_Light, R.string.theme_light, 0xFFB02E4E.toInt())
    )

    /**
     * Any unknown id falls back to the first entry, burgundy.
     */
    fun byId(id: String): AppTheme = all.firstOrNull { it.id == id } ?: all[0]
}

/**
 * style and nameRes are resource ids; accent is an ARGB colour int.
 */
data class AppTheme(val id: String, val style: Int, val nameRes: Int, val accent: Int)
