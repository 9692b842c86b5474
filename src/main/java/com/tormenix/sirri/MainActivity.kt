/*
 * Main screen that lists notes, filters them by a section chip and a search query, and opens the
 * other screens. onCreate wires the adapter and listeners, and onResume reloads the section counts
 * and the note list from App.instance.store. Tapping a chip for a locked section that is not yet
 * unlocked first asks for the section password, and only switches the filter once that succeeds.
 * The companion flag keepSectionUnlock is set before opening an activity that belongs to the
 * current section, and onStop consumes it; otherwise onStop relocks the section being viewed.
 */
package com.tormenix.sirri

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivity : BaseActivity() {

    private lateinit var adapter: NotesAdapter
    /**
     * Id of the section being viewed. relockActiveSection relocks this section when the user
     * leaves it.
     */
    private var sectionFilter: String? = null // null = all
    /**
     * Chip views keyed by section id, filled in onCreate.
     */
    private var chipViews: Map<String, View> = emptyMap()

    // When an action opens an activity that belongs to the section being
    // viewed (open or edit a note), the section stays unlocked while
    // navigating within it. It is re-locked when:
    //   - user switches to a different section
    //   - this screen stops without such a navigation
    companion object {
        // Shared by every instance and works as a one-shot flag: onStop resets it to false the
        // first time it sees it set.
        var keepSectionUnlock = false
    }

    /**
     * Does nothing when all sections are shown (null filter) or when the current section has no
     * lock.
     */
    private fun relockActiveSection() {
        val app = App.instance
        val s = sectionFilter
        if (s != null && app.sectionHasLock(s)) {
            app.relockSection(s)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val list = findViewById<RecyclerView>(R.id.notesList)
        list.layoutManager = LinearLayoutManager(this)
        // The adapter must be assigned here, before onResume calls refreshList, because it is
        // lateinit.
        adapter = NotesAdapter(
            onClick = { n ->
                // The viewer activity belongs to this section — keep it
                // unlocked while the user views the note.
                keepSectionUnlock = true
                startActivity(Intent(this, ViewNoteActivity::class.java).putExtra("note_id", n.id))
            },
            onMenu = { n, anchor -> showNoteMenu(n, anchor) },
        )
        list.adapter = adapter

        // Both add buttons open the editor with no note id and no preset section.
        findViewById<View>(R.id.addBtn).setOnClickListener { openEditor(null, null) }
        findViewById<View>(R.id.fabAdd).setOnClickListener { openEditor(null, null) }
        findViewById<View>(R.id.settingsBtn).setOnClickListener {
            startActivity(Intent(this, MoreActivity::class.java))
        }
        findViewById<View>(R.id.navTrash).setOnClickListener {
            startActivity(Intent(this, TrashActivity::class.java))
        }
        findViewById<View>(R.id.navMore).setOnClickListener {
            startActivity(Intent(this, MoreActivity::class.java))
        }
        findViewById<View>(R.id.navLock).setOnClickListener { lockNow() }

        findViewById<View>(R.id.photosCard).setOnClickListener {
            startActivity(Intent(this, PhotosActivity::class.java))
        }
        findViewById<View>(R.id.filesCard).setOnClickListener {
            startActivity(Intent(this, FilesActivity::class.java))
        }

        // Section chips
        chipViews = mapOf(
            Section.OTHER.id to findViewById<View>(R.id.secOther),
            Section.GENERAL.id to findViewById<View>(R.id.secGeneral),
            Section.PASSWORD.id to findViewById<View>(R.id.secPassword),
            Section.CARD.id to findViewById<View>(R.id.secCard)
        )
        chipViews.forEach { (sec, view) ->
            view.setOnClickListener {
                val app = App.instance
                // Tapping the chip of the section already shown toggles back to all. For example,
                // with filter "x", tapping "x" gives willEnter false and the filter becomes null.
                val willEnter = sectionFilter != sec
                // Action to perform once section is accessible.
                val doSwitch = {
                    relockActiveSection()
                    sectionFilter = if (willEnter) sec else null
                    adapter.setSection(sectionFilter)
                    refreshCounts()
                }
                // Only entering a locked section that is still locked prompts; leaving a section
                // never does. doSwitch runs only from onOk, so a cancelled prompt leaves the
                // filter unchanged.
                if (willEnter && app.sectionHasLock(sec) && !app.sectionUnlocked(sec)) {
                    PasswordDialog.promptUnlockSection(
                        this,
                        sec,
                        getString(R.string.sec_locked_title),
                        getString(R.string.sec_unlock_msg),
                        onOk = doSwitch,
                    )
                } else {
                    doSwitch()
                }
            }
        }

        findViewById<EditText>(R.id.searchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable is treated as an empty query.
                adapter.setQuery(s?.toString() ?: "")
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume so that changes made in the editor, trash or other screens show
        // up here.
        refreshCounts()
        refreshList()
    }

    private fun refreshCounts() {
        val c = App.instance.store.counts()
        val app = App.instance
        // Builds a chip label from the count plus a suffix when the section has a lock. For
        // example, 3 notes in a locked section gives "(3)" followed by the suffix. A section
        // missing from the counts map shows 0.
        fun label(s: String, i: Int): String =
            "($i)" + if (app.sectionHasLock(s)) " \uD83D\uDD12" else ""
        findViewById<TextView>(R.id.secOtherCount).text =
            label(Section.OTHER.id, c[Section.OTHER.id] ?: 0)
        findViewById<TextView>(R.id.secGeneralCount).text =
            label(Section.GENERAL.id, c[Section.GENERAL.id] ?: 0)
        findViewById<TextView>(R.id.secPasswordCount).text =
            label(Section.PASSWORD.id, c[Section.PASSWORD.id] ?: 0)
        findViewById<TextView>(R.id.secCardCount).text =
            label(Section.CARD.id, c[Section.CARD.id] ?: 0)
        // Photos and files take their counts from App rather than the note store, and look up
        // their locks under the literal keys "photos" and "files".
        findViewById<TextView>(R.id.photosCount).text =
            "(${app.photoIds().size})" + if (app.sectionHasLock("photos")) " \uD83D\uDD12" else ""
        findViewById<TextView>(R.id.filesCount).text =
            "(${app.filesCount()})" + if (app.sectionHasLock("files")) " \uD83D\uDD12" else ""
    }

    private fun refreshList() {
        val list = App.instance.store.list()
        adapter.submit(list)
        val empty = findViewById<TextView>(R.id.emptyText)
        // The empty text depends on the whole stored list, not on what the section filter or
        // search query leaves visible.
        empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openEditor(noteId: String?, section: String?) {
        // Set before starting the editor so that the onStop which follows does not relock the
        // section.
        keepSectionUnlock = true
        startActivity(
            Intent(this, EditNoteActivity::class.java)
                .putExtra("note_id", noteId)
                .putExtra("section", section)
        )
    }

    override fun onStop() {
        super.onStop()
        // Navigation within the section keeps it unlocked once; otherwise relock.
        if (keepSectionUnlock) {
            // onStop runs after the next activity has started, so a flag set just before
            // startActivity is seen here.
            keepSectionUnlock = false
        } else {
            relockActiveSection()
        }
    }

    private fun showNoteMenu(n: Note, anchor: View) {
        val menu = PopupMenu(this, anchor)
        // Items are told apart by their titles in the listener below. Any title other than the
        // last two falls to the else branch, which toggles the pin.
        menu.menu.add(if (n.pinned) "إلغاء التثبيت" else "تثبيت")
        menu.menu.add("تعديل")
        menu.menu.add("نقل للمهملات")
        menu.setOnMenuItemClickListener { item ->
            when (item.title) {
                "تعديل" -> openEditor(n.id, null)
                "نقل للمهملات" -> {
                    // Trashing changes the section counts, so both the counts and the list are
                    // refreshed; pinning only changes the list.
                    App.instance.store.trash(n.id)
                    Toast.makeText(this, R.string.moved_to_trash, Toast.LENGTH_SHORT).show()
                    refreshCounts()
                    refreshList()
                }
                else -> {
                    // Mutates the Note held by the adapter and then saves it with upsert.
                    n.pinned = !n.pinned
                    App.instance.store.upsert(n)
                    refreshList()
                }
            }
            // Returning true marks the click as handled.
            true
        }
        menu.show()
    }

    private fun lockNow() {
        // Locks the app; without a password, asks to set one first.
        val app = App.instance
        // If the app lock is already on, the app is locked at once.
        if (app.appLockEnabled()) {
            app.lockNow()
            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to
            // the unlocked list; finish ends this screen as well.
            startActivity(Intent(this, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
            return
        }
        // Locking happens only in onOk after a new password is set; cancelling the dialog leaves
        // the app unlocked.
        if (!app.hasPassword()) {
            // Ask to set a password first, then lock.
            PasswordDialog.promptNew(this, getString(R.string.set_password_first_title), getString(R.string.set_password_first_msg), onOk = { pw ->
                app.setPassword(pw)
                app.setAppLock(true)
                app.lockNow()
                startActivity(Intent(this, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            })
        } else {
            // Has password but application lock disabled: enable + lock.
            app.setAppLock(true)
            // Same sequence as the first branch: lock, clear the task into LockActivity, and
            // finish.
            app.lockNow()
            startActivity(Intent(this, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
    }
}
