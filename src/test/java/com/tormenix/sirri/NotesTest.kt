/*
 * Exercises the notes screens from the user's side. It covers list order and per-section counts,
 * title search, and the section filter chips, including a section with its own password. It also
 * covers creating and editing locked notes, the per-note popup menu, and the lock-now button.
 * Notes are mostly seeded straight into the store, and then screens are launched and read through
 * AppDriver. Popup items are picked by their displayed titles, so those strings must match the
 * app's default-language text.
 */
package com.tormenix.sirri

import android.view.View
import android.widget.LinearLayout
import com.google.android.material.switchmaterial.SwitchMaterial
import com.tormenix.sirri.AppDriver.answerPassword
import com.tormenix.sirri.AppDriver.click
import com.tormenix.sirri.AppDriver.dialog
import com.tormenix.sirri.AppDriver.launch
import com.tormenix.sirri.AppDriver.next
import com.tormenix.sirri.AppDriver.row
import com.tormenix.sirri.AppDriver.rows
import com.tormenix.sirri.AppDriver.text
import com.tormenix.sirri.AppDriver.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The notes screens. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @Before fun fresh() = AppDriver.fresh()

    private val app get() = AppDriver.app
    /**
     * The suffix the list appends to the count of a section that has its own password.
     */
    private val lockGlyph = " \uD83D\uDD12"

    private fun seed(title: String, section: Section, pinned: Boolean = false): Note {
        // The short sleep keeps seeded notes' times distinct, so newest-first order is stable
        // across runs.
        Thread.sleep(2)
        // The content carries keys of several sections so any section's fields have values. The
        // body contains the word body, which the search test expects not to match.
        return Note(title = title, section = section.id, pinned = pinned,
            content = """{"body":"$title body","account":"me@x","number":"4111 1111 1111 1234"}""")
            .also { app.store.upsert(it) }
    }

    /** Opens the editor from the notes screen and fills in a note of [chip]'s section. */
    private fun newNote(main: android.app.Activity, chip: Int, title: String): android.app.Activity {
        // Opens the editor from the add button, picks the section chip and types the title; saving
        // is left to the caller.
        click(main, R.id.fabAdd)
        val edit = next(main)!!
        click(edit, chip)
        type(edit, R.id.titleInput, title)
        return edit
    }

    /**
     * The expected list shows pinned notes first, then the newest. Counts appear in parentheses, a
     * section with a password gets the lock suffix, and an empty section shows (0). Photos and
     * files are counted from their own stores.
     */
    @Test fun listShowsPinnedThenNewestWithCounts() {
        AppDriver.onboard()
        // Launched before any seeding, so the list is empty and the empty text is visible.
        val empty = launch()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyText).visibility)
        seed("old", Section.GENERAL); seed("pinned", Section.PASSWORD, pinned = true); seed("new", Section.CARD)
        app.addPhotoId("p1"); app.addPhotoId("p2")
        app.saveFilesMeta(app.deviceImageKey(), listOf(FileEntry()))
        assertTrue(app.lockSection(Section.CARD.id, "card".toCharArray()))
        val main = launch()
        assertEquals(listOf("pinned", "new", "old"), rows(main, R.id.notesList))
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyText).visibility)
        assertEquals("(1)", text(main, R.id.secGeneralCount))
        assertEquals("(1)$lockGlyph", text(main, R.id.secCardCount))
        assertEquals("(0)", text(main, R.id.secOtherCount))
        assertEquals("(2)", text(main, R.id.photosCount))
        assertEquals("(1)", text(main, R.id.filesCount))
    }

    @Test fun searchMatchesTitlesIgnoringCase() {
        AppDriver.onboard()
        seed("Bank login", Section.PASSWORD); seed("Groceries", Section.GENERAL)
        val main = launch()
        // Matching ignores case: bANK finds Bank login.
        type(main, R.id.searchInput, "bANK")
        assertEquals(listOf("Bank login"), rows(main, R.id.notesList))
        // Body text is not searched, so a word found only in bodies matches nothing.
        type(main, R.id.searchInput, "body")
        assertEquals(emptyList<String>(), rows(main, R.id.notesList))
        // An empty query shows every note again.
        type(main, R.id.searchInput, "")
        assertEquals(2, rows(main, R.id.notesList).size)
    }

    @Test fun sectionChipsFilterAndLockedSectionAsksItsPassword() {
        AppDriver.onboard()
        seed("g", Section.GENERAL); seed("c", Section.CARD); seed("o", Section.OTHER)
        // lockSection followed by relockSection leaves the card section with a password but no key
        // in memory, so its chip must prompt.
        assertTrue(app.lockSection(Section.CARD.id, "card".toCharArray()))
        app.relockSection(Section.CARD.id)
        val main = launch()
        click(main, R.id.secGeneral)
        assertEquals(listOf("g"), rows(main, R.id.notesList))
        // Tapping the selected chip again clears the filter.
        click(main, R.id.secGeneral)
        assertEquals(3, rows(main, R.id.notesList).size)

        click(main, R.id.secCard)
        // A wrong password keeps the dialog open and leaves the list unfiltered.
        answerPassword("wrong")
        assertTrue(dialog()!!.isShowing)
        assertEquals(3, rows(main, R.id.notesList).size)
        answerPassword("card")
        assertEquals(listOf("c"), rows(main, R.id.notesList))
        assertTrue(app.sectionUnlocked(Section.CARD.id))
        // Switching to another chip locks the card section again.
        click(main, R.id.secOther)
        assertEquals(listOf("o"), rows(main, R.id.notesList))
        assertFalse(app.sectionUnlocked(Section.CARD.id))
    }

    @Test fun createLockedNoteSetsPasswordFirstThenEditIt() {
        AppDriver.onboard()
        val main = launch()
        // Saving with an empty title shows the title-required toast and stores nothing.
        val edit = newNote(main, R.id.chipPassword, "")
        click(edit, R.id.saveBtn)
        assertEquals(app.getString(R.string.title_required), ShadowToast.getTextOfLatestToast())
        assertTrue(app.store.list().isEmpty())

        type(edit, R.id.titleInput, "Bank")
        type(edit, R.id.accountInput, "me@bank")
        type(edit, R.id.passwordFieldInput, "s3cret")
        // The test taps child 1 of the colors row and expects the note to store the color value
        // asserted below.
        edit.findViewById<LinearLayout>(R.id.colorsRow).getChildAt(1).performClick()
        edit.findViewById<SwitchMaterial>(R.id.pinSwitch).isChecked = true
        edit.findViewById<SwitchMaterial>(R.id.lockSwitch).isChecked = true
        // Nothing is stored until the password dialog that save opens is answered.
        click(edit, R.id.bigSaveBtn)
        assertTrue(app.store.list().isEmpty())
        answerPassword("abcd")                       // no master password yet: set one first
        assertTrue(edit.isFinishing)
        val n = app.store.list().single()
        // An empty lockScope means the note is locked under the master key rather than a section
        // key.
        assertTrue(n.pinned && n.locked && n.lockScope.isEmpty())
        assertEquals(0xFFC4154C.toInt(), n.color)
        assertEquals(Section.PASSWORD.id, n.section)
        // Stored encrypted; reads back only with the master key.
        assertFalse(app.store.rawForTest().contains("s3cret"))
        assertEquals("s3cret", app.decryptContent(n)!!.getString("password"))
        // With the session key dropped, decryptContent gives null; unlocking again allows the
        // editing steps that follow.
        App.sessionKey = null
        assertNull(app.decryptContent(n))
        assertTrue(app.unlock("abcd".toCharArray()))

        // Editing from the popup menu shows the decrypted fields, and saving a new title keeps the
        // encrypted account value.
        val again = launch()
        click(row(again, R.id.notesList, "Bank"), R.id.menuBtn)
        pickMenu("تعديل")
        val editor = next(again)!!
        assertEquals("me@bank", text(editor, R.id.accountInput))
        assertEquals("s3cret", text(editor, R.id.passwordFieldInput))
        type(editor, R.id.titleInput, "Bank 2")
        click(editor, R.id.saveBtn)
        assertEquals(listOf("Bank 2"), app.store.list().map { it.title })
        assertEquals("me@bank", app.decryptContent(app.store.list()[0])!!.getString("account"))
    }

    /**
     * A section with its own password hides the lock row, yet a saved note is locked under that
     * section. The save prompt asks for the section password, and the master key never enters
     * memory.
     */
    @Test fun noteInSectionWithItsOwnPasswordIsLockedUnderThatKey() {
        AppDriver.onboard()
        assertTrue(app.lockSection(Section.OTHER.id, "oth1".toCharArray()))
        app.relockSection(Section.OTHER.id)
        val main = launch()
        val edit = newNote(main, R.id.chipOther, "Diary")
        assertEquals(View.GONE, edit.findViewById<View>(R.id.lockRow).visibility)
        type(edit, R.id.bodyInput, "dear diary")
        click(edit, R.id.saveBtn)
        answerPassword("oth1")
        val n = app.store.list().single()
        assertTrue(n.locked)
        assertEquals(Section.OTHER.id, n.lockScope)
        assertNull(App.sessionKey)
        assertEquals("dear diary", app.decryptContent(n)!!.getString("body"))
        // Editing with the section key in memory shows its fields.
        val editor = AppDriver.start(android.content.Intent(app, EditNoteActivity::class.java).putExtra("note_id", n.id))
        assertEquals("dear diary", text(editor, R.id.bodyInput))
        // Relocking the section removes its key, so the note no longer decrypts.
        app.relockSection(Section.OTHER.id)
        assertNull(app.decryptContent(n))
    }

    /**
     * Pinning moves a to the top, and unpinning clears the flag. Trashing b removes it from the
     * list and from the General count, but it stays in the store marked trashed. The edit item
     * opens the editor on a.
     */
    @Test fun noteMenuPinsEditsAndTrashes() {
        AppDriver.onboard()
        seed("a", Section.GENERAL); seed("b", Section.GENERAL)
        val main = launch()
        assertEquals(listOf("b", "a"), rows(main, R.id.notesList))
        click(row(main, R.id.notesList, "a"), R.id.menuBtn)
        pickMenu("تثبيت")
        assertEquals(listOf("a", "b"), rows(main, R.id.notesList))
        click(row(main, R.id.notesList, "a"), R.id.menuBtn)
        pickMenu("إلغاء التثبيت")
        assertFalse(app.store.list().first { it.title == "a" }.pinned)
        click(row(main, R.id.notesList, "b"), R.id.menuBtn)
        pickMenu("نقل للمهملات")
        assertEquals(listOf("a"), rows(main, R.id.notesList))
        assertEquals("(1)", text(main, R.id.secGeneralCount))
        assertTrue(app.store.list(true).first { it.title == "b" }.trashed)
        click(row(main, R.id.notesList, "a"), R.id.menuBtn)
        pickMenu("تعديل")
        val editor = next(main)!!
        assertEquals("a", text(editor, R.id.titleInput))
    }

    /**
     * With no master password yet, lock-now first asks for a new one and starts nothing. Once it
     * is answered, the app lock is on, the session key is dropped and the lock screen starts. Once
     * a password exists, lock-now locks at once.
     */
    @Test fun lockNowAsksForAPasswordFirstThenLocks() {
        AppDriver.onboard()
        val main = launch()
        click(main, R.id.navLock)
        assertNull(shadowOf(main).nextStartedActivity)
        answerPassword("abcd")
        assertTrue(app.appLockEnabled())
        assertNull(App.sessionKey)
        assertTrue(next(main) is LockActivity)

        assertTrue(app.unlock("abcd".toCharArray()))
        val again = launch()
        click(again, R.id.navLock)
        assertNull(App.sessionKey)
        assertTrue(next(again) is LockActivity)
    }

    /**
     * Calls the popup's click listener directly with the item whose title matches; first throws if
     * no item has that title.
     */
    private fun pickMenu(title: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        assertNotNull(item)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        AppDriver.idle()
    }
}
