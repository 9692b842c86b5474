package com.tormenix.sirri

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException

/** Encrypted file vault. Files are stored encrypted; decrypted plaintext only exists briefly in the
 *  cache when shared, or wherever the user chose to export it. */
class FilesActivity : BaseActivity() {

    companion object {
        // Sanity cap on the size of a single imported file.
        private const val MAX_FILE_BYTES = 32L * 1024 * 1024
    }

    private var entries: MutableList<FileEntry> = mutableListOf()
    private var pendingImport: List<Uri>? = null   // saved while gated, resumed once open

    // Multi-select of ANY file type (`*/*` doesn't filter by type). If OpenMultipleDocuments can't be
    // launched on a device, fall back to GetMultipleContents.
    private val pickDocs = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        App.instance.externalUiInFlight = false
        // A null result shows nothing, while an empty list shows the nothing-picked toast.
        if (uris != null) {
            if (uris.isEmpty()) Toast.makeText(this, R.string.files_picked_nothing, Toast.LENGTH_LONG).show()
            else import(uris)
        }
    }
    private val pickDocsFallback = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        App.instance.externalUiInFlight = false
        if (uris != null) {
            if (uris.isEmpty()) Toast.makeText(this, R.string.files_picked_nothing, Toast.LENGTH_LONG).show()
            else import(uris)
        }
    }

    private var pendingExport: FileEntry? = null
    // CreateDocument ("save to…") opens a separate system app just like the import picker above,
    // so it is marked as external UI the same way.
    private val exportDoc = registerForActivityResult(
        ActivityResultContracts.CreateDocument()   // androidx.activity 1.2 sets the "*/*" type itself
    ) { uri ->
        App.instance.externalUiInFlight = false
        // The pending entry is taken and cleared before use, so a later callback cannot export a
        // stale entry.
        val e = pendingExport; pendingExport = null
        if (uri != null && e != null) exportTo(e, uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<View>(R.id.addFileBtn).setOnClickListener { showAddFile() }
        findViewById<View>(R.id.bigAddBtn).setOnClickListener { showAddFile() }
        val list = findViewById<RecyclerView>(R.id.filesList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = FilesAdapter()
    }

    override fun onResume() {
        super.onResume()
        // Clear any stale `externalUiInFlight` left over from an earlier external launch.
        App.instance.externalUiInFlight = false
        gate()
    }

    override fun onDestroy() {
        // Re-locks just the Files section on exit, not the whole app.
        App.instance.relockSection("files")
        super.onDestroy()
    }

    private fun gate() {
        val app = App.instance
        // A section lock takes priority, and the app-wide password checks below are skipped.
        if (app.sectionHasLock("files")) {
            if (!app.sectionUnlocked("files")) {
                // This section has its own password, separate from the app-wide one.
                PasswordDialog.promptUnlockSection(this, "files",
                    getString(R.string.files_locked_title),
                    getString(R.string.sec_unlock_msg),
                    onCancel = { finish() },
                    onOk = { onGateOpen() })
            } else onGateOpen()
            return
        }
        // With no password at all, the user must create one before the vault opens.
        if (!app.hasPassword()) {
            PasswordDialog.promptNew(this, getString(R.string.set_password_first_title),
                getString(R.string.files_need_password_msg)) { pw ->
                app.setPassword(pw)
                onGateOpen()
            }
            return
        }
        // A null session key means the app-wide password has not been entered yet.
        if (App.sessionKey == null) {
            PasswordDialog.promptUnlock(this, getString(R.string.files_locked_title),
                getString(R.string.files_locked_msg),
                onCancel = { finish() },
                onOk = { onGateOpen() })
            return
        }
        onGateOpen()
    }

    fun onGateOpen() {
        reload()
        // pendingImport is cleared before import() runs, so import() can store it again if the key
        // is still missing.
        pendingImport?.let { pendingImport = null; import(it) }
    }

    private fun reload() {
        // Without a key nothing reloads and the current list stays; a metadata load that throws
        // shows an empty list.
        val fk = App.instance.fileKey() ?: return
        entries = try { App.instance.loadFilesMeta(fk) } catch (e: Exception) { mutableListOf() }
        findViewById<RecyclerView>(R.id.filesList).adapter?.notifyDataSetChanged()
        findViewById<View>(R.id.emptyText).visibility =
            if (entries.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showAddFile() {
        if (App.instance.fileKey() == null) { gate(); return }
        // The flag is set before launching, and every failed launch path clears it again.
        App.instance.externalUiInFlight = true   // picker alone must never read as a real switch-away
        try {
            pickDocs.launch(arrayOf("*/*"))
        } catch (e: Exception) {
            try {
                pickDocsFallback.launch("*/*")
            } catch (e2: Exception) {
                App.instance.externalUiInFlight = false
                Toast.makeText(this, R.string.picker_open_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Best-effort display name for a content Uri (OpenableColumns.DISPLAY_NAME); falls back to the path segment. */
    private fun displayName(uri: Uri): String {
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // moveToFirst() must succeed before the column can be read; a null value falls
                // back to "file".
                if (idx >= 0 && c.moveToFirst()) return c.getString(idx) ?: "file"
            }
        } catch (e: Exception) {}
        return uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }

    /** Copies each picked file into the encrypted vault, one at a time (reads straight into memory
     *  then drops it) so a large batch never needs more than a single file's bytes at once. */
    internal fun import(uris: List<Uri>) {
        val app = App.instance
        val fk = app.fileKey()
        // Without a file key the whole batch is kept and gate() runs; onGateOpen() replays it once
        // the vault opens.
        if (fk == null) { pendingImport = uris; gate(); return }
        // The index is read afresh, so one that can't be read is refused rather than written over.
        entries = try { app.loadFilesMeta(fk) } catch (e: Exception) {
            Toast.makeText(this, R.string.files_import_failed, Toast.LENGTH_LONG).show(); return }
        var added = 0
        var skippedLarge = 0
        var failed = 0
        for (uri in uris) {
            val data = try {
                // Taking a persistable grant can fail for some picker URIs; the failure is ignored
                // because only this one read is needed now.
                try {   // best-effort durable grant — the import only needs this single read right now
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {}
                contentResolver.openInputStream(uri)?.use { input -> input.readBytes() }
            } catch (e: Exception) { null }
              catch (e: OutOfMemoryError) { null }   // a single oversized file must not OOM the whole batch
            if (data == null) { failed++; continue }
            // The limit of 32 MiB (33,554,432 bytes) is applied to bytes already read in full, so
            // an oversized file still costs one full read before it is skipped.
            if (data.size > MAX_FILE_BYTES) { skippedLarge++; continue }
            try {
                val entry = FileEntry(name = displayName(uri), size = data.size.toLong())
                app.filesStore.write(entry.id, fk, data)
                // New entries go to the front, so the list shows the newest first.
                entries.add(0, entry)
                added++
            } catch (e: Exception) { failed++ } catch (e: OutOfMemoryError) { failed++ }
        }
        // Metadata is rewritten only when at least one file was stored.
        if (added > 0) {
            try { app.saveFilesMeta(fk, entries) }
            catch (e: Exception) {
                // Files the index can't name are removed again, and the batch counts as failed.
                entries.take(added).forEach { app.filesStore.delete(it.id) }
                failed += added; added = 0
            }
        }
        when {
            // Example: 3 added, 1 failed, 1 too large gives the partial toast with 3 and 2; 0
            // added with only oversized files gives the too-large toast.
            added > 0 && failed == 0 && skippedLarge == 0 ->
                Toast.makeText(this, getString(R.string.files_added, added), Toast.LENGTH_SHORT).show()
            added > 0 ->
                Toast.makeText(this, getString(R.string.files_added_partial, added, failed + skippedLarge), Toast.LENGTH_LONG).show()
            skippedLarge > 0 && failed == 0 ->
                Toast.makeText(this, R.string.files_too_large, Toast.LENGTH_LONG).show()
            else ->
                Toast.makeText(this, R.string.files_import_failed, Toast.LENGTH_LONG).show()
        }
        reload()
    }

    private fun showOptions(e: FileEntry) {
        val opts = arrayOf(getString(R.string.file_export), getString(R.string.file_share),
                           getString(R.string.delete))
        AlertDialog.Builder(this).setTitle(e.name).setItems(opts) { _, which ->
            when (which) {
                // The entry is stored before launch because the result callback only receives the
                // target Uri.
                0 -> { pendingExport = e
                    App.instance.externalUiInFlight = true
                    try { exportDoc.launch(e.name) } catch (ex: Exception) {
                        App.instance.externalUiInFlight = false
                        pendingExport = null
                        Toast.makeText(this, R.string.file_export_failed, Toast.LENGTH_SHORT).show()
                    } }
                1 -> share(e)
                2 -> confirmDelete(e)
            }
        }.show()
    }

    private fun exportTo(e: FileEntry, uri: Uri) {
        val fk = App.instance.fileKey() ?: run { gate(); return }
        try {
            val data = App.instance.filesStore.read(e.id, fk)
            val stream = contentResolver.openOutputStream(uri) ?: throw IOException("no stream")
            stream.use { it.write(data) }
            Toast.makeText(this, R.string.file_export_done, Toast.LENGTH_SHORT).show()
        } catch (e2: Exception) {
            Toast.makeText(this, R.string.file_export_failed, Toast.LENGTH_LONG).show()
        }
    }

    /** Decrypts to the app cache and hands it off via FileProvider. */
    private fun share(e: FileEntry) {
        val fk = App.instance.fileKey() ?: run { gate(); return }
        try {
            val data = App.instance.filesStore.read(e.id, fk)
            // Only the part after the last '/' of the name is used, and the id prefix keeps files
            // of different entries apart; sharing the same entry again overwrites its file.
            val out = File(cacheDir, "share-${e.id}-${e.name.substringAfterLast('/')}")   // overwritten each time
            // The write only goes ahead when the resolved file sits directly in cacheDir; a name
            // that resolves elsewhere throws and ends in the failure toast.
            if (out.canonicalFile.parentFile != cacheDir.canonicalFile) throw IOException("bad name")
            out.writeBytes(data)
            val authority = "$packageName.fileprovider"
            val uri = FileProvider.getUriForFile(this, authority, out)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            App.instance.externalUiInFlight = true
            startActivity(Intent.createChooser(send, e.name))
        } catch (ex: Exception) {
            // The launch failed, so no external UI is showing — clear the guard.
            App.instance.externalUiInFlight = false
            Toast.makeText(this, R.string.file_export_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun confirmDelete(e: FileEntry) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.delete_file_confirm, e.name))
            .setPositiveButton(R.string.yes_delete) { _, _ ->
                val fk = App.instance.fileKey() ?: return@setPositiveButton
                // The entry list is read afresh and rewritten first; the stored file is removed only
                // once the index no longer names it, and a failure says so.
                try {
                    entries = App.instance.loadFilesMeta(fk)
                    entries.removeAll { it.id == e.id }
                    App.instance.saveFilesMeta(fk, entries)
                    App.instance.filesStore.delete(e.id)
                    Toast.makeText(this, R.string.file_deleted, Toast.LENGTH_SHORT).show()
                } catch (ex: Exception) { Toast.makeText(this, R.string.sec_op_failed, Toast.LENGTH_LONG).show() }
                reload()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    inner class FilesAdapter : RecyclerView.Adapter<FilesAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.fileName)
            val size: TextView = v.findViewById(R.id.fileSize)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(layoutInflater.inflate(R.layout.item_file, parent, false))
        override fun getItemCount() = entries.size
        override fun onBindViewHolder(h: VH, position: Int) {
            val e = entries[position]
            h.name.text = e.name
            h.size.text = e.sizeLabel()
            // The listener captures the entry itself rather than its position.
            h.itemView.setOnClickListener { showOptions(e) }
        }
    }
}
