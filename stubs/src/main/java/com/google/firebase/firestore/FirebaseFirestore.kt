// Stand-in for Cloud Firestore, which no registry here serves: an in-memory document server for
// the life of the process, with documents and collections addressed by path, set, get, list and
// batched writes. Only the members that the app calls exist. Results are Tasks that reach their
// listeners on the main thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseFirestore private constructor() {
    /** Stored documents by full path ("users/<uid>/notes/<id>"). */
    private val documents = HashMap<String, Map<String, Any?>>()

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch(this)

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path] }

    internal fun list(collection: String): List<DocumentSnapshot> = synchronized(documents) {
        documents.filterKeys { it.substringBeforeLast('/') == collection }
            .map { (path, data) -> DocumentSnapshot(path.substringAfterLast('/'), data) }
    }

    internal fun write(ops: List<Pair<String, Map<String, Any?>?>>) = synchronized(documents) {
        ops.forEach { (path, data) -> if (data == null) documents.remove(path) else documents[path] = copy(data) }
    }

    private fun copy(data: Map<String, Any?>): Map<String, Any?> = data.mapValues { (_, v) -> copyValue(v) }

    private fun copyValue(v: Any?): Any? = when (v) {
        is Int -> v.toLong()
        is Map<*, *> -> v.entries.associate { it.key.toString() to copyValue(it.value) }
        is List<*> -> v.map { copyValue(it) }
        else -> v
    }

    companion object {
        private var instance: FirebaseFirestore? = null

        /** Like the real one, needs an initialised default FirebaseApp. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore {
            FirebaseApp.getInstance()
            return instance ?: FirebaseFirestore().also { instance = it }
        }
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(db, "$path/$id")

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(db.list(path)))
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun set(data: Map<String, Any?>): Task<Void> {
        db.write(listOf(path to data))
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.read(path)))
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

/** Writes queued and applied together on commit. */
class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val ops = mutableListOf<Pair<String, Map<String, Any?>?>>()

    fun set(ref: DocumentReference, data: Map<String, Any?>): WriteBatch { ops.add(ref.path to data); return this }

    fun delete(ref: DocumentReference): WriteBatch { ops.add(ref.path to null); return this }

    fun commit(): Task<Void> {
        db.write(ops.toList())
        return Tasks.forResult(null)
    }
}
