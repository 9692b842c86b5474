/*
 * Builds the settings screen: the password row, the whole-app lock switch, the theme picker,
 * per-section locks and the account row. All state is read from and written to the shared
 * App.instance. Each handler chains PasswordDialog prompts through callbacks, so a change such as
 * setAppLock or lockSection runs only inside the callback of the prompt before it. Section
 * operations on stored content first pass through ensureKeysForSectionOp, which asks for the app
 * password while App.sessionKey is null. The section-lock and account rows are rebuilt in onResume
 * so they reflect changes made elsewhere.
 */
package com.tormenix.sirri

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial

class MoreActivity : BaseActivity() {

    /** الأقسام التي يمكن وضع قفل منفرد عليها */
    private val lockableSections = listOf(
        "password" to R.string.sec_password,
        "card" to R.string.sec_card,
        "general" to R.string.sec_general,
        "other" to R.string.sec_other,
        "photos" to R.string.photos_title,
        "files" to R.string.files_title
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }

        val app = App.instance

        // تسمية زر كلمة المرور حسب الواقع
        findViewById<TextView>(R.id.pwRowLabel).setText(
            if (app.hasPassword()) R.string.more_change_pw else R.string.more_set_pw
        )

        // قفل البرنامج
        val switch = findViewById<SwitchMaterial>(R.id.appLockSwitch)
        // The initial state is set before the listener is attached, so restoring the saved value
        // here does not start any password prompt.
        switch.isChecked = app.appLockEnabled()
        switch.setOnCheckedChangeListener { _, on ->
            if (on) {
                // Locking the app needs an existing password; when one exists, the lock is turned
                // on at once without a prompt.
                if (app.hasPassword()) {
                    app.setAppLock(true)
                } else {
                    // The switch goes back to off while no password exists, and is turned on again
                    // only inside the callback, after the password is stored and the lock is
                    // enabled.
                    switch.isChecked = false
                    PasswordDialog.promptNew(this, getString(R.string.set_password_first_title),
                        getString(R.string.set_password_first_msg)) { pw ->
                        app.setPassword(pw)
                        app.setAppLock(true)
                        switch.isChecked = true
                        // The label changes to "change" because a password now exists, matching
                        // the hasPassword choice made in onCreate.
                        findViewById<TextView>(R.id.pwRowLabel).setText(R.string.more_change_pw)
                    }
                }
            } else {
                // Turning the lock off needs the password: onOk disables the lock, and onCancel
                // puts the switch back on so it matches the lock that is still enabled.
                PasswordDialog.promptUnlock(this, getString(R.string.more_app_lock),
                    getString(R.string.password_hint),
                    onOk = { app.setAppLock(false) },
                    onCancel = { switch.isChecked = true })
            }
        }

        // تغيير كلمة المرور
        findViewById<View>(R.id.changePwRow).setOnClickListener {
            // With no password there is nothing old to verify, so the row asks for a new password
            // straight away.
            if (!app.hasPassword()) {
                PasswordDialog.promptNew(this, getString(R.string.more_set_pw),
                    getString(R.string.set_password_first_msg)) { pw ->
                    app.setPassword(pw)
                    findViewById<TextView>(R.id.pwRowLabel).setText(R.string.more_change_pw)
                    Toast.makeText(this, R.string.pw_set, Toast.LENGTH_LONG).show()
                }
            } else {
                // Changing the password takes two steps: the old password is checked first, and
                // the new-password prompt opens only from its onOk. The Boolean from
                // changePasswordWithCurrentKey picks the toast.
                PasswordDialog.promptUnlock(this, getString(R.string.more_change_pw),
                    getString(R.string.more_old_pw), onOk = {
                        PasswordDialog.promptNew(this, getString(R.string.more_change_pw),
                            getString(R.string.more_new_pw)) { pw ->
                            val ok = app.changePasswordWithCurrentKey(pw)
                            Toast.makeText(this,
                                if (ok) R.string.pw_changed else R.string.pw_change_failed,
                                Toast.LENGTH_LONG).show()
                        }
                    })
            }
        }

