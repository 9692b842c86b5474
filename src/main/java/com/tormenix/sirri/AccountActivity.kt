/*
 * Runs the cloud backup account screen. A single render() pass chooses which panels are visible
 * from three facts: whether FirebaseAuth could be obtained, whether a user is signed in, and
 * whether SyncManager reports a link. Each button starts asynchronous work: a Firebase sign-in or
 * account creation, or a SyncManager push, setup or restore. The spinner stays visible while that
 * work runs. Each callback then hides the spinner, reports through a toast or the error line, and
 * calls render() again so the panels follow the new state. Setup first passes through
 * withMasterKey, so a master key is in memory before the device is linked.
 */
package com.tormenix.sirri

import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException

/**
 * Cloud backup account: sign in or create an account, then set up the backup of this device or
 * restore a backup; while linked, back up now and sign out. The work is SyncManager's.
 */
class AccountActivity : BaseActivity() {

    // Null when there is no Firebase backend on this device.
    private val auth: FirebaseAuth? by lazy { try { FirebaseAuth.getInstance() } catch (_: Throwable) { null } }
    /**
     * A getter, not a stored field, so every use reads whatever SyncManager App.instance holds at
     * that moment.
     */
    private val sync get() = App.instance.sync

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<View>(R.id.signInBtn).setOnClickListener { signIn(create = false) }
        findViewById<View>(R.id.createBtn).setOnClickListener { signIn(create = true) }
        // Only setup is gated by withMasterKey. Restore asks for a password in its own dialog and
        // hands it to SyncManager.restore.
        findViewById<View>(R.id.setupBtn).setOnClickListener { withMasterKey { setup() } }
        findViewById<View>(R.id.restoreBtn).setOnClickListener { restore() }
        findViewById<View>(R.id.backupNowBtn).setOnClickListener {
            working(true)
            // The callback hides the spinner and renders again on success and on failure alike, so
            // the last-backup time and the error line always reflect this attempt.
            sync.push { ok ->
                working(false)
                toast(if (ok) R.string.account_backup_done else R.string.account_backup_failed_short)
                render()
            }
        }
        // Sign-out needs a confirmation. The link is dropped and Firebase is signed out before
        // render(), which then finds neither a link nor a user and shows the sign-in panel.
        findViewById<View>(R.id.signOutBtn).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.account_signout_confirm)
                .setPositiveButton(R.string.account_signout) { _, _ ->
                    sync.unlink()
                    auth?.signOut()
                    render()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        // The first render sets every panel's visibility; until this call the layout's own
        // defaults are on screen.
        render()
    }

    /**
     * The visible panels follow a fixed table. With no auth, only the no-Firebase panel shows.
     * With auth but no link and no user, the sign-in panel shows. With no link but a signed-in
     * user, the setup and restore panels show together. When linked, the linked panel shows
     * whether or not a user is currently signed in.
     */
    private fun render() {
        val a = auth
        val user = a?.currentUser
        // A stored link counts only when Firebase is present, so without Firebase the no-Firebase
        // panel is the only one shown even if SyncManager still holds a link.
        val linked = a != null && sync.isLinked
        show(R.id.noFirebasePanel, a == null)
        show(R.id.signInPanel, a != null && !linked && user == null)
        show(R.id.setupPanel, !linked && user != null)
        show(R.id.restorePanel, !linked && user != null)
        show(R.id.linkedPanel, linked)
        findViewById<TextView>(R.id.setupEmail).text = user?.email.orEmpty()
        findViewById<TextView>(R.id.restoreEmail).text = user?.email.orEmpty()
        // The linked panel's texts are filled only while that panel is visible; otherwise they
        // keep their old values.
        if (!linked) return
        findViewById<TextView>(R.id.linkedEmail).text = sync.linkedEmail().orEmpty()
        val at = sync.lastBackupAt()
        // Zero means no backup yet. Any other value is read as epoch milliseconds and shown as
        // year-month-day and 24-hour time inside the account_last_backup template.
        findViewById<TextView>(R.id.lastBackup).text = if (at == 0L) getString(R.string.account_never)
            else getString(R.string.account_last_backup, DateFormat.format("yyyy-MM-dd HH:mm", at))
        // A null error hides the error line. A non-null one is shown inside the
        // account_backup_failed template.
        val err = sync.lastError()
        show(R.id.backupError, err != null)
        findViewById<TextView>(R.id.backupError).text = err?.let { getString(R.string.account_backup_failed, it) }
    }

    /**
     * One path serves both sign-in and account creation; only the Firebase call differs. The email
     * is trimmed, but the password is used exactly as typed, including any surrounding spaces.
     * Without Firebase this returns at once, and the sign-in panel is hidden in that case anyway.
     */
    private fun signIn(create: Boolean) {
        val a = auth ?: return
        val email = findViewById<EditText>(R.id.emailInput).text.toString().trim()
        val pw = findViewById<EditText>(R.id.passwordInput).text.toString()
        val error = findViewById<TextView>(R.id.signInError)
        // An empty email (after trimming) or an empty password stops here with the fill-fields
        // message, before any network call and without the spinner.
        if (email.isEmpty() || pw.isEmpty()) { error.setText(R.string.account_fill_fields); show(R.id.signInError, true); return }
        working(true)
        val task = if (create) a.createUserWithEmailAndPassword(email, pw) else a.signInWithEmailAndPassword(email, pw)
        task.addOnCompleteListener { t ->
            working(false)
            // On success the old error line is hidden, and render() moves to the setup and restore
            // panels because currentUser is now set.
            if (t.isSuccessful) { show(R.id.signInError, false); render(); return@addOnCompleteListener }
            // The weak-password check comes before the invalid-credentials check because
            // Firebase's weak-password exception is a subclass of the invalid-credentials one. If
            // the order were swapped, a weak password would get the invalid message. Any other
            // exception, including none, gets the generic account_err.
            error.setText(when (t.exception) {
                is FirebaseAuthWeakPasswordException -> R.string.account_err_weak
                is FirebaseAuthInvalidCredentialsException -> R.string.account_err_invalid
                is FirebaseAuthUserCollisionException -> R.string.account_err_in_use
                is FirebaseNetworkException -> R.string.account_err_network
                else -> R.string.account_err
            })
            show(R.id.signInError, true)
        }
    }

    // The backup is wrapped under the master key: set a master password first, or unlock.
    private fun withMasterKey(then: () -> Unit) {
        val app = App.instance
        when {
            // There are three cases. With no master password yet, the user sets a new one, it is
            // stored, then the action runs. With a password but no session key, the action runs
            // only through the unlock dialog's confirm callback. With the key already in memory,
            // the action runs at once.
            !app.hasPassword() -> PasswordDialog.promptNew(this, getString(R.string.account_master_needed),
                getString(R.string.account_master_new_msg)) { pw -> app.setPassword(pw); then() }
            App.sessionKey == null -> PasswordDialog.promptUnlock(this, getString(R.string.account_master_needed),
                getString(R.string.account_master_msg), onOk = then)
            else -> then()
        }
    }

    /**
     * The link is recorded with the signed-in user's id and email before the first backup starts.
     * If no user is signed in, the method returns without linking anything.
     */
    private fun setup() {
        val user = auth?.currentUser ?: return
        sync.link(user.uid, user.email)
        working(true)
        sync.setup { ok ->
            working(false)
            toast(if (ok) R.string.account_setup_done else R.string.account_backup_failed_short)
            render()
        }
    }

    /**
     * The typed password goes to SyncManager.restore together with the user's id and email (empty
     * when the account has none). The returned code picks the toast, and any code not listed falls
     * back to account_err. render() then shows the linked panel if the restore linked this device.
     */
    private fun restore() {
        val user = auth?.currentUser ?: return
        PasswordDialog.promptSingle(this, getString(R.string.account_restore_title),
            getString(R.string.account_restore_msg)) { pw ->
            working(true)
            sync.restore(user.uid, user.email.orEmpty(), pw) { result ->
                working(false)
                toast(when (result) {
                    SyncManager.RESTORE_OK -> R.string.account_restore_done
                    SyncManager.RESTORE_WRONG_PASSWORD -> R.string.account_wrong_pw
                    SyncManager.RESTORE_NO_BACKUP -> R.string.account_no_backup
                    else -> R.string.account_err
                })
                render()
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden panels take up no space in the layout.
     */
    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun working(on: Boolean) = show(R.id.working, on)

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_LONG).show()
}
