/*
 * Tests the note viewer for a plain note and a locked note, editing from the viewer, the trash
 * actions and the purge of old trashed notes. Notes are put straight into the store, and the
 * screens are driven through AppDriver.
 */
package com.tormenix.sirri

import android.view.View
import com.tormenix.sirri.AppDriver.answerPassword
import com.tormenix.sirri.AppDriver.click
import com.tormenix.sirri.AppDriver.confirm
import com.tormenix.sirri.AppDriver.dialog
import com.tormenix.sirri.AppDriver.launch
import com.tormenix.sirri.AppDriver.next
import com.tormenix.sirri.AppDriver.pickItem
import com.tormenix.sirri.AppDriver.row
import com.tormenix.sirri.AppDriver.rows
import com.tormenix.sirri.AppDriver.shownTexts
import com.tormenix.sirri.AppDriver.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Viewing a note, and the trash. */
@RunWith(RobolectricTestRunner::class)
class ViewTrashTest {
    @Before fun fresh() = AppDriver.fresh()

    private val app get() = AppDriver.app

    /**
     * Lists the texts shown inside the viewer's fields container, in order.
     */
    private fun fields(a: android.app.Activity) = shownTexts(a.findViewById(R.id.fieldsContainer))

    @Test fun viewShowsFieldsAsksForLockedNotesKeyAndEditsFromThere() {
        AppDriver.onboard("abcd", appLock = false)
        app.unlock("abcd".toCharArray())
        // The card note is stored as plain JSON; the Mail note is locked, its content encrypted
        // with the session key behind the "enc:" prefix.
        val card = Note(title = "Visa", section = Section.CARD.id,
            content = """{"holder":"Sam","number":"4111","expiry":"01/30","cvv":"123","notes":"n"}""")
        app.store.upsert(card)
        val secret = Note(title = "Mail", section = Section.PASSWORD.id, locked = true,
            content = "enc:" + Crypto.encrypt(App.sessionKey!!, """{"account":"me","password":"pw9","notes":""}""".toByteArray()))
        app.store.upsert(secret)
        val main = launch()
        row(main, R.id.notesList, "Visa").performClick()
        val view = next(main)!!
        assertTrue(view is ViewNoteActivity)
        // Each value follows its label, in the JSON's order: holder, number, expiry, cvv, notes.
        assertEquals(listOf("اسم حامل البطاقة", "Sam", "رقم البطاقة", "4111", "تاريخ الانتهاء", "01/30",
            "رمز CVV", "123", "ملاحظات", "n"), fields(view))

        // With the key cleared, the locked note shows no fields until its password is given. After
        // that the password shows masked with a show control, and no text appears for the empty
        // notes value.
        App.sessionKey = null
        row(main, R.id.notesList, "Mail").performClick()
        val locked = next(main)!!
        assertEquals(emptyList<String>(), fields(locked))
        answerPassword("abcd")
        assertEquals(listOf("الحساب", "me", "كلمة المرور", "••••••••", "إظهار", "ملاحظات"), fields(locked))
        (locked.findViewById<android.view.ViewGroup>(R.id.fieldsContainer).getChildAt(4)).performClick()
        // Clicking child 4 of the container reveals the password in place of the mask.
        assertTrue(fields(locked).contains("pw9"))

        click(locked, R.id.editBtn)
        val editor = next(locked)!!
        assertTrue(editor is EditNoteActivity)
        type(editor, R.id.titleInput, "Mail 2")
        type(editor, R.id.accountInput, "me2")
        click(editor, R.id.saveBtn)
        // After saving in the editor, coming back to the viewer shows the new title and account.
        AppDriver.comeBack(locked)
        assertEquals("Mail 2", AppDriver.text(locked, R.id.headerTitle))
        assertEquals("me2", fields(locked)[1])
    }

    @Test fun cancellingTheLockedNotesPromptClosesTheViewer() {
        AppDriver.onboard("abcd", appLock = false)
        val n = Note(title = "x", locked = true, content = "enc:" + Crypto.encrypt(App.sessionKey!!, "{}".toByteArray()))
        app.store.upsert(n)
        App.sessionKey = null
        val view = AppDriver.start(android.content.Intent(app, ViewNoteActivity::class.java).putExtra("note_id", n.id))
        // Cancelling the password prompt for a locked note finishes the viewer.
        dialog()!!.findViewById<View>(R.id.dialogCancel).performClick()
        assertTrue(view.isFinishing)
    }

    @Test fun trashRestoreAndDeleteForever() {
        AppDriver.onboard()
        val n = Note(title = "old", images = mutableListOf("img1")).also { app.store.upsert(it) }
        // The note's image is stored under the device image key, so the test can check that
        // deleting the note forever removes it.
        app.images.write("img1", app.deviceImageKey(), byteArrayOf(1, 2, 3))
        val main = launch()
        click(row(main, R.id.notesList, "old"), R.id.menuBtn)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Fires item 2 of the row's popup menu to trash the note, then idles so the list
        // refreshes.
        org.robolectric.Shadows.shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2))
        AppDriver.idle()
        assertEquals(emptyList<String>(), rows(main, R.id.notesList))

        click(main, R.id.navTrash)
        val trash = next(main)!!
        assertEquals(listOf("old"), rows(trash, R.id.trashList))
        assertEquals(View.GONE, trash.findViewById<View>(R.id.emptyText).visibility)
        row(trash, R.id.trashList, "old").performClick()
        // Item 0 restores the note: the toast shows, the trash list empties and the stored note is
        // no longer trashed.
        pickItem(0)
        assertEquals(app.getString(R.string.restored), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), rows(trash, R.id.trashList))
        assertFalse(app.store.get(n.id)!!.trashed)

        app.store.trash(n.id)
        val trash2 = AppDriver.start(trash.intent)
        row(trash2, R.id.trashList, "old").performClick()
        // Item 1 with a confirm deletes forever: the note and its image are gone and the empty
        // text shows.
        pickItem(1)
        confirm()
        assertNull(app.store.get(n.id))
        assertFalse(app.images.exists("img1"))
        assertEquals(View.VISIBLE, trash2.findViewById<View>(R.id.emptyText).visibility)
    }

    @Test fun notesTrashedOver30DaysAgoArePurged() {
        // A day is 86,400,000 ms. Notes trashed 31 and 29 days ago fall on either side of the
        // cutoff, and a note that was never trashed is a control.
        val day = 24L * 3600 * 1000
        val now = System.currentTimeMillis()
        val arr = org.json.JSONArray()
            .put(Note(id = "old", trashed = true, trashedAt = now - 31 * day).toJson())
            .put(Note(id = "recent", trashed = true, trashedAt = now - 29 * day).toJson())
            .put(Note(id = "kept").toJson())
        app.prefs.edit().putString("notes", arr.toString()).commit()
        val store = NoteStore(app.prefs)
        // A store built over these prefs lists only kept and recent, so old was purged; the ids
        // are sorted so the order isn't tested.
        assertEquals(listOf("kept", "recent"), store.list(true).map { it.id }.sorted())
    }
}
