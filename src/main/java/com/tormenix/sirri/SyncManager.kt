package com.tormenix.sirri

import android.os.Handler
import android.os.Looper
import javax.crypto.spec.SecretKeySpec

/**
 * Zero-knowledge backup/restore. The master password derives master_key (the normal DEK);
 * a random sync_key, wrapped with master_key, encrypts every note in cloud.
 * While linked, a per-device copy (wrapped with a device key) lets the app encrypt new
 * items for sync with no password.
 *
 * Backend is reached through [storeFor]/SyncStore; [storeFactory] lets callers
 * substitute another backend.
 */
class SyncManager(private val app: App) {

    /**
     * Only these sections have their locks backed up and restored.
     */
    private val SECTION_IDS = listOf("general", "password", "card", "other", "photos", "files")

    // When set, store() uses this instead of Firestore.
    var storeFactory: ((String) -> SyncStore?)? = null

    // Resolves the backend for a given uid. Respects the [storeFactory] override;
    // otherwise uses Firestore, treating any failure to create it as "no backend".
    private fun storeFor(uid: String): SyncStore? {
        // A factory returning null falls through to Firestore.
        storeFactory?.invoke(uid)?.let { return it }
        // Catching Throwable also covers initialisation errors, which then read as "no backend".
        return try { FirestoreSyncStore(uid) } catch (_: Throwable) { null }
    }

    // True once a cloud backup is linked (i.e. the user is signed in).
    val isLinked: Boolean get() = app.prefs.contains("sync_uid")

    // The linked account's email, or null when not linked.
    fun linkedEmail(): String? = app.prefs.getString("sync_email", null)

    // Timestamp (ms) of the last successful backup, or 0 when there has never been one.
    fun lastBackupAt(): Long = app.prefs.getLong("sync_last_backup", 0L)

    // Last push failure message, or null when there is no current error.
    fun lastError(): String? = app.prefs.getString("sync_error", null)

    // Persist the sign-in record (uid + email).
    fun link(uid: String, email: String?) = app.prefs.edit()
        .putString("sync_uid", uid).putString("sync_email", email ?: "").apply()

    // Wipe all backup-related state locally and stop any pending push.
    // Does NOT delete the remote document; this only clears local prefs.
    fun unlink() {
        // Cancel the queued push so it cannot run after the link is gone.
        handler.removeCallbacks(pushTask)
        app.prefs.edit()
            .remove("sync_uid")
            .remove("sync_email")
            .remove("sync_key_master")
            .remove("sync_key_dev")
            .remove("sync_last_backup")
            .remove("sync_error")
            .apply()
    }

    // Resolves the backend for the currently linked uid; null when not linked
    // (or when the backend cannot be initialised on this device).
    private fun store(): SyncStore? {
        val uid = app.prefs.getString("sync_uid", null) ?: return null
        return storeFor(uid)
    }

    // The per-device copy of the plaintext sync_key used to encrypt new items while linked.
    fun localSyncKey(): SecretKeySpec? {
        val wrapped = app.prefs.getString("sync_key_dev", null) ?: return null
        return try {
            // Any unwrap failure yields null, which makes push report false and onMasterKeyChanged
            // do nothing.
            SecretKeySpec(Crypto.decryptBytes(app.deviceImageKey(), Crypto.unb64(wrapped)), "AES")
        } catch (_: Exception) { null }
    }

    // First-link push (vault already unlocked): generate sync_key, wrap it under master and
    // device, export all notes, and upload to cloud. Fails (cb(false)) if locked.
    fun setup(cb: (Boolean) -> Unit) {
        val masterKey = App.sessionKey ?: run { cb(false); return }
        // 32 random bytes give a 256-bit AES key.
        val syncKey = Crypto.randomSalt(32)
        app.prefs.edit()
            .putString("sync_key_master", Crypto.b64(Crypto.encryptBytes(masterKey, syncKey)))
            .putString("sync_key_dev", Crypto.b64(Crypto.encryptBytes(app.deviceImageKey(), syncKey)))
            .apply()
        // apply() updates the in-memory prefs at once, so push() can read the new sync_key_dev
        // before the disk write ends.
        push(cb)
    }

    // Re-wrap the sync_key under a newly changed master_key, then schedule a push.
    fun onMasterKeyChanged(newMaster: SecretKeySpec) {
        if (!isLinked) return
        // The sync key comes from the device copy, so re-wrapping needs no old master key. Without
        // a device copy nothing changes.
        val syncKey = localSyncKey() ?: return
        app.prefs.edit().putString("sync_key_master", Crypto.b64(Crypto.encryptBytes(newMaster, syncKey.encoded))).apply()
        schedulePush()
    }

