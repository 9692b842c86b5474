package com.tormenix.sirri

// Abstraction over the sync backend. All calls are asynchronous and report
// back via callback.
interface SyncStore {
    /**
     * Every callback also receives a nullable String alongside its result.
     */
    fun getMeta(cb: (Map<String, Any?>?, String?) -> Unit)
    fun putMeta(meta: Map<String, Any?>, cb: (Boolean, String?) -> Unit)
    fun getNotes(cb: (List<Map<String, Any?>>?, String?) -> Unit)
    /**
     * Upserts and deletions travel in a single call with one completion callback.
     */
    fun putNotes(upserts: List<Map<String, Any?>>, deleteIds: List<String>, cb: (Boolean, String?) -> Unit)

    fun listNoteIds(cb: (Set<String>?, String?) -> Unit)
}
