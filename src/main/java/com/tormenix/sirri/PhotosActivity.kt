/*
 * Every entry into the album passes through gate(), which shows one of three password prompts or
 * opens at once; onGateOpen() then reloads the id list and replays any import that was held back
 * for lack of a key. Gallery and camera results both feed import(), which encrypts each image
 * under photoKey() and registers its id. thumb() and decrypt() read those files back when the grid
 * binds or a cell is tapped. The ids list and thumbCache are shared with the inner adapter, so
 * each change to the album ends in reload().
 */
package com.tormenix.sirri

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

// Encrypted photo album. Tap to view full-screen, long-press to delete.
// Access is gated by the section's own lock, or else by the master password.
class PhotosActivity : BaseActivity() {

    /**
     * Album order as returned by photoIds(). The adapter indexes into it, and only reload()
     * replaces it, just before notifyDataSetChanged().
     */
    private var ids: List<String> = ArrayList()
    /**
     * Decoded thumbnails keyed by photo id. thumb() fills it and only a delete removes an entry,
     * so it grows for as long as the activity lives.
     */
    private val thumbCache = HashMap<String, Bitmap>()
    /**
     * Cache-file target of the current camera shot. It is cleared once that file has been imported
     * or deleted.
     */
    private var cameraUri: Uri? = null
    /**
     * Uris that arrived while no photo key was available; onGateOpen() takes them and imports them
     * once.
     */
    private var pendingImport: List<Uri>? = null

