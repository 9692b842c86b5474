/*
 * Runs the screen that creates or edits one note. It loads an existing note by the "note_id"
 * extra, shows the field group for the chosen section, and writes the note back through the app's
 * store. Content is a JSON object whose keys depend on the section. A locked note stores it as
 * "enc:" plus the Crypto.encrypt output, under either the session key or its section's key. save()
 * may show password prompts that call it again, then hands off to doSave(), which re-keys images,
 * encrypts or keeps plain JSON, upserts and finishes.
 */
package com.tormenix.sirri

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.switchmaterial.SwitchMaterial
import org.json.JSONObject

class EditNoteActivity : BaseActivity() {

    /**
     * Null while creating a new note, in which case doSave builds a fresh Note(). Otherwise doSave
     * changes this same object in place before storing it.
     */
    private var note: Note? = null
    /**
     * Decides which field group is visible, which JSON keys buildContent writes, and whether a
     * section password forces the note locked.
     */
    private var section: Section = Section.GENERAL
    private var selectedColor: Int = 0
    /**
     * The 0 entry means "no color" and is drawn as a dark circle with a thin outline. Its order
     * must match colorViews, because selectColor pairs them by index.
     */
    private val colors = listOf(0, 0xFFC4154C.toInt(), 0xFF3E4BD8.toInt(), 0xFF2E9E5B.toInt(), 0xFFF0B428.toInt(), 0xFF5A4653.toInt())
    /**
     * Filled once by buildColors, one swatch per entry of colors, in the same order.
     */
    private val colorViews = mutableListOf<FrameLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_note)

        val id = intent.getStringExtra("note_id")
        // Without a "note_id" extra, note stays null and the screen treats itself as a new note.
        note = id?.let { App.instance.store.get(it) }

        findViewById<TextView>(R.id.headerTitle).text =
            getString(if (note != null) R.string.edit_title_edit else R.string.edit_title_new)

        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<View>(R.id.saveBtn).setOnClickListener { save() }
        findViewById<View>(R.id.bigSaveBtn).setOnClickListener { save() }

        // Section chips
        val chips = mapOf(
            Section.GENERAL to findViewById<TextView>(R.id.chipGeneral),
            Section.PASSWORD to findViewById<TextView>(R.id.chipPassword),
            Section.CARD to findViewById<TextView>(R.id.chipCard),
            Section.OTHER to findViewById<TextView>(R.id.chipOther)
        )
        // Every chip gets the whole map, so selecting one can restyle all four.
        chips.forEach { (s, view) -> view.setOnClickListener { selectSection(s, chips) } }

        // Colors
        buildColors()

        // Password eye toggle.
        val pwEye = findViewById<ImageView>(R.id.pwEye)
        val pwInput = findViewById<EditText>(R.id.passwordFieldInput)
        pwEye.setOnClickListener {
            // A null transformation means the password is shown in clear text, so each tap flips
            // between hidden and shown.
            pwInput.transformationMethod =
                if (pwInput.transformationMethod == null) PasswordTransformationMethod.getInstance() else null
            // Keeps the caret at the end of the text after the transformation changes.
            pwInput.setSelection(pwInput.text.length)
        }

        val n = note
        if (n != null) {
            loadNote(n, chips)
        } else {
            // A new note takes its starting section from the "section" extra.
            selectSection(Section.of(intent.getStringExtra("section")), chips)
        }
    }

    override fun onResume() {
        super.onResume()
        val n = note
        // Runs on every resume. Once the note's key is available, noteKey is no longer null and
        // the prompt is not shown again.
        if (n != null && n.locked && App.instance.noteKey(n) == null) promptForNoteKey(n)
    }

    /**
     * A non-empty lockScope means the note is sealed with that section's password, so the section
     * prompt is used; otherwise the master password prompt is used. Cancelling either prompt
     * closes the screen. By default a successful unlock fills the fields, while save() passes its
     * own retry instead.
     */
    private fun promptForNoteKey(n: Note, onOk: () -> Unit = { fillContent(n) }) {
        if (n.lockScope.isNotEmpty()) {
            PasswordDialog.promptUnlockSection(this, n.lockScope,
                getString(R.string.unlock_note_title), getString(R.string.sec_unlock_msg),
                { finish() }, onOk)
        } else {
            PasswordDialog.promptUnlock(this,
                getString(R.string.unlock_note_title), getString(R.string.unlock_note_msg),
                { finish() }, onOk)
        }
    }

    private fun loadNote(n: Note, chips: Map<Section, TextView>) {
        findViewById<EditText>(R.id.titleInput).setText(n.title)
        // Title, pin, lock, section and color are plain fields on the note, so they show even
        // before the content is unlocked.
        findViewById<SwitchMaterial>(R.id.pinSwitch).isChecked = n.pinned
        findViewById<SwitchMaterial>(R.id.lockSwitch).isChecked = n.locked
        selectSection(Section.of(n.section), chips)
        selectColor(n.color)
        // Without the note's key (master or section) the fields stay empty until the unlock prompt
        // in onResume fills them.
        val needsKey = n.locked && App.instance.noteKey(n) == null
        if (!needsKey) fillContent(n)
    }

    private fun fillContent(n: Note) {
        // If decryptContent yields null, the function returns and the fields simply stay empty.
        val c = App.instance.decryptContent(n) ?: return
        // Uses the note's stored section. GENERAL and OTHER both fall to the body field, and
        // optString gives "" for any missing key.
        when (Section.of(n.section)) {
            Section.PASSWORD -> {
                findViewById<EditText>(R.id.accountInput).setText(c.optString("account"))
                findViewById<EditText>(R.id.passwordFieldInput).setText(c.optString("password"))
                findViewById<EditText>(R.id.pwNotesInput).setText(c.optString("notes"))
            }
            Section.CARD -> {
                findViewById<EditText>(R.id.holderInput).setText(c.optString("holder"))
                findViewById<EditText>(R.id.numberInput).setText(c.optString("number"))
                findViewById<EditText>(R.id.expiryInput).setText(c.optString("expiry"))
                findViewById<EditText>(R.id.cvvInput).setText(c.optString("cvv"))
                findViewById<EditText>(R.id.cardNotesInput).setText(c.optString("notes"))
            }
            else -> findViewById<EditText>(R.id.bodyInput).setText(c.optString("body"))
        }
    }

    private fun selectSection(s: Section, chips: Map<Section, TextView>) {
        section = s
        chips.forEach { (key, view) ->
            if (key == s) { view.setBackgroundResource(R.drawable.bg_chip_on); view.setTextColor(0xFFF5EDEF.toInt()) }
            else { view.setBackgroundResource(R.drawable.bg_chip); view.setTextColor(0xFFA5919A.toInt()) }
        }
        // GENERAL and OTHER share one field group, matching buildContent's else branch.
        findViewById<View>(R.id.groupGeneral).visibility =
            if (s == Section.GENERAL || s == Section.OTHER) View.VISIBLE else View.GONE
        findViewById<View>(R.id.groupPassword).visibility = if (s == Section.PASSWORD) View.VISIBLE else View.GONE
        findViewById<View>(R.id.groupCard).visibility = if (s == Section.CARD) View.VISIBLE else View.GONE
        // A section that already has its own password is forced locked at save time (see save()),
        // so the per-note switch just disappears rather than going unused.
        findViewById<View>(R.id.lockRow).visibility =
            if (App.instance.sectionHasLock(s.id)) View.GONE else View.VISIBLE
    }

    private fun buildColors() {
        val row = findViewById<LinearLayout>(R.id.colorsRow)
        // Swatches are 30dp square with a 12dp gap. For example, at density 2.0 that is 60 px with
        // a 24 px margin.
        val sizePx = (30 * resources.displayMetrics.density).toInt()
        colors.forEach { color ->
            val v = FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                    marginEnd = (12 * resources.displayMetrics.density).toInt()
                }
                val inner = View(this@EditNoteActivity).apply {
                    layoutParams = FrameLayout.LayoutParams(sizePx, sizePx)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(if (color == 0) 0xFF181118.toInt() else color)
                        if (color == 0) setStroke(2, 0xFF2E202D.toInt())
                    }
                }
                addView(inner)
                // Each swatch captures its own palette value, so a tap selects exactly that value.
                setOnClickListener { selectColor(color) }
            }
            row.addView(v)
            colorViews.add(v)
        }
    }

    /**
     * Rebuilds every swatch's drawable on each call. The selected one gets a 4 px ring, and an
     * unselected "no color" swatch keeps its 2 px outline. A value not in colors rings no swatch
     * but is still kept in selectedColor and saved.
     */
    private fun selectColor(c: Int) {
        selectedColor = c
        colorViews.forEachIndexed { i, v ->
            val inner = v.getChildAt(0)
            inner.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Index i lines up with the activity's colors (not GradientDrawable.colors) because
                // buildColors adds one view per color, in the same order.
                val col = this@EditNoteActivity.colors[i]
                setColor(if (col == 0) 0xFF181118.toInt() else col)
                if (col == selectedColor) setStroke(4, 0xFFC4154C.toInt())
                else if (col == 0) setStroke(2, 0xFF2E202D.toInt())
            }
        }
    }

    /**
     * The keys written here must match the ones fillContent reads back for the same section.
     */
    private fun buildContent(): JSONObject = when (section) {
        Section.PASSWORD -> JSONObject()
            .put("account", findViewById<EditText>(R.id.accountInput).text.toString())
            .put("password", findViewById<EditText>(R.id.passwordFieldInput).text.toString())
            .put("notes", findViewById<EditText>(R.id.pwNotesInput).text.toString())
        Section.CARD -> JSONObject()
            .put("holder", findViewById<EditText>(R.id.holderInput).text.toString())
            .put("number", findViewById<EditText>(R.id.numberInput).text.toString())
            .put("expiry", findViewById<EditText>(R.id.expiryInput).text.toString())
            .put("cvv", findViewById<EditText>(R.id.cvvInput).text.toString())
            .put("notes", findViewById<EditText>(R.id.cardNotesInput).text.toString())
        else -> JSONObject().put("body", findViewById<EditText>(R.id.bodyInput).text.toString())
    }

    /**
     * Can run several times for one tap: each password prompt below calls save() again on success,
     * so the checks repeat from the top.
     */
    private fun save() {
        // A title that is empty after trimming, such as "   ", stops the save with a toast.
        val title = findViewById<EditText>(R.id.titleInput).text.toString().trim()
        if (title.isEmpty()) { Toast.makeText(this, R.string.title_required, Toast.LENGTH_SHORT).show(); return }

        val app = App.instance
        val sectionLocked = app.sectionHasLock(section.id)
        // A section that has its own password is always kept locked.
        val lock = sectionLocked || findViewById<SwitchMaterial>(R.id.lockSwitch).isChecked

        // A locked note with images needs its key before the images can be re-keyed.
        val existing = note
        if (existing != null && existing.locked && existing.images.isNotEmpty()) {
            if (app.noteKey(existing) == null) { promptForNoteKey(existing) { save() }; return }
        }
        // Unlock the section if needed
        if (sectionLocked && !app.sectionUnlocked(section.id)) {
            // After the section is unlocked, save() runs again and reaches the later checks.
            PasswordDialog.promptUnlockSection(this, section.id,
                getString(R.string.sec_locked_title), getString(R.string.sec_unlock_msg)) { save() }
            return
        }
        // No master password exists yet. The user creates one, and doSave is then called directly
        // with lock set to true.
        if (lock && !sectionLocked && !app.hasPassword()) {
            Toast.makeText(this, R.string.need_password_first, Toast.LENGTH_LONG).show()
            PasswordDialog.promptNew(this, getString(R.string.set_password_first_title),
                getString(R.string.set_password_first_msg)) { pw ->
                app.setPassword(pw)
                doSave(title, true)
            }
            return
        }
        // A master password exists but the session is not unlocked, so the note cannot be
        // encrypted until the user enters it.
        if (lock && !sectionLocked && App.sessionKey == null) {
            PasswordDialog.promptUnlock(this, getString(R.string.unlock_note_title),
                getString(R.string.unlock_note_msg)) { doSave(title, true) }
            return
        }
        doSave(title, lock)
    }

    private fun doSave(title: String, lock: Boolean) {
        val app = App.instance
        // Holds the section id only when that section has its own password. An empty value means
        // the session key applies.
        val effectiveScope = if (app.sectionHasLock(section.id)) section.id else ""
        val n = note ?: Note()

        n.title = title
        n.section = section.id
        n.color = selectedColor
        n.pinned = findViewById<SwitchMaterial>(R.id.pinSwitch).isChecked

        // Re-seal any attached images under the (possibly changed) key.
        if (n.images.isNotEmpty()) {
            // The source key is the existing note's current image key, or the device image key for
            // a new note.
            val from = note?.let { app.imageKeyForNote(it) } ?: app.deviceImageKey()
            // The target key is the device key for an unlocked note, the session key for a
            // master-locked note, and the section's key for a section-locked note.
            val to = when {
                !lock -> app.deviceImageKey()
                effectiveScope.isEmpty() -> App.sessionKey
                else -> App.sectionKeys[effectiveScope]
            }
            // If either key is missing, images are left under their current key.
            if (from != null && to != null) {
                // A failure on one image is swallowed so the remaining images and the save still
                // go ahead.
                n.images.forEach { imgId ->
                    try { app.images.rekey(imgId, from, to) } catch (_: Exception) { }
                }
            }
        }

        val contentJson = buildContent().toString()
        if (lock) {
            // Encrypt with the section key when the section has its own password,
            // otherwise the session key.
            val key = if (effectiveScope.isEmpty()) App.sessionKey else App.sectionKeys[effectiveScope]
            // Without the needed key, the note is not stored and the screen stays open.
            if (key == null) { Toast.makeText(this, R.string.need_password_first, Toast.LENGTH_LONG).show(); return }
            // The "enc:" prefix marks the content as encrypted rather than plain JSON.
            n.content = "enc:" + Crypto.encrypt(key, contentJson.toByteArray())
            n.locked = true
            // lockScope records which key seals the content; promptForNoteKey reads it to choose
            // the right unlock prompt.
            n.lockScope = effectiveScope
        } else {
            // An unlocked note keeps readable JSON, and its lock scope is cleared.
            n.content = contentJson
            n.locked = false
            n.lockScope = ""
        }

        app.store.upsert(n)
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
        // The screen closes only after a successful upsert; every early return above leaves it
        // open.
        finish()
    }
}
