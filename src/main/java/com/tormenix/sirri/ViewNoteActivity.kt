/*
 * Shows a note's decrypted fields read-only, with the password masked until revealed. onResume
 * reloads the note by its note_id extra on every visit and closes the screen if the note is gone.
 * For a locked note whose key is not in memory, it asks for the section password or the master
 * password before drawing anything. Cancelling that prompt closes the screen. Both edit buttons
 * open the editor on the same id.
 */
package com.tormenix.sirri

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Read-only view of a note's fields; a locked note asks for its key first. */
class ViewNoteActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_note)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        // One listener is shared by both edit buttons and forwards the id extra exactly as this
        // screen received it.
        val edit = View.OnClickListener {
            startActivity(Intent(this, EditNoteActivity::class.java)
                .putExtra("note_id", intent.getStringExtra("note_id")))
        }
        findViewById<View>(R.id.editBtn).setOnClickListener(edit)
        findViewById<View>(R.id.editBigBtn).setOnClickListener(edit)
    }

    override fun onResume() {
        super.onResume()
        // Once finish() has been called, nothing is reloaded or prompted.
        if (isFinishing) return
        // Read again on every return, so changes saved in the editor show here.
        val n = intent.getStringExtra("note_id")?.let { App.instance.store.get(it) } ?: run { finish(); return }
        findViewById<TextView>(R.id.headerTitle).text = n.title.ifEmpty { getString(R.string.untitled) }
        // Old field views are cleared before any prompt, so values decrypted on an earlier visit
        // are not left on screen while the dialog waits.
        findViewById<LinearLayout>(R.id.fieldsContainer).removeAllViews()
        // A non-null noteKey means the needed key is already in memory, so no prompt is shown.
        if (!n.locked || App.instance.noteKey(n) != null) { showFields(n); return }
        // Same prompt as EditNoteActivity.promptForNoteKey: cancelling closes the screen.
        if (n.lockScope.isNotEmpty()) {
            PasswordDialog.promptUnlockSection(this, n.lockScope, getString(R.string.unlock_note_title),
                getString(R.string.sec_unlock_msg), { finish() }) { showFields(n) }
        } else {
            PasswordDialog.promptUnlock(this, getString(R.string.unlock_note_title),
                getString(R.string.unlock_note_msg), { finish() }) { showFields(n) }
        }
    }

    private fun showFields(n: Note) {
        // If decryptContent yields null, no fields are drawn.
        val c = App.instance.decryptContent(n) ?: return
        // The keys are those that EditNoteActivity.buildContent writes for the note's section.
        val fields = when (Section.of(n.section)) {
            Section.PASSWORD -> listOf(R.string.f_account to "account", R.string.f_password to "password",
                R.string.f_notes to "notes")
            Section.CARD -> listOf(R.string.f_holder to "holder", R.string.f_number to "number",
                R.string.f_expiry to "expiry", R.string.f_cvv to "cvv", R.string.f_notes to "notes")
            else -> listOf(R.string.f_body to "body")
        }
        val container = findViewById<LinearLayout>(R.id.fieldsContainer)
        container.removeAllViews()
        // Colors come from the current theme; the numbers passed with them are used only if the
        // theme lacks those attributes.
        val colors = obtainStyledAttributes(intArrayOf(R.attr.appMuted, R.attr.appText))
        val muted = colors.getColor(0, 0xFFA5919A.toInt())
        val text = colors.getColor(1, 0xFFF5EDEF.toInt())
        colors.recycle()
        for ((label, key) in fields) {
            container.addView(TextView(this).apply { setText(label); setTextColor(muted); setPadding(0, 24, 0, 4) })
            // optString returns an empty string for a missing key, so absent fields appear as
            // empty rows.
            val value = c.optString(key)
            val valueView = TextView(this).apply { textSize = 16f; setTextColor(text) }
            container.addView(valueView)
            if (key != "password") { valueView.text = value; continue }
            // The password is masked until "show" is tapped.
            val toggle = TextView(this).apply { setTextColor(muted); setPadding(0, 8, 0, 0) }
            // Each call installs a new click listener with the state flipped, so the toggle
            // alternates between show and hide without a separate flag.
            fun render(shown: Boolean) {
                valueView.text = if (shown) value else "••••••••"
                toggle.setText(if (shown) R.string.hide else R.string.show)
                toggle.setOnClickListener { render(!shown) }
            }
            render(false)
            container.addView(toggle)
        }
    }
}
