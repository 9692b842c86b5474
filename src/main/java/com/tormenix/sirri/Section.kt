package com.tormenix.sirri

// Note sections; unknown ids fall back to GENERAL.
enum class Section(val id: String) {
    GENERAL("general"),
    PASSWORD("password"),
    CARD("card"),
    OTHER("other");

    companion object {
        /**
         * A null or unrecognised id yields GENERAL instead of failing.
         */
        fun of(id: String?): Section = entries.firstOrNull { it.id == id } ?: GENERAL
    }
}
