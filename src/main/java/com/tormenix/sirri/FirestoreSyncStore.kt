/*
 * Wraps one user's Firestore area under users/uid and exposes it through callback-based SyncStore
 * methods. Sync metadata lives in the single document syncMeta/main, and notes live one per
 * document in the notes collection. Every method starts a Firestore task and reports through its
 * callback: success with the result or true, failure with null or false plus the exception
 * message. putNotes turns upserts and deletes into write operations and commits them as a chain of
 * batches, one after another.
 */
package com.tormenix.sirri

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.WriteBatch

class FirestoreSyncStore(private val uid: String) : SyncStore {
    /**
     * Both getters are re-evaluated on each access, so every call resolves the Firestore instance
     * and uid path again.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val root get() = db.collection("users").document(uid)

    override fun putMeta(meta: Map<String, Any?>, cb: (Boolean, String?) -> Unit) {
        root.collection("syncMeta").document("main").set(meta)
            .addOnSuccessListener { cb(true, null) }
            .addOnFailureListener { cb(false, it.message) }
    }

    override fun getMeta(cb: (Map<String, Any?>?, String?) -> Unit) {
        root.collection("syncMeta").document("main").get()
            .addOnSuccessListener { doc -> cb(if (doc.exists()) doc.data else null, null) }
            .addOnFailureListener { cb(null, it.message) }
    }

    override fun listNoteIds(cb: (Set<String>?, String?) -> Unit) {
        root.collection("notes").get()
            .addOnSuccessListener { qs -> cb(qs.documents.map { it.id }.toSet(), null) }
            .addOnFailureListener { cb(null, it.message) }
    }

    override fun getNotes(cb: (List<Map<String, Any?>>?, String?) -> Unit) {
        root.collection("notes").get()
            .addOnSuccessListener { qs -> cb(qs.documents.mapNotNull { it.data }, null) }
            .addOnFailureListener { cb(null, it.message) }
    }

    override fun putNotes(upserts: List<Map<String, Any?>>, deleteIds: List<String>, cb: (Boolean, String?) -> Unit) {
        val ops = mutableListOf<(WriteBatch) -> Unit>()
        upserts.forEach { n ->
            val id = n["id"] as? String ?: return@forEach
            ops.add { b -> b.set(root.collection("notes").document(id), n) }
        }
        deleteIds.forEach { id ->
            ops.add { b -> b.delete(root.collection("notes").document(id)) }
        }
        // Nothing to write still reports success, without touching Firestore.
        if (ops.isEmpty()) { cb(true, null); return }
        // Each batch holds at most 400 operations; for example, 900 operations commit as batches
        // of 400, 400 and 100.
        val chunks = ops.chunked(400)
        // A batch starts only after the previous one succeeds. The first failure stops the chain
        // and reports false, while batches already committed stay written.
        fun runChunk(i: Int) {
            if (i >= chunks.size) { cb(true, null); return }
            val b = db.batch()
            chunks[i].forEach { it(b) }
            b.commit()
                .addOnSuccessListener { runChunk(i + 1) }
                .addOnFailureListener { cb(false, it.message) }
        }
        runChunk(0)
    }
}
