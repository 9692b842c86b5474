/*
 * Holds one note's fields, with defaults for a fresh note (a random UUID id and the current time
 * for both timestamps), and converts it to and from an org.json object for storage. toJson writes
 * every field except an empty lockScope. fromJson reads lockScope back with "" as its default, so
 * an unscoped note round-trips unchanged.
 */
package com.tormenix.sirri

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class Note(
    var id: String = UUID.randomUUID().toString(),
    var title: String = "",
    var section: String = Section.GENERAL.id,
    /** نص الملاحظة بصيغة JSON. */
    var content: String = "{}",
    var color: Int = 0,
    var pinned: Boolean = false,
    var locked: Boolean = false,
    var trashed: Boolean = false,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var trashedAt: Long = 0L,
    /** أسماء ملفات الصور. */
    var images: MutableList<String> = mutableListOf(),
    /** نطاق القفل ("" = بلا نطاق، ولا يُحفظ في JSON). */
    var lockScope: String = "",
) {
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("title", title)
            put("section", section)
            put("content", content)
            put("color", color)
            put("pinned", pinned)
            put("locked", locked)
            put("trashed", trashed)
            put("createdAt", createdAt)
            put("updatedAt", updatedAt)
            put("trashedAt", trashedAt)
            // Image names are copied into a new JSONArray one by one, keeping their order.
            put("images", JSONArray().also { a -> images.forEach { a.put(it) } })
            // Skipping the key keeps stored JSON for unscoped notes free of any lockScope entry.
            if (lockScope.isNotEmpty()) put("lockScope", lockScope)
        }

    companion object {
        /**
         * Only id is required, because getString throws a JSONException when it is missing. Other
         * fields fall back through the opt calls to false, 0 or "". A missing section becomes ""
         * rather than the general section, and a missing content becomes "{}".
         */
        fun fromJson(o: JSONObject): Note {
            val arr = o.optJSONArray("images")
            val imgs = mutableListOf<String>()
            // A missing images array yields an empty, still mutable list.
            if (arr != null) for (i in 0 until arr.length()) imgs.add(arr.getString(i))
            return Note(
                id = o.getString("id"),
                title = o.optString("title"),
                section = o.optString("section"),
                content = o.optString("content", "{}"),
                color = o.optInt("color"),
                pinned = o.optBoolean("pinned"),
                locked = o.optBoolean("locked"),
                trashed = o.optBoolean("trashed"),
                createdAt = o.optLong("createdAt"),
                updatedAt = o.optLong("updatedAt"),
                trashedAt = o.optLong("trashedAt"),
                images = imgs,
                lockScope = o.optString("lockScope", ""),
            )
        }
    }
}