        renderThemes()
        renderSectionLocks()

        // الحساب — تعرض حالة الربط
        findViewById<View>(R.id.accountRow).setOnClickListener {
            // The status text is not updated here; onResume calls renderAccountRow when this
            // screen returns.
            startActivity(Intent(this, AccountActivity::class.java))
        }
        renderAccountRow()
    }

    private fun renderAccountRow() {
        // A linked account shows its email, or an empty string if linkedEmail returns null; an
        // unlinked one shows the "off" text.
        val sync = App.instance.sync
        findViewById<TextView>(R.id.accountRowStatus).text =
            if (sync.isLinked) sync.linkedEmail().orEmpty()
            else getString(R.string.account_row_off)
    }

    /** يرسم نقاطاً ملوّنة لكل موضوع ويميّز الموضوع المختار بإطار — يدعم أي عدد من الثيمات */
    private fun renderThemes() {
        val app = App.instance
        val row = findViewById<LinearLayout>(R.id.themeRow)
        row.removeAllViews()
        // Reads the theme's appText colour for the selection ring, falling back to white, and
        // recycles the TypedArray right after reading it.
        val stroke = obtainStyledAttributes(intArrayOf(R.attr.appText))
            .run { getColor(0, Color.WHITE).also { recycle() } }
        // One dot is created for each entry in Themes.all, so the row grows with that list.
        Themes.all.forEach { theme ->
            val dot = View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(theme.accent)
                    // Only the current theme gets the 2dp ring, which marks it as selected.
                    if (theme.id == app.themeId()) setStroke(dp(2), stroke)
                }
                layoutParams = LinearLayout.LayoutParams(dp(38), dp(38)).apply { marginEnd = dp(12) }
                contentDescription = getString(theme.nameRes)
                setOnClickListener {
                    // Tapping the current theme does nothing. Any other theme is saved and
                    // recreate() rebuilds the activity under it, which runs renderThemes again.
                    if (app.themeId() != theme.id) {
                        app.setThemeId(theme.id)
                        recreate()
                    }
                }
            }
            row.addView(dot)
        }
        findViewById<TextView>(R.id.themeName).text =
            getString(Themes.byId(app.themeId()).nameRes)
    }

    /**
     * The result is truncated, not rounded: 38 at density 2.75 gives 104.5, which becomes 104 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun renderSectionLocks() {
        val app = App.instance
        val list = findViewById<LinearLayout>(R.id.secLocksList)
        // The list is cleared first, because this runs again after each lock change and in
        // onResume, and would otherwise add duplicate rows.
        list.removeAllViews()
        for ((section, nameRes) in lockableSections) {
            // attachToRoot is false, so the row gets its layout params from the list but is added
            // only by the addView call below.
            val item = layoutInflater.inflate(R.layout.item_sec_lock, list, false)
            item.findViewById<TextView>(R.id.secLockName).setText(nameRes)
            item.findViewById<TextView>(R.id.secLockStatus).setText(
                if (app.sectionHasLock(section)) R.string.sec_status_locked else R.string.sec_status_open
            )
            item.setOnClickListener { showSectionLockOptions(section, nameRes) }
            list.addView(item)
        }
    }

    private fun showSectionLockOptions(section: String, nameRes: Int) {
        val app = App.instance
        val name = getString(nameRes)
        // An open section goes straight to setting a password; a locked one falls through to the
        // change/remove menu.
        if (!app.sectionHasLock(section)) {
            // قسم بلا قفل: وضع كلمة سر
            PasswordDialog.promptNew(this, getString(R.string.sec_action_set) + " - " + name,
                getString(when (section) {
                    "photos" -> R.string.photos_set_msg
                    "files" -> R.string.files_set_msg
                    else -> R.string.sec_set_msg
                })) { pw ->
                ensureKeysForSectionOp(section) {
                    // Runs only after ensureKeysForSectionOp has made the master key available if
                    // the section needs it. The list is then re-rendered to show the new status.
                    val ok = app.lockSection(section, pw)
                    Toast.makeText(this, if (ok) R.string.sec_set_done else R.string.sec_op_failed,
                        Toast.LENGTH_LONG).show()
                    renderSectionLocks()
                }
            }
            // Returning here keeps an open section from also reaching the change/remove menu.
            return
        }
        // قسم مقفل: خيارات التغيير/الإزالة
        val options = arrayOf<CharSequence>(getString(R.string.sec_action_change),
            getString(R.string.sec_action_remove))
        AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(options) { _, which ->
                if (which == 0) {
                    // which == 0 is the first option, "change"; any other index means remove. Both
                    // paths first verify the section's own password through promptUnlockSection.
                    PasswordDialog.promptUnlockSection(this, section,
                        getString(R.string.sec_action_change) + " - " + name,
                        getString(R.string.sec_unlock_msg), onOk = {
                            PasswordDialog.promptNew(this,
                                getString(R.string.sec_action_change) + " - " + name,
                                getString(R.string.more_new_pw)) { pw ->
                                val ok = app.changeSectionPassword(section, pw)
                                // The list is not re-rendered here, because changing the password
                                // leaves the section locked.
                                Toast.makeText(this,
                                    if (ok) R.string.sec_change_done else R.string.sec_op_failed,
                                    Toast.LENGTH_LONG).show()
                            }
                        })
                } else {
                    // Removal takes four steps in order: the section password, a confirmation
                    // dialog, the master-key check, and then removeSectionLock.
                    PasswordDialog.promptUnlockSection(this, section,
                        getString(R.string.sec_action_remove) + " - " + name,
                        getString(R.string.sec_unlock_msg), onOk = {
                            AlertDialog.Builder(this)
                                .setMessage(R.string.sec_remove_confirm)
                                .setPositiveButton(R.string.yes_delete) { _, _ ->
                                    ensureKeysForSectionOp(section) {
                                        val ok = app.removeSectionLock(section)
                                        Toast.makeText(this,
                                            if (ok) R.string.sec_remove_done else R.string.sec_op_failed,
                                            Toast.LENGTH_LONG).show()
                                        renderSectionLocks()
                                    }
                                }
                                .setNegativeButton(R.string.cancel, null)
                                .show()
                        })
                }
            }
            .show()
    }

    /** يطلب كلمة سر البرنامج قبل عملية على القسم إن كان فيه محتوى مشفّر بالمفتاح الرئيسي
     *  ولم يُفتح المفتاح بعد، وإلا ينفّذ العملية مباشرة. */
    fun ensureKeysForSectionOp(section: String, onReady: () -> Unit) {
        val app = App.instance
        // Photos need the master key if any photo ids exist and there is no session key, and files
        // if filesCount is above zero. Any other section needs it only if a stored item in it is
        // locked with an empty lockScope. Example: "general" holding one such item while
        // sessionKey is null leads to a prompt.
        val needMaster =
            if (section == "photos") app.photoIds().isNotEmpty() && App.sessionKey == null
            else if (section == "files") app.filesCount() > 0 && App.sessionKey == null
            else App.sessionKey == null && app.store.list(true)
                .any { it.section == section && it.locked && it.lockScope.isEmpty() }
        // When the master key is not needed, onReady runs synchronously before this method
        // returns.
        if (!needMaster) { onReady(); return }
        // onReady is passed as onOk, so the section operation runs only from the unlock dialog's
        // success callback.
        PasswordDialog.promptUnlock(this, getString(R.string.unlock_note_title),
            getString(R.string.sec_need_master_msg), onOk = onReady)
    }

    override fun onResume() {
        super.onResume()
        // The findViewById checks avoid touching views missing from the layout. Rebuilding here
        // shows lock and account changes made while this screen was hidden.
        if (findViewById<View>(R.id.secLocksList) != null) renderSectionLocks()
        if (findViewById<View>(R.id.accountRowStatus) != null) renderAccountRow()
    }
}
