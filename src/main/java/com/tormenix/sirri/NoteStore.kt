/*
 * Keeps every note as one JSON array string under the "notes" key of SharedPreferences. That
 * string is parsed once into an in-memory list, and every public method works on this list through
 * load. Each change edits the list in place, and save then serializes the whole list back and
 * fires onChanged; replaceAll saves without notifying. The first load also purges long-trashed
 * notes and reports their image names through onDeleteImages, so a callback set after that first
 * read never sees them.
 */
package com.tormenix.sirri

import android.content.SharedPreferences
import org.json.JSONArray

/**
 * خزن الملاحظات بصيغة JSON داخل SharedPreferences.
 */
class NoteStore(private val prefs: SharedPreferences) {

    /**
     * The cache is null until the first load or replaceAll. After that it is the only copy read,
     * so later edits made directly to prefs are never reread.
     */
    private var cache: MutableList<Note>? = null

    /** يُستدعى عند أي تغيير. */
    var onChanged: (() -> Unit)? = null

    @Synchronized
    private fun load(): MutableList<Note> {
        cache?.let { return it }
        val arr = JSONArray(prefs.getString("notes", "[]") ?: "[]")
        val list = mutableListOf<Note>()
        for (i in 0 until arr.length()) list.add(Note.fromJson(arr.getJSONObject(i)))
        // تنظيف المهملات: حذف ما مضى على نقله إليها أكثر من 30 يوماً.
        // الـ2592000000 = 30 يوماً بالميلي ثانية.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
        // Zero means not trashed, so a trashed note with trashedAt 0 never expires. For example, a
        // note trashed 31 days ago falls below the cutoff and is removed, while one trashed 29
        // days ago is kept.
        val expired = list.filter { it.trashed && it.trashedAt in 1..(cutoff - 1) }
        if (expired.isNotEmpty()) {
            list.removeAll(expired.toSet())
            expired.forEach { if (it.images.isNotEmpty()) onDeleteImages?.invoke(it.images) }
        }
        cache = list
        // The first read always rewrites prefs and fires onChanged, even when nothing expired.
        save()
        return list
    }

    @Synchronized
    private fun save(notify: Boolean = true) {
        val arr = JSONArray()
        // Before any load or replaceAll there is nothing to write, so the call does nothing.
        val c = cache ?: return
        c.forEach { arr.put(it.toJson()) }
        prefs.edit().putString("notes", arr.toString()).apply()
        if (notify) onChanged?.invoke()
    }

    /** يُستدعى بأسماء صور الملاحظات المحذوفة نهائياً. */
    var onDeleteImages: ((List<String>) -> Unit)? = null

    /** يستبدل كامل الملاحظات ويحفظ بصمت. */
    @Synchronized
    fun replaceAll(notes: List<Note>) {
        cache = notes.toMutableList(); save(notify = false)
    }

    @Synchronized
    fun list(includeTrashed: Boolean = false): List<Note> =
        load().filter { includeTrashed || !it.trashed }
            .sortedWith(compareByDescending<Note> { it.pinned }.thenByDescending { it.updatedAt })

    @Synchronized
    fun get(id: String): Note? = load().firstOrNull { it.id == id }

    @Synchronized
    fun upsert(n: Note) {
        // The caller's own object is stamped and stored, so the caller's later edits to it reach
        // the cache directly.
        n.updatedAt = System.currentTimeMillis()
        val l = load()
        val i = l.indexOfFirst { it.id == n.id }
        if (i >= 0) l[i] = n else l.add(n)
        save()
    }

    @Synchronized
    fun trash(id: String) {
        get(id)?.apply { trashed = true; trashedAt = System.currentTimeMillis(); save() }
    }

    @Synchronized
    fun restore(id: String) {
        get(id)?.apply { trashed = false; trashedAt = 0L; save() }
    }

    @Synchronized
    fun deleteForever(id: String) {
        // The image names are captured before the removal so they can still be reported after the
        // save.
        val imgs = load().firstOrNull { it.id == id }?.images.orEmpty()
        load().removeAll { it.id == id }; save()
        if (imgs.isNotEmpty()) onDeleteImages?.invoke(imgs)
    }

    @Synchronized
    fun counts(): Map<String, Int> =
        load().filter { !it.trashed }.groupingBy { it.section }.eachCount()

    /** نص خام للمحفوظ. */
    @Synchronized
    fun rawForTest(): String = prefs.getString("notes", "[]") ?: "[]"
}