    /**
     * pushTask runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Single instance so removeCallbacks cancels the pending push.
    private val pushTask = object : Runnable { override fun run() = push() }
    // Debounce: restart the timer on every edit so only the last change in a burst pushes.
    fun schedulePush() {
        if (!isLinked) return
        handler.removeCallbacks(pushTask)
        // Edits at 0 s, 2 s and 3 s give a single push at 7 s.
        handler.postDelayed(pushTask, 4_000)
    }

    // Upsert all local notes (encrypted with sync_key) to the cloud and delete remote notes
    // that no longer exist locally. Runs silently in the background.
    fun push(cb: ((Boolean) -> Unit)? = null) {
        val store = store() ?: run { cb?.invoke(false); return }
        val sync = localSyncKey() ?: run { cb?.invoke(false); return }
        // Build meta: global verifier + per-section salt/verifier for locked sections.
        val sections = HashMap<String, Any>()
        for (id in SECTION_IDS) {
            if (app.sectionHasLock(id)) {
                val salt = app.prefs.getString("seclock_${id}_salt", "") ?: ""
                val verifier = app.prefs.getString("seclock_${id}_verifier", "") ?: ""
                sections[id] = mapOf("salt" to salt, "verifier" to verifier)
            }
        }
        val meta = hashMapOf<String, Any>(
            "v" to 1L,
            "wrappedKey" to (app.prefs.getString("sync_key_master", "") ?: ""),
            "masterSalt" to (app.prefs.getString("salt", "") ?: ""),
            "masterVerifier" to (app.prefs.getString("verifier", "") ?: ""),
            "sections" to sections,
            "updatedAt" to System.currentTimeMillis(),
        )
        // Trashed notes are included, so moving a note to trash never removes it remotely. Only
        // notes gone from the local store land in toDelete.
        val notes = app.store.list(includeTrashed = true)
        val docs = notes.map { toDoc(it, sync) }
        // Meta goes first. If it fails, the note upload and deletions are skipped, so notes are
        // never uploaded without a matching wrappedKey.
        store.putMeta(meta) { ok, err ->
            if (!ok) { fail(err, cb); return@putMeta }
            store.listNoteIds { remote, err2 ->
                if (remote == null) { fail(err2, cb); return@listNoteIds }
                val local = docs.map { it["id"] as String }.toSet()
                val toDelete = remote.filter { it !in local }
                store.putNotes(docs, toDelete) { ok2, err3 ->
                    if (ok2) {
                        // Success clears any earlier error.
                        app.prefs.edit().putLong("sync_last_backup", System.currentTimeMillis()).remove("sync_error").apply()
                        cb?.invoke(true)
                    } else fail(err3, cb)
                }
            }
        }
    }

    private fun fail(err: String?, cb: ((Boolean) -> Unit)?) {
        // A null message is stored as "unknown", so lastError() is non-null after every failure.
        app.prefs.edit().putString("sync_error", err ?: "unknown").apply()
        cb?.invoke(false)
    }

    // Encrypt a local Note into a cloud-safe doc map. Locked-by-password notes ship their already
    // encrypted content as-is; everything else is re-encrypted with sync_key.
    // Section keys are never pushed — only the salt+verifier in meta for locked sections.
    private fun toDoc(n: Note, sync: SecretKeySpec): Map<String, Any> {
        // Locked notes keep their section-key ciphertext and only drop the "enc:" prefix, which
        // fromDoc adds back. Title and section are still encrypted with sync_key, so they stay
        // readable after restore without the section password.
        val content =
            if (n.locked) n.content.removePrefix("enc:")
            else Crypto.encrypt(sync, n.content.toByteArray(Charsets.UTF_8))
        return hashMapOf(
            "id" to n.id, "enc" to (if (n.locked) "locked" else "sync"),
            "t" to Crypto.encrypt(sync, n.title.toByteArray(Charsets.UTF_8)),
            "s" to Crypto.encrypt(sync, n.section.toByteArray(Charsets.UTF_8)),
            "c" to content, "locked" to n.locked, "lockScope" to n.lockScope, "color" to n.color.toLong(),
            "pinned" to n.pinned, "trashed" to n.trashed,
            "createdAt" to n.createdAt, "updatedAt" to n.updatedAt, "trashedAt" to n.trashedAt,
            "images" to n.images.toList(),
        )
    }

    // Decrypt a cloud doc map back into a Note (inverse of toDoc).
    private fun fromDoc(d: Map<String, Any?>, sync: SecretKeySpec): Note {
        // Missing or mistyped fields fall back to false, 0 or empty, so older docs still decode.
        val locked = d["locked"] as? Boolean ?: false
        return Note(
            id = d["id"] as String,
            title = String(Crypto.decrypt(sync, d["t"] as String), Charsets.UTF_8),
            section = String(Crypto.decrypt(sync, d["s"] as String), Charsets.UTF_8),
            content = if (locked) "enc:" + (d["c"] as String)
                      else String(Crypto.decrypt(sync, d["c"] as String), Charsets.UTF_8),
            color = (d["color"] as? Number)?.toInt() ?: 0,
            pinned = d["pinned"] as? Boolean ?: false,
            locked = locked,
            trashed = d["trashed"] as? Boolean ?: false,
            createdAt = (d["createdAt"] as? Number)?.toLong() ?: 0L,
            updatedAt = (d["updatedAt"] as? Number)?.toLong() ?: 0L,
            trashedAt = (d["trashedAt"] as? Number)?.toLong() ?: 0L,
            images = ((d["images"] as? List<*>)?.filterIsInstance<String>()?.toMutableList()) ?: mutableListOf(),
            lockScope = d["lockScope"] as? String ?: "",
        )
    }

    companion object {
        const val RESTORE_OK = 0
        const val RESTORE_NO_BACKUP = 1
        const val RESTORE_WRONG_PASSWORD = 2
        const val RESTORE_ERROR = 3
    }

    // Sign in + restore on a fresh device. Reads meta, checks the password via the global
    // verifier, unwraps sync_key, decrypts + imports all notes, then sets up local vault
    // credentials and links sync state. Per-section salt/verifier pairs are stored so locked
    // notes can be opened after the section password is entered.
    fun restore(uid: String, email: String, oldPw: CharArray, cb: (Int) -> Unit) {
        val store = storeFor(uid) ?: run { cb(RESTORE_ERROR); return }
        store.getMeta { meta, err ->
            if (meta == null) { cb(if (err == null) RESTORE_NO_BACKUP else RESTORE_ERROR); return@getMeta }
            val masterSaltB64 = meta["masterSalt"] as? String ?: run { cb(RESTORE_ERROR); return@getMeta }
            val masterVerifier = meta["masterVerifier"] as? String ?: run { cb(RESTORE_ERROR); return@getMeta }
            val wrappedKey = meta["wrappedKey"] as? String ?: run { cb(RESTORE_ERROR); return@getMeta }
            val master = Crypto.deriveKey(oldPw, Crypto.unb64(masterSaltB64))
            val ok = try {
                // The password is accepted only if the verifier decrypts under the derived key to
                // the exact marker. Any decryption exception counts as a wrong password, not as an
                // error.
                String(Crypto.decrypt(master, masterVerifier), Charsets.UTF_8) == "SIRRI-OK:v1"
            } catch (_: Exception) { false }
            if (!ok) { cb(RESTORE_WRONG_PASSWORD); return@getMeta }
            val sync = try { SecretKeySpec(Crypto.decryptBytes(master, Crypto.unb64(wrappedKey)), "AES") }
                       catch (_: Exception) { cb(RESTORE_ERROR); return@getMeta }
            store.getNotes { docs, _ ->
                if (docs == null) { cb(RESTORE_ERROR); return@getNotes }
                // Every doc is decoded before applyRestore runs, so one bad doc or cast fails the
                // whole restore and leaves local prefs and notes untouched.
                try {
                    val notes = docs.map { fromDoc(it, sync) }
                    applyRestore(meta, wrappedKey, notes, master, sync, uid, email)
                    cb(RESTORE_OK)
                } catch (_: Exception) { cb(RESTORE_ERROR) }
            }
        }
    }

    // Commit all local state for a successful restore: adopt the backed-up master salt/verifier,
    // store per-section salt/verifier, link sync state, re-wrap sync_key for this device,
    // and replace all notes.
    private fun applyRestore(meta: Map<String, Any?>, wrappedKey: String, notes: List<Note>, master: SecretKeySpec, sync: SecretKeySpec, uid: String, email: String) {
        val edit = app.prefs.edit()
        // These casts cannot fail because restore already checked both values are Strings.
        edit.putString("salt", meta["masterSalt"] as String)
        edit.putString("verifier", meta["masterVerifier"] as String)

        // Reconstruct per-section salt + verifier so section passwords work after restore.
        val sections = meta["sections"] as? Map<String, Any> ?: emptyMap()
        for (id in SECTION_IDS) {
            val sec = sections[id] as? Map<*, *>
            val sSalt = sec?.get("salt") as? String
            val sVer = sec?.get("verifier") as? String
            // A section missing from the backup, or with an empty salt or verifier, has its local
            // lock removed so no stale lock outlives the restore.
            if (!sSalt.isNullOrEmpty() && !sVer.isNullOrEmpty()) {
                edit.putString("seclock_${id}_salt", sSalt)
                edit.putString("seclock_${id}_verifier", sVer)
            } else {
                edit.remove("seclock_${id}_salt").remove("seclock_${id}_verifier")
            }
        }

        // wrappedKey is already wrapped under this master, so it is stored unchanged. Only the
        // device copy is re-wrapped with this device's key.
        edit.putString("sync_key_master", wrappedKey)
        val dev = app.deviceImageKey()
        edit.putString("sync_key_dev", Crypto.b64(Crypto.encryptBytes(dev, sync.encoded)))
        edit.putString("sync_uid", uid)
        edit.putString("sync_email", email)
        // The backup's own updatedAt is shown as the last backup, or 0 when it is absent.
        edit.putLong("sync_last_backup", (meta["updatedAt"] as? Number)?.toLong() ?: 0L)
        edit.putBoolean("onboarded", true)
        edit.remove("sync_error")
        edit.apply()
        // The restored master becomes the session key, so the vault opens unlocked. Old section
        // keys are dropped because restored sections use the backed-up salts.
        App.sessionKey = master
        App.sectionKeys.clear()
        app.store.replaceAll(notes)
    }
}
