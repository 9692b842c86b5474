package com.tormenix.sirri

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import com.google.firebase.FirebaseApp
import java.io.File
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class App : Application(), Application.ActivityLifecycleCallbacks {
    val prefs: SharedPreferences by lazy { getSharedPreferences("sirri", MODE_PRIVATE) }
    val store by lazy { NoteStore(prefs) }
    val sync by lazy { SyncManager(this) }
    val images by lazy { ImageStore(File(filesDir, "images")) }        // attachments within notes
    val photos by lazy { ImageStore(File(filesDir, "photos")) }        // encrypted Photos-section blobs
    val filesStore by lazy { ImageStore(File(filesDir, "files")) }     // encrypted Files-section blobs

    // Encryption key for note image attachments.
    //   - Locked:   the master key, so the image is hidden together with the note.
    //   - Unlocked: a persistent random device key kept in prefs, so media stays encrypted at rest.
    fun deviceImageKey(): SecretKeySpec {
        // An existing device key is reused, so attachments written earlier stay readable.
        prefs.getString("img_key", null)?.let { return SecretKeySpec(Crypto.unb64(it), "AES") }
        // The first call creates 32 random bytes, a 256-bit AES key, and keeps it in prefs for
        // later runs.
        val k = Crypto.randomSalt(32); prefs.edit().putString("img_key", Crypto.b64(k)).apply()
        return SecretKeySpec(k, "AES")
    }
    // locked -> master (session) key; unlocked -> device key. Used for attachments.
    fun imageKey(locked: Boolean): SecretKeySpec? = if (locked) sessionKey else deviceImageKey()

    // ---- Section locks (per-section passwords) ----
    private val MAGIC = "SIRRI-OK:v1"

    fun sectionHasLock(id: String) =
        prefs.contains("seclock_${id}_salt") && prefs.contains("seclock_${id}_verifier")
    fun sectionUnlocked(id: String) = sectionKeys.containsKey(id)
    fun relockSection(id: String) { sectionKeys.remove(id) }

    // Verify a section's password and keep its key in memory while unlocked.
    fun unlockSection(id: String, pw: CharArray): Boolean {
        val saltB64 = prefs.getString("seclock_${id}_salt", null) ?: return false
        val ver = prefs.getString("seclock_${id}_verifier", null) ?: return false
        val key = Crypto.deriveKey(pw, Crypto.unb64(saltB64))
        return try {
            // A wrong password either makes decrypt throw or yields text other than MAGIC; both
            // give false and leave no key in memory.
            val ok = String(Crypto.decrypt(key, ver), Charsets.UTF_8) == MAGIC
            if (ok) sectionKeys[id] = key
            ok
        } catch (_: Exception) { false }
    }

    // ---- Images ----
    // Key for images inside Notes match the note's lock. Vault sections live in
    // the `photos` / `files` images folders.
    fun noteKey(n: Note): SecretKeySpec? = when {
        !n.locked -> null
        // An empty lockScope means the note is locked under the master password, not a section
        // password.
        n.lockScope.isEmpty() -> sessionKey          // note-level lock (uses master password)
        else -> sectionKeys[n.lockScope]             // section-locked note (its own key)
    }
    // An unlocked note's attachments use the device key; a locked note's use its note key.
    fun imageKeyForNote(n: Note): SecretKeySpec? = if (!n.locked) deviceImageKey() else noteKey(n)
    fun photoKey(): SecretKeySpec? = vaultKey("photos")
    fun fileKey(): SecretKeySpec? = vaultKey("files")
    /**
     * With its own lock, the vault key is null until that section is unlocked; otherwise it
     * follows the master key, null while the app is locked.
     */
    private fun vaultKey(id: String): SecretKeySpec? =
        if (sectionHasLock(id)) sectionKeys[id] else sessionKey

    // ---- Photos / Files blob stores ----
    private fun blobStore(id: String) = when (id) { "photos" -> photos; "files" -> filesStore; else -> null }

    // ---- Files index, encrypted under key ----
    fun loadFilesMeta(key: SecretKeySpec): MutableList<FileEntry> {
        val blob = prefs.getString("files_meta", null) ?: return mutableListOf()
        val arr = JSONArray(String(Crypto.decrypt(key, blob), Charsets.UTF_8))
        return (0 until arr.length()).map { FileEntry.fromJson(arr.getJSONObject(it)) }.toMutableList()
    }
    fun saveFilesMeta(key: SecretKeySpec, list: List<FileEntry>) {
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        prefs.edit()
            .putString("files_meta", Crypto.encrypt(key, arr.toString().toByteArray()))
            // Plaintext count, readable without the key.
            .putInt("files_count", list.size)
            .apply()
    }
    /**
     * Defaults to 0 when no index has ever been saved.
     */
    fun filesCount(): Int = prefs.getInt("files_count", 0)

    // Decrypted view of a section: its notes plus its blobs (photoIds / filesMeta).
    // A null blobKey (file index is locked and still ciphertext) makes file
    // ids/filesMeta unreadable, so callers must block rather than strand blobs.
    private class SectionContent(
        val notes: List<Note>,
        val blobIds: List<String>,
        val filesMeta: List<FileEntry>?,
    )
    // Collect a section's notes and blob ids; the Files index is decrypted with blobKey.
    private fun sectionContent(sectionId: String, blobKey: SecretKeySpec?): SectionContent? {
        // Photos and Files sections hold only blobs, never notes, so their note list is always
        // empty.
        val notes = if (blobStore(sectionId) != null) emptyList<Note>()
            else store.list(true).filter { it.section == sectionId && !it.trashed }
        return when (sectionId) {
            "photos" -> SectionContent(notes, photoIds(), null)
            "files" -> {
                // A fresh section has no stored index yet, so there are no blobs to
                // strand: that's an empty section (not a failure). An existing index
                // still needs the current file key.
                if (!prefs.contains("files_meta")) SectionContent(notes, emptyList(), mutableListOf())
                else {
                    // An existing Files index with no key cannot be read; returning null makes
                    // every caller abort instead of losing track of the stored file blobs.
                    val key = blobKey ?: return null
                    val meta = try { loadFilesMeta(key) } catch (_: Exception) { return null }
                    SectionContent(notes, meta.map { it.id }, meta)
                }
            }
            else -> SectionContent(notes, emptyList(), null)
        }
    }

    // Add a section-lock to a currently-open section
    fun lockSection(id: String, pw: CharArray): Boolean {
        if (sectionHasLock(id)) return false
        val blobs = blobStore(id)
        // Photos/Files blobs are currently under their vault key; other sections have no blob store.
        val blobKey: SecretKeySpec? = if (blobs != null) vaultKey(id) else null
        val content = sectionContent(id, blobKey) ?: return false
        val salt = Crypto.randomSalt()
        val newKey = Crypto.deriveKey(pw, salt)
        // Verify every artifact decrypts with the current key before writing anything.
        val contents = HashMap<String, ByteArray>()
        // Note images may sit under different keys (device key for unlocked notes, note or section
        // key for locked ones), so each blob's current key is recorded here for the rekey pass.
        val blobKeys = HashMap<String, SecretKeySpec>()
        try {
            content.notes.forEach { note ->
                if (note.locked) {
                    // A locked note whose lock scope has no key in memory cannot be re-encrypted;
                    // abort while nothing has been changed yet.
                    val key = noteKey(note) ?: return false
                    contents[note.id] = Crypto.decrypt(key, note.content.removePrefix("enc:"))
                } else contents[note.id] = note.content.toByteArray(Charsets.UTF_8)
                note.images.forEach {
                    val imgKey = imageKeyForNote(note) ?: return false
                    images.read(it, imgKey)
                    blobKeys[it] = imgKey
                }
            }
            content.blobIds.forEach {
                // A Photos/Files blob with no readable vault key cannot be verified or rekeyed, so
                // the whole lock is refused before anything is written.
                if (blobKey == null) return false
                blobs!!.read(it, blobKey)
                blobKeys[it] = blobKey
            }
        } catch (_: Exception) { return false }
        // rewrite everything under the new password; every note is locked to the section after the
        // section is locked
        content.notes.forEach { note ->
            note.content = "enc:" + Crypto.encrypt(newKey, contents[note.id]!!)
            // From here every note in the section is section-locked, even ones that were unlocked
            // or under the master key before.
            note.locked = true; note.lockScope = id
            note.images.forEach { images.rekey(it, blobKeys[it]!!, newKey) }
            store.upsert(note)
        }
        content.blobIds.forEach { blobs!!.rekey(it, blobKeys[it]!!, newKey) }
        // For "files", sectionContent always returns a non-null filesMeta (the stored index or an
        // empty list), so the index is re-saved under the new key.
        if (id == "files") saveFilesMeta(newKey, content.filesMeta!!)
        prefs.edit().putString("seclock_${id}_salt", Crypto.b64(salt))
            .putString("seclock_${id}_verifier", Crypto.encrypt(newKey, MAGIC.toByteArray(Charsets.UTF_8)))
            .apply()
        // Keeps the section open for this session right after locking it.
        sectionKeys[id] = newKey
        sync.schedulePush()
        return true
    }

    // Change a locked section's password: decrypt with the old key
    // re-encrypt with the new key, rewrite the verifier
    fun changeSectionPassword(id: String, newPw: CharArray): Boolean {
        if (!sectionHasLock(id)) return false
        val oldKey = sectionKeys[id] ?: return false   // must be in this session
        val blobs = blobStore(id)
        val content = sectionContent(id, oldKey) ?: return false
        // Verify every artifact decrypts with the current key before writing anything.
        try {
            content.notes.forEach { note ->
                if (note.locked) Crypto.decrypt(oldKey, note.content.removePrefix("enc:"))
                // Every image in a section-locked note is expected to be under the section key;
                // any image that is not makes the read throw and the change is refused.
                note.images.forEach { images.read(it, oldKey) }
            }
            content.blobIds.forEach { blobs!!.read(it, oldKey) }
        } catch (_: Exception) { return false }
        val salt = Crypto.randomSalt()
        val newKey = Crypto.deriveKey(newPw, salt)
        content.notes.forEach { note ->
            if (note.locked) {
                val plain = Crypto.decrypt(oldKey, note.content.removePrefix("enc:"))
                note.content = "enc:" + Crypto.encrypt(newKey, plain)
                store.upsert(note)
            }
            note.images.forEach { images.rekey(it, oldKey, newKey) }
        }
        content.blobIds.forEach { blobs!!.rekey(it, oldKey, newKey) }
        if (id == "files") saveFilesMeta(newKey, content.filesMeta!!)
        prefs.edit().putString("seclock_${id}_salt", Crypto.b64(salt))
            .putString("seclock_${id}_verifier", Crypto.encrypt(newKey, MAGIC.toByteArray(Charsets.UTF_8)))
            .apply()
        sectionKeys[id] = newKey
        sync.schedulePush()
        return true
    }

    // Remove a section-lock from a currently-open section: every contained
    // note goes back to unlocked storage, blobs to the master or device key,
    // and the section's password verifier is dropped.
    fun removeSectionLock(id: String): Boolean {
        if (!sectionHasLock(id)) return false
        val oldKey = sectionKeys[id] ?: return false   // must be in this session
        val blobs = blobStore(id)
        val content = sectionContent(id, oldKey) ?: return false
        // Section blobs go to the master key when a master password exists, otherwise
        // to the device key; an empty Photos section needs no key.
        val blobKey: SecretKeySpec? = when {
            blobs == null -> null
            // An empty Photos section has nothing to rekey, so it needs no key; a Files section
            // always gets one here because its index is re-saved below.
            id == "photos" && content.blobIds.isEmpty() -> null
            // The return exits removeSectionLock: with a master password set but the app locked,
            // there is no master key to move blobs to.
            hasPassword() -> sessionKey ?: return false      // app lock must be open
            else -> deviceImageKey()
        }
        // Verify every artifact decrypts with the current key before writing anything.
        val plainNotes = HashMap<String, ByteArray>()
        try {
            content.notes.forEach { note ->
                if (note.locked) plainNotes[note.id] = Crypto.decrypt(oldKey, note.content.removePrefix("enc:"))
                note.images.forEach { images.read(it, oldKey) }
            }
            content.blobIds.forEach { blobs!!.read(it, oldKey) }
        } catch (_: Exception) { return false }
        // 1) notes back to password-free storage
        content.notes.forEach { note ->
            if (note.locked) note.content = String(plainNotes[note.id]!!, Charsets.UTF_8)
            note.locked = false; note.lockScope = ""
            // Unlocked notes keep their attachments under the device key, matching
            // imageKeyForNote.
            note.images.forEach { images.rekey(it, oldKey, deviceImageKey()) }
            store.upsert(note)
        }
        // 2) section blobs
        content.blobIds.forEach { blobs!!.rekey(it, oldKey, blobKey!!) }
        if (id == "files") saveFilesMeta(blobKey!!, content.filesMeta!!)
        // 3) drop the verifier
        prefs.edit().remove("seclock_${id}_salt").remove("seclock_${id}_verifier").apply()
        // The section key is dropped because no section password exists any more.
        sectionKeys.remove(id)
        sync.schedulePush()
        return true
    }

    /**
     * The Photos id list is kept as a plaintext JSON array; a missing entry reads as an empty
     * list.
     */
    fun photoIds(): MutableList<String> {
        val arr = JSONArray(prefs.getString("photos", "[]") ?: "[]")
        return (0 until arr.length()).map { arr.getString(it) }.toMutableList()
    }
    fun addPhotoId(id: String) {
        // No duplicate check: adding an id twice stores it twice.
        val arr = photoIds().also { it.add(id) }
        // (no toJson on the prefs list; rebuild)
        val js = JSONArray(); arr.forEach { js.put(it) }
        prefs.edit().putString("photos", js.toString()).apply()
    }
    fun removePhotoId(id: String) {
        // MutableList.remove drops only the first matching id.
        val arr = photoIds().also { it.remove(id) }
        val js = JSONArray(); arr.forEach { js.put(it) }
        prefs.edit().putString("photos", js.toString()).apply()
    }

    fun themeId(): String = prefs.getString("theme", "burgundy") ?: "burgundy"
    fun setThemeId(id: String) { prefs.edit().putString("theme", id).apply() }

    fun hasPassword(): Boolean = prefs.contains("salt") && prefs.contains("verifier")
    // First-launch flag
    fun isOnboarded(): Boolean = prefs.getBoolean("onboarded", false)
    fun setOnboarded() { prefs.edit().putBoolean("onboarded", true).apply() }
    // app-wide lock (needs a master password to exist too).
    fun appLockEnabled(): Boolean = prefs.getBoolean("app_lock", false) && hasPassword()
    fun setAppLock(on: Boolean) { prefs.edit().putBoolean("app_lock", on).apply() }
    // Set around any picker/sheet, so an external activity stopping us isn't mistaken for a real background.
    var externalUiInFlight = false

    fun setPassword(pw: CharArray) {
        val salt = Crypto.randomSalt()
        val key = Crypto.deriveKey(pw, salt)
        // Photos and Files that removeSectionLock left under the device key, with no master
        // password then, move to the new master key, which vaultKey gives for them from now on.
        if (!hasPassword()) {
            val dev = deviceImageKey()
            if (!sectionHasLock("photos")) photoIds().forEach { photos.rekey(it, dev, key) }
            if (!sectionHasLock("files") && prefs.contains("files_meta")) loadFilesMeta(dev).let { meta ->
                meta.forEach { filesStore.rekey(it.id, dev, key) }
                saveFilesMeta(key, meta)
            }
        }
        prefs.edit()
            .putString("salt", Crypto.b64(salt))
            .putString("verifier", Crypto.encrypt(key, MAGIC.toByteArray(Charsets.UTF_8)))
            .apply()
        sessionKey = key
    }

    fun unlock(pw: CharArray): Boolean {
        val saltB64 = prefs.getString("salt", null) ?: return false
        val ver = prefs.getString("verifier", null) ?: return false
        val key = Crypto.deriveKey(pw, Crypto.unb64(saltB64))
        return try {
            val ok = String(Crypto.decrypt(key, ver), Charsets.UTF_8) == MAGIC
            if (ok) sessionKey = key
            ok
        } catch (_: Exception) { false }
    }

    // Change the master password after verifying the old one.
    // Per-section-locked content keeps its own key and is untouched.
    fun changePassword(old: CharArray, new: CharArray): Boolean {
        val saltB64 = prefs.getString("salt", null) ?: return false
        val ver = prefs.getString("verifier", null) ?: return false
        val oldKey = Crypto.deriveKey(old, Crypto.unb64(saltB64))
        val verified = try { String(Crypto.decrypt(oldKey, ver), Charsets.UTF_8) == MAGIC } catch (_: Exception) { return false }
        if (!verified) return false
        // rekeyAll runs only after the old password has decrypted the verifier to MAGIC.
        return rekeyAll(oldKey, new)
    }

    // Change the master password using the in-memory session key as the authorization.
    fun changePasswordWithCurrentKey(new: CharArray): Boolean {
        if (!hasPassword()) return false
        // Holding the session key in memory counts as proof of the current password; with the app
        // locked this fails.
        val oldKey = sessionKey ?: return false
        return rekeyAll(oldKey, new)
    }

    // Re-encrypt everything under the master key with a new key, then replace the verifier:
    // global note text/images and the Photos + Files sections when they have no own lock.
    // Section-locked content keeps its own key and is untouched.
    private fun rekeyAll(oldKey: SecretKeySpec, newPw: CharArray): Boolean {
        val notes = store.list(true)
            .filter { it.locked && it.lockScope.isEmpty() }      // global notes only
        // A section with its own lock keeps its own key, so its blobs are left out of the master
        // rekey.
        val photoIds = if (sectionHasLock("photos")) emptyList<String>() else photoIds()
        val filesMeta = if (sectionHasLock("files")) null
            else try { loadFilesMeta(oldKey) } catch (_: Exception) { return false }
        val fileIds = filesMeta?.map { it.id } ?: emptyList()
        // Verify+load everything with the current key before writing anything.
        val notePlain = HashMap<String, ByteArray>()
        try {
            notes.forEach { n ->
                notePlain[n.id] = Crypto.decrypt(oldKey, n.content.removePrefix("enc:"))
                n.images.forEach { images.read(it, oldKey) }
            }
            photoIds.forEach { photos.read(it, oldKey) }
            fileIds.forEach { filesStore.read(it, oldKey) }
        } catch (_: Exception) { return false }
        val newSalt = Crypto.randomSalt()
        val newKey = Crypto.deriveKey(newPw, newSalt)
        notes.forEach { n ->
            n.content = "enc:" + Crypto.encrypt(newKey, notePlain[n.id]!!)
            n.images.forEach { images.rekey(it, oldKey, newKey) }
            store.upsert(n)
        }
        photoIds.forEach { photos.rekey(it, oldKey, newKey) }
        fileIds.forEach { filesStore.rekey(it, oldKey, newKey) }
        // A non-null list, even an empty one, is written, so after this an index always exists
        // under the new key.
        if (filesMeta != null) saveFilesMeta(newKey, filesMeta)
        prefs.edit()
            .putString("salt", Crypto.b64(newSalt))
            .putString("verifier", Crypto.encrypt(newKey, MAGIC.toByteArray(Charsets.UTF_8)))
            .apply()
        // The session key switches only after every artifact and the verifier have been rewritten
        // under the new key.
        sessionKey = newKey   // stay unlocked now on the new password
        sync.onMasterKeyChanged(newKey)
        return true
    }

    /**
     * Clears both the master and the section keys; every locked note and vault needs its password
     * again.
     */
    fun lockNow() { sessionKey = null; sectionKeys.clear() }

    fun decryptContent(n: Note): JSONObject? {
        // An unlocked note with unparseable content gives an empty object; null is kept to mean
        // "still locked".
        if (!n.locked) return try { JSONObject(n.content) } catch (_: Exception) { JSONObject() }
        // No key in memory for the note's lock scope, so the content stays locked.
        val k = noteKey(n) ?: return null   // no key in memory for this lock scope: stays locked
        return try {
            JSONObject(String(Crypto.decrypt(k, n.content.removePrefix("enc:")), Charsets.UTF_8))
        } catch (_: Exception) { null }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(this)
        // When notes are deleted for good, remove their stored attachments.
        store.onDeleteImages = { ids -> ids.forEach { images.delete(it) } }
        // Any change to the notes schedules a sync push.
        store.onChanged = { sync.schedulePush() }
        // Firebase init failures are ignored.
        try { FirebaseApp.initializeApp(this) } catch (_: Throwable) { }
    }

    // Auto-lock: when every activity has stopped, drop the in-memory keys.
    private var started = 0

    override fun onActivityStopped(activity: Activity) {
        // The count of started activities; reaching zero means nothing of the app is on screen.
        started--
        if (started <= 0) {
            // Clamped so the count cannot drift below zero and delay a later auto-lock.
            started = 0
            // Skip while a picker/sheet is open, or while the screen turns and the activity is made
            // anew: neither is a real background, so neither may lock the vault.
            if (!externalUiInFlight && !activity.isChangingConfigurations) { sessionKey = null; sectionKeys.clear() }
        }
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    /**
     * Paired with onActivityStopped to count the activities currently started.
     */
    override fun onActivityStarted(activity: Activity) { started++ }
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        lateinit var instance: App
        /**
         * Held in the companion, so one key is shared by the whole process and is lost when the
         * process ends.
         */
        var sessionKey: SecretKeySpec? = null   // in-memory while unlocked
        // Per-section section-lock keys, in memory only while that section is unlocked.
        val sectionKeys = HashMap<String, SecretKeySpec>()
    }
}
