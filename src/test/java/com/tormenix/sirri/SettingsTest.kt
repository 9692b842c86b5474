/*
 * Drives the More screen through AppDriver to test the app lock switch, the master password
 * change, the theme picker and the per-section locks, then checks the stored data by decrypting it
 * directly. Each test starts from AppDriver.fresh(), onboards, opens More from the main screen,
 * and answers the password dialogs in the order the screen asks for them. The readable helper
 * turns a decryption attempt into true or false, so each check states which key must open the data
 * and which must not.
 */
package com.tormenix.sirri

import android.app.Activity
import android.widget.LinearLayout
import com.google.android.material.switchmaterial.SwitchMaterial
import com.tormenix.sirri.AppDriver.answerPassword
import com.tormenix.sirri.AppDriver.click
import com.tormenix.sirri.AppDriver.confirm
import com.tormenix.sirri.AppDriver.dialog
import com.tormenix.sirri.AppDriver.launch
import com.tormenix.sirri.AppDriver.next
import com.tormenix.sirri.AppDriver.pickItem
import com.tormenix.sirri.AppDriver.text
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings, themes and section locks. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun fresh() = AppDriver.fresh()

    private val app get() = AppDriver.app

    /**
     * Launches the main screen, taps the More tab and returns the screen that tap started; the !!
     * fails the test if nothing was started.
     */
    private fun openMore(): Activity {
        val main = launch()
        click(main, R.id.navMore)
        return next(main)!!
    }

    /**
     * Derives the master key from the password and the base64 salt saved under "salt" in prefs, so
     * a password must have been set first or the !! throws.
     */
    private fun masterKey(pw: String) = Crypto.deriveKey(pw.toCharArray(), Crypto.unb64(app.prefs.getString("salt", null)!!))

    /**
     * Gives true when read returns without throwing and false on any Exception, so a wrong key
     * shows up as false; what read returns is dropped.
     */
    private fun readable(key: SecretKeySpec, read: (SecretKeySpec) -> Any?) = try { read(key); true } catch (_: Exception) { false }

    /**
     * Stores and returns a locked note in the given section whose content is "enc:" followed by a
     * small JSON body encrypted with key.
     */
    private fun lockedNote(section: Section, key: SecretKeySpec, scope: String = "") =
        Note(title = section.id, section = section.id, locked = true, lockScope = scope,
            content = "enc:" + Crypto.encrypt(key, """{"body":"x"}""".toByteArray())).also { app.store.upsert(it) }

    @Test fun appLockSwitchAndMasterPasswordChange() {
        AppDriver.onboard()
        val more = openMore()
        val switch = more.findViewById<SwitchMaterial>(R.id.appLockSwitch)
        switch.isChecked = true
        // Turning the switch on opens exactly one password dialog, which answerPassword then
        // fills.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        answerPassword("abcd")
        assertTrue(app.appLockEnabled() && switch.isChecked)
        assertEquals(app.getString(R.string.more_change_pw), text(more, R.id.pwRowLabel))
        // Turning the lock off asks for the current password: "nope" leaves it on, "abcd" turns it
        // off.
        switch.isChecked = false
        answerPassword("nope")
        assertTrue(app.appLockEnabled())
        answerPassword("abcd")
        assertFalse(app.appLockEnabled())

        // Locked notes, photos and files move to the new master password.
        val old = App.sessionKey!!
        // Puts one of each kind of master-key data in place before the change: a locked note, a
        // photo, and a file with its index.
        val note = lockedNote(Section.GENERAL, old)
        app.photos.write("ph", old, byteArrayOf(7)); app.addPhotoId("ph")
        val entry = FileEntry(name = "f")
        app.filesStore.write(entry.id, old, byteArrayOf(8)); app.saveFilesMeta(old, listOf(entry))
        click(more, R.id.changePwRow)
        // The change dialog asks for the current password first, then the new one.
        answerPassword("abcd")
        answerPassword("efgh")
        assertEquals(app.getString(R.string.pw_changed), ShadowToast.getTextOfLatestToast())
        val new = masterKey("efgh")
        // Each store must open with the new key and not the old: expected is true only for new,
        // compared by identity, so the pass with the old key checks that nothing stayed under it.
        for (key in listOf(new, old)) {
            val expected = key === new
            assertEquals(expected, readable(key) { Crypto.decrypt(it, app.store.get(note.id)!!.content.removePrefix("enc:")) })
            assertEquals(expected, readable(key) { app.photos.read("ph", it) })
            assertEquals(expected, readable(key) { app.filesStore.read(entry.id, it) })
            assertEquals(expected, readable(key) { app.loadFilesMeta(it) })
        }
    }

    @Test fun themeChoiceIsKeptAndShownOnEveryScreen() {
        AppDriver.onboard()
        val more = openMore()
        // The second child of the theme row picks the theme saved as "blue".
        more.findViewById<LinearLayout>(R.id.themeRow).getChildAt(1).performClick()
        assertEquals("blue", app.themeId())
        // Both a freshly launched main screen and a restarted More screen must resolve appAccent
        // to the same colour, so the theme reaches screens created after the choice.
        for (screen in listOf(launch(), AppDriver.start(more.intent))) {
            val a = screen.obtainStyledAttributes(intArrayOf(R.attr.appAccent))
            assertEquals(0xFF4C8DFF.toInt(), a.getColor(0, 0))
            a.recycle()
        }
        // The restarted More screen also names the chosen theme.
        assertEquals(app.getString(R.string.theme_blue), text(AppDriver.start(more.intent), R.id.themeName))
    }

    @Test fun sectionLockSetChangeAndRemoveReencryptOnlyThatSection() {
        AppDriver.onboard("abcd", appLock = false)
        val master = App.sessionKey!!
        // An unlocked note and a locked note in the password section, plus a locked card note that
        // the password section's lock must not touch.
        val open = Note(title = "open", section = Section.PASSWORD.id, content = """{"account":"a"}""").also { app.store.upsert(it) }
        val locked = lockedNote(Section.PASSWORD, master)
        val other = lockedNote(Section.CARD, master)
        val more = openMore()
        val rows = more.findViewById<LinearLayout>(R.id.secLocksList)

        rows.getChildAt(0).performClick()                // "password": set
        answerPassword("sec1")
        assertEquals(app.getString(R.string.sec_set_done), ShadowToast.getTextOfLatestToast())
        // Setting the lock leaves the new section key in memory, and both password notes, the
        // unlocked one included, are rewritten under it with lockScope set to the section.
        val key1 = App.sectionKeys[Section.PASSWORD.id]!!
        for (n in listOf(open, locked)) {
            val stored = app.store.get(n.id)!!
            assertEquals(Section.PASSWORD.id, stored.lockScope)
            assertTrue(readable(key1) { Crypto.decrypt(it, stored.content.removePrefix("enc:")) })
        }
        // The card note's ciphertext stays unchanged.
        assertEquals(other.content, app.store.get(other.id)!!.content)

        // Drops the section key from memory, so the next tap asks for the section password again.
        app.relockSection(Section.PASSWORD.id)
        more.findViewById<LinearLayout>(R.id.secLocksList).getChildAt(0).performClick()
        pickItem(0)                                       // change
        // A change asks for the old section password, then the new one.
        answerPassword("sec1")
        answerPassword("sec2")
        assertEquals(app.getString(R.string.sec_change_done), ShadowToast.getTextOfLatestToast())
        val key2 = App.sectionKeys[Section.PASSWORD.id]!!
        // After the change key1 no longer opens the note and key2 does; once relocked, the old
        // password no longer unlocks the section.
        assertFalse(readable(key1) { Crypto.decrypt(it, app.store.get(open.id)!!.content.removePrefix("enc:")) })
        assertTrue(readable(key2) { Crypto.decrypt(it, app.store.get(open.id)!!.content.removePrefix("enc:")) })
        app.relockSection(Section.PASSWORD.id)
        assertFalse(app.unlockSection(Section.PASSWORD.id, "sec1".toCharArray()))

        more.findViewById<LinearLayout>(R.id.secLocksList).getChildAt(0).performClick()
        pickItem(1)                                       // remove
        // Removal asks for the section password and then a confirmation.
        answerPassword("sec2")
        confirm()
        assertEquals(app.getString(R.string.sec_remove_done), ShadowToast.getTextOfLatestToast())
        assertFalse(app.sectionHasLock(Section.PASSWORD.id))
        // After removal the note decrypts through the app's normal path, the formerly locked note
        // is no longer marked locked, and the card note is still untouched.
        assertEquals("a", app.decryptContent(app.store.get(open.id)!!)!!.getString("account"))
        assertFalse(app.store.get(locked.id)!!.locked)
        assertEquals(other.content, app.store.get(other.id)!!.content)
    }

    @Test fun photosSectionLockMovesPhotosOffTheMasterKey() {
        AppDriver.onboard("abcd", appLock = false)
        val master = App.sessionKey!!
        app.photos.write("ph", master, byteArrayOf(5)); app.addPhotoId("ph")
        val entry = FileEntry(name = "f")
        app.filesStore.write(entry.id, master, byteArrayOf(6)); app.saveFilesMeta(master, listOf(entry))
        // Clears the key from memory, so moving the photos needs the master password typed again.
        App.sessionKey = null
        val more = openMore()
        more.findViewById<LinearLayout>(R.id.secLocksList).getChildAt(4).performClick()   // "photos"
        // First the new section password, then the master password to read the photos.
        answerPassword("pho1")
        answerPassword("abcd")                            // the photos are under the master key
        assertEquals(app.getString(R.string.sec_set_done), ShadowToast.getTextOfLatestToast())
        // Photos now open only with the photo key while files still open with the master key, so
        // the lock moves the photos alone.
        assertTrue(readable(app.photoKey()!!) { app.photos.read("ph", it) })
        assertFalse(readable(master) { app.photos.read("ph", it) })
        assertTrue(readable(master) { app.filesStore.read(entry.id, it) })
        // Relocking clears the photo key without showing a dialog. The master key still can't read
        // the photo; fail() raises an AssertionError, which the catch of Exception lets through.
        app.relockSection("photos")
        assertNull(app.photoKey())
        assertNull(dialog())
        try { app.photos.read("ph", master); fail() } catch (_: Exception) { }
    }

    @Test fun filesLockRemovedWithNoMasterPasswordStaysReadableOnceOneIsSet() {
        AppDriver.onboard()
        val more = openMore()
        // Sets a lock on the files section, then removes it with the same password.
        more.findViewById<LinearLayout>(R.id.secLocksList).getChildAt(5).performClick()   // "files"
        answerPassword("fil1")
        more.findViewById<LinearLayout>(R.id.secLocksList).getChildAt(5).performClick()
        pickItem(1)
        answerPassword("fil1")
        confirm()
        assertEquals(app.getString(R.string.sec_remove_done), ShadowToast.getTextOfLatestToast())
        // With no master password set, opening Files asks for one; the index then loads with the
        // files key without throwing, and it is empty.
        val main = launch()
        click(main, R.id.filesCard)
        next(main)
        answerPassword("abcd")                            // the Files gate sets a master password
        assertEquals(0, app.loadFilesMeta(app.fileKey()!!).size)
    }
}
