/*
 * Tests the photo and file vaults end to end. Files are made in the cache directory and fed back
 * as picker or camera results through Robolectric shadows. The stored copies are then read with
 * the right key and with a random wrong one. Each test passes its screen's password gate, then
 * adds, lists, opens and deletes items, and checks externalUiInFlight while a picker is open.
 */
package com.tormenix.sirri

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormenix.sirri.AppDriver.answerPassword
import com.tormenix.sirri.AppDriver.click
import com.tormenix.sirri.AppDriver.confirm
import com.tormenix.sirri.AppDriver.dialog
import com.tormenix.sirri.AppDriver.launch
import com.tormenix.sirri.AppDriver.next
import com.tormenix.sirri.AppDriver.pickItem
import java.io.File
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/** The photo and file vaults, and the auto-lock around their pickers. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    @Before fun fresh() {
        AppDriver.fresh()
        // FileProvider caches its roots per process; each test has its own cache directory.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    private val app get() = AppDriver.app

    /**
     * Encodes a blank w by h RGB image as a JPEG in the cache directory.
     */
    private fun jpeg(name: String, w: Int, h: Int): File {
        val img = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
        return File(app.cacheDir, name).also { javax.imageio.ImageIO.write(img, "jpg", it) }
    }

    /**
     * Bytes cycle from 0 to 250, so the content isn't one repeated value.
     */
    private fun file(name: String, size: Int) = File(app.cacheDir, name).also { f -> f.writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    /** Answers the picker or camera that [a] opened last with [uris]. */
    private fun answer(a: Activity, vararg uris: Uri) {
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        val data = Intent().apply {
            // One URI goes in as the intent data. Several go in as ClipData: the first as its
            // initial item and the rest appended, as a multi-select picker returns them.
            if (uris.size == 1) setData(uris[0])
            else clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
        }
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data)
        AppDriver.idle()
    }

    /** Opens the camera from [a] and writes the shot into the file it asks for, as a camera app does. */
    private fun shoot(a: Activity): Pair<ShadowActivity.IntentForResult, File> {
        click(a, R.id.bigAddBtn)
        pickItem(1)
        val asked = shadowOf(a).nextStartedActivityForResult
        // Writes the shot under the EXTRA_OUTPUT URI's last path segment directly in the cache
        // directory, where the app's output file is expected to sit.
        return asked to jpeg(asked.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!, 20, 20)
    }

    /**
     * The key must return plain, and a key from another password with a fresh salt must throw;
     * fail() raises an AssertionError, which the catch lets through.
     */
    private fun assertOnlyKeyReads(read: (SecretKeySpec) -> ByteArray, key: SecretKeySpec, plain: ByteArray) {
        assertArrayEquals(plain, read(key))
        try { read(Crypto.deriveKey("other".toCharArray(), Crypto.randomSalt())); fail() } catch (_: Exception) { }
    }

    private fun cells(a: Activity, id: Int): RecyclerView = a.findViewById<RecyclerView>(id).apply {
        // Lays the list out at 900 by 9000 pixels so its rows exist as child views before they are
        // counted or clicked.
        measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 900, 9000)
    }

    @Test fun photosGateAddFromGalleryAndCameraViewAndDelete() {
        AppDriver.onboard()
        val main = launch()
        click(main, R.id.photosCard)
        val photos = next(main)!!
        answerPassword("abcd")                          // no password yet: the gate sets one
        assertEquals(View.VISIBLE, photos.findViewById<View>(R.id.emptyText).visibility)

        click(photos, R.id.addPhotoBtn)
        // Item 0 opens the gallery picker, and externalUiInFlight stays set until the result comes
        // back.
        pickItem(0)
        assertTrue(app.externalUiInFlight)
        answer(photos, Uri.fromFile(jpeg("a.jpg", 40, 30)), Uri.fromFile(jpeg("b.jpg", 30, 40)))
        assertFalse(app.externalUiInFlight)
        assertEquals(app.getString(R.string.photos_added, 2), ShadowToast.getTextOfLatestToast())

        val (camera, shot) = shoot(photos)
        // A camera result brings the count to 3, and the plain JPEG the camera wrote is deleted.
        shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        AppDriver.idle()
        assertEquals(3, app.photoIds().size)
        assertEquals(3, cells(photos, R.id.photosGrid).childCount)
        assertFalse(shot.exists())                       // no plain copy is left

        val (cancelled, part) = shoot(photos)
        shadowOf(photos).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, Intent())
        AppDriver.idle()
        assertFalse(part.exists())

        // The system makes the album anew while the camera is open; the shot still comes in.
        val (asked, _) = shoot(photos)
        // The result reaches the recreated album by its request code and still adds a fourth
        // photo.
        val again = AppDriver.recreate(photos)
        shadowOf(again).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, Intent())
        AppDriver.idle()
        assertEquals(4, app.photoIds().size)
        val id = app.photoIds()[0]
        // Only the session key opens the stored photo. Its raw bytes lack the JFIF marker, so no
        // plain JPEG is stored; ISO_8859_1 maps each byte to one char for the search.
        assertOnlyKeyReads({ app.photos.read(id, it) }, App.sessionKey!!, app.photos.read(id, App.sessionKey!!))
        assertFalse(String(app.photos.rawBytesForTest(id), Charsets.ISO_8859_1).contains("JFIF"))

        // A tap opens the photo in a dialog; a long press and a confirm delete it along with its
        // stored blob.
        cells(again, R.id.photosGrid).getChildAt(0).findViewById<View>(R.id.photoImg).performClick()
        assertTrue(dialog()!!.isShowing)
        dialog()!!.dismiss()
        cells(again, R.id.photosGrid).getChildAt(0).findViewById<View>(R.id.photoImg).performLongClick()
        confirm()
        assertEquals(3, app.photoIds().size)
        assertFalse(app.photos.exists(id))
    }

    @Test fun filesImportListExportShareAndDelete() {
        AppDriver.onboard("abcd", appLock = false)
        App.sessionKey = null
        val main = launch()
        click(main, R.id.filesCard)
        val files = next(main)!!
        answerPassword("abcd")                          // the gate asks for the master password
        click(files, R.id.addFileBtn)
        // One byte over 32 MiB. The import takes the 2 KiB and 1.5 MiB files and rejects this one,
        // so the toast reports 2 added and 1 skipped.
        val big = file("big.bin", 32 * 1024 * 1024 + 1)
        answer(files, Uri.fromFile(file("a.txt", 2048)), Uri.fromFile(file("b.pdf", 3 * 1024 * 1024 / 2)), Uri.fromFile(big))
        assertEquals(app.getString(R.string.files_added_partial, 2, 1), ShadowToast.getTextOfLatestToast())
        click(files, R.id.bigAddBtn)
        answer(files, Uri.fromFile(big))
        assertEquals(app.getString(R.string.files_too_large), ShadowToast.getTextOfLatestToast())
        assertEquals(2, app.filesCount())

        val list = cells(files, R.id.filesList)
        val shown = (0 until list.childCount).map { list.getChildAt(it) }
            .map { it.findViewById<TextView>(R.id.fileName).text.toString() to it.findViewById<TextView>(R.id.fileSize).text.toString() }
        // Rows in order, b.pdf first, with the labels for 1,572,864 and 2,048 bytes.
        assertEquals(listOf("b.pdf" to "1.5 م.ب", "a.txt" to "2 ك.ب"), shown)
        val entry = app.loadFilesMeta(App.sessionKey!!).first { it.name == "a.txt" }
        assertOnlyKeyReads({ app.filesStore.read(entry.id, it) }, App.sessionKey!!, File(app.cacheDir, "a.txt").readBytes())

        // Row 1 is a.txt; item 0 exports it, and the chosen file must hold the original bytes.
        list.getChildAt(1).performClick()
        pickItem(0)
        val out = File(app.cacheDir, "exported")
        answer(files, Uri.fromFile(out))
        assertArrayEquals(File(app.cacheDir, "a.txt").readBytes(), out.readBytes())

        cells(files, R.id.filesList).getChildAt(1).performClick()
        pickItem(1)
        // Item 1 shares through a chooser. The send intent streams a URI from the app's
        // FileProvider authority, and the share counts as external UI in flight.
        val chooser = shadowOf(files).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.tormenix.sirri.fileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        assertTrue(app.externalUiInFlight)

        cells(files, R.id.filesList).getChildAt(1).performClick()
        // Item 2 deletes after a confirm, removing both the index entry and the stored blob.
        pickItem(2)
        confirm()
        assertEquals(listOf("b.pdf"), app.loadFilesMeta(App.sessionKey!!).map { it.name })
        assertFalse(app.filesStore.exists(entry.id))

        // An index that can't be read is kept as it is; an import doesn't write over it.
        val old = Crypto.deriveKey("old".toCharArray(), Crypto.randomSalt())
        app.saveFilesMeta(old, listOf(FileEntry(name = "kept")))
        AppDriver.comeBack(files)
        click(files, R.id.addFileBtn)
        answer(files, Uri.fromFile(file("c.txt", 10)))
        // The import fails with its toast, and the index still opens with the old key with only
        // its own entry.
        assertEquals(app.getString(R.string.files_import_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("kept"), app.loadFilesMeta(old).map { it.name })
    }
}
