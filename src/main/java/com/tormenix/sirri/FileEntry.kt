/*
 * Holds one stored file's metadata, round-trips it through a JSONObject, and formats its size as a
 * label with Arabic unit text.
 */
package com.tormenix.sirri

import java.util.Locale
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

data class FileEntry(
    var id: String = UUID.randomUUID().toString(),
    var name: String = "file",
    var size: Long = 0,
    var addedAt: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("size", size)
        put("addedAt", addedAt)
    }

    fun sizeLabel(): String = when {
        // Sizes of 1 MiB or more keep one decimal (1572864 bytes gives "1.5"), and Locale.US keeps
        // the dot separator.
        size >= 1024L * 1024L -> String.format(Locale.US, "%.1f م.ب", size / (1024.0 * 1024.0))
        size >= 1024L -> String.format(Locale.US, "%.0f ك.ب", size / 1024.0)
        else -> "$size بايت"
    }

    companion object {
        /**
         * Only a missing "id" throws, while other absent keys fall back to optString/optLong
         * defaults.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = FileEntry(
            id = o.getString("id"),
            name = o.optString("name"),
            size = o.optLong("size"),
            addedAt = o.optLong("addedAt")
        )
    }
}