    /**
     * The flag set before launch is cleared whatever the result. A null or empty selection imports
     * nothing.
     */
    private val pickGallery = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        App.instance.externalUiInFlight = false
        if (!uris.isNullOrEmpty()) import(uris)
    }
    private val takePhoto = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { saved ->
        App.instance.externalUiInFlight = false
        // TakePicture writes into cameraUri, so the file is imported only when the camera reports
        // it was saved; a cancelled shot's plain file is deleted at once.
        if (saved) cameraUri?.let { import(listOf(it)) }
        else cameraUri?.let { contentResolver.delete(it, null, null); cameraUri = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photos)
        // The camera may outlive this instance; its target comes back with the saved state.
        cameraUri = savedInstanceState?.getParcelable("cameraUri")
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<View>(R.id.addPhotoBtn).setOnClickListener { showAddPhoto() }
        findViewById<View>(R.id.bigAddBtn).setOnClickListener { showAddPhoto() }
        val grid = findViewById<RecyclerView>(R.id.photosGrid)
        grid.layoutManager = GridLayoutManager(this, 3)
        // The adapter reads ids directly, so the grid stays empty until gate() in onResume reaches
        // reload().
        grid.adapter = PhotosAdapter()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared on every resume, and gate() runs each time, so the album checks its
        // lock again whenever it returns to the foreground.
        App.instance.externalUiInFlight = false
        gate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("cameraUri", cameraUri)
    }

    override fun onDestroy() {
        // Relocking here means the next visit meets the section prompt again.
        App.instance.relockSection("photos")
        super.onDestroy()
    }

    /**
     * Cases are tried in order. A section lock takes precedence even when a master password
     * exists; with no password at all, a new one is set and the album opens; with a password but
     * no sessionKey, an unlock prompt is shown. Cancelling either unlock prompt finishes the
     * activity.
     */
    private fun gate() {
        val app = App.instance
        when {
            app.sectionHasLock("photos") ->
                if (!app.sectionUnlocked("photos"))
                    PasswordDialog.promptUnlockSection(this, "photos",
                        getString(R.string.photos_locked_title),
                        getString(R.string.sec_unlock_msg),
                        { finish() }, { onGateOpen() })
                else onGateOpen()
            !app.hasPassword() ->
                PasswordDialog.promptNew(this, getString(R.string.set_password_first_title),
                    getString(R.string.photos_need_password_msg)) { pw ->
                    app.setPassword(pw); onGateOpen()
                }
            App.sessionKey == null ->
                PasswordDialog.promptUnlock(this, getString(R.string.photos_locked_title),
                    getString(R.string.photos_locked_msg), { finish() }, { onGateOpen() })
            else -> onGateOpen()
        }
    }

    fun onGateOpen() {
        reload()
        // pendingImport is cleared before import() runs, because import() sets it again if the key
        // is still missing.
        pendingImport?.let { pendingImport = null; import(it) }
    }

    private fun reload() {
        ids = App.instance.photoIds()
        findViewById<RecyclerView>(R.id.photosGrid).adapter?.notifyDataSetChanged()
        findViewById<View>(R.id.emptyText).visibility =
            if (ids.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showAddPhoto() {
        // Without a photo key the menu is not shown; the gate runs instead, and the user has to
        // tap again.
        if (App.instance.photoKey() == null) { gate(); return }
        val options = arrayOf<CharSequence>(
            getString(R.string.from_gallery), getString(R.string.from_camera)
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.add_photos)
            .setItems(options) { _, which ->
                if (which == 0) {
                    App.instance.externalUiInFlight = true
                    try {
                        pickGallery.launch(arrayOf("image/*"))
                    } catch (e: Exception) {
                        App.instance.externalUiInFlight = false
                        Toast.makeText(this, R.string.picker_open_failed, Toast.LENGTH_SHORT).show()
                    }
                } else launchCamera()
            }.show()
    }

    private fun launchCamera() {
        // The millisecond timestamp gives each shot its own cache file. The uri is stored before
        // launch so that the result callback and the saved state can find it.
        val file = File(cacheDir, "cam-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        cameraUri = uri
        App.instance.externalUiInFlight = true
        try {
            takePhoto.launch(uri)
        } catch (e: Exception) {
            App.instance.externalUiInFlight = false
            Toast.makeText(this, R.string.image_add_failed, Toast.LENGTH_SHORT).show()
        }
    }

    // Decode and downsample each image, encrypt it with the photo key and record its id.
    internal fun import(uris: List<Uri>) {
        val app = App.instance
        val spec = app.photoKey()
        // With no key the uris are parked and the gate is shown, and onGateOpen() retries them.
        if (spec == null) { pendingImport = uris; gate(); return }
        var added = 0
        var failed = 0
        for (uri in uris) {
            try {
                // The result is what gets encrypted; null counts as a failure.
                val jpeg = ImageImport.decodeSampled(contentResolver, uri, 1600)
                if (jpeg != null) {
                    val id = app.photos.newId()
                    app.photos.write(id, spec, jpeg)
                    // The id is recorded only after write() returns, so a throwing write never
                    // leaves an id behind.
                    app.addPhotoId(id)
                    added++
                } else failed++
            } catch (_: Exception) { failed++ } catch (_: OutOfMemoryError) { failed++ }
        }
        // The camera's plain JPEG in the cache is deleted once the album has taken it in.
        cameraUri?.takeIf { it in uris }?.let { contentResolver.delete(it, null, null); cameraUri = null }
        when {
            // For example, 3 added and 0 failed gives the short toast, 2 added and 1 failed gives
            // the long partial toast, and 0 added gives the failure toast, even for an empty list.
            added > 0 && failed == 0 ->
                Toast.makeText(this, getString(R.string.photos_added, added), Toast.LENGTH_SHORT).show()
            added > 0 ->
                Toast.makeText(this,
                    getString(R.string.photos_added_partial, added, failed), Toast.LENGTH_LONG).show()
            else -> Toast.makeText(this, R.string.photos_import_failed, Toast.LENGTH_LONG).show()
        }
        reload()
    }

    private fun decrypt(id: String): Bitmap? {
        // With no key, or on any read or decode exception, the result is null and showFull() then
        // shows nothing.
        val spec = App.instance.photoKey() ?: return null
        return try {
            val bytes = App.instance.photos.read(id, spec)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) { null }
    }

    private fun thumb(id: String): Bitmap? {
        // A cache hit returns before the key is checked.
        thumbCache[id]?.let { return it }
        val spec = App.instance.photoKey() ?: return null
        return try {
            val bytes = App.instance.photos.read(id, spec)
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // The sample doubles while either side halved again would still reach 300. For
            // 4000x3000, it goes 1, 2, 4, 8, then stops because 4000/16 is 250 and 3000/16 is 187,
            // giving 500x375.
            while (opts.outWidth / (sample * 2) >= 300 || opts.outHeight / (sample * 2) >= 300) sample *= 2
            val small = BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            // Failed decodes are not cached, so they are retried on every bind.
            if (small != null) thumbCache[id] = small
            small
        } catch (_: Exception) { null }
    }

    private fun showFull(id: String) {
        val bmp = decrypt(id) ?: return
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val iv = ImageView(this).apply {
            setImageBitmap(bmp)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(0xFF000000.toInt())
            // A tap anywhere on the image closes the viewer.
            setOnClickListener { dialog.dismiss() }
        }
        dialog.setContentView(iv)
        dialog.window?.setBackgroundDrawable(ColorDrawable(0xFF000000.toInt()))
        dialog.show()
    }

    private fun confirmDelete(id: String) {
        AlertDialog.Builder(this)
            .setMessage(R.string.delete_photo_confirm)
            .setPositiveButton(R.string.yes_delete) { _, _ ->
                App.instance.photos.delete(id)
                App.instance.removePhotoId(id)
                thumbCache.remove(id)
                Toast.makeText(this, R.string.photo_deleted, Toast.LENGTH_SHORT).show()
                reload()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    inner class PhotosAdapter : RecyclerView.Adapter<PhotosAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.photoImg)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = layoutInflater.inflate(R.layout.item_photo, parent, false)
            // Square cells that fill the 3-column grid width.
            val size = parent.width / 3
            v.layoutParams = RecyclerView.LayoutParams(size, size)
            return VH(v)
        }

        override fun getItemCount() = ids.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val id = ids[position]
            val bmp = thumb(id)
            // clearColorFilter() undoes the tint that a recycled holder may still carry from the
            // placeholder branch.
            if (bmp != null) { h.img.clearColorFilter(); h.img.setImageBitmap(bmp) }
            else {
                h.img.setImageResource(R.drawable.ic_image)
                h.img.setColorFilter(0xFFA5919A.toInt())
            }
            // The listeners capture this position's id and are replaced on each bind.
            h.img.setOnClickListener { showFull(id) }
            h.img.setOnLongClickListener { confirmDelete(id); true }
        }
    }
}
