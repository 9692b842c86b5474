/*
 * Drives the account screen from the launcher, as a user would. The first test creates an account,
 * sets up a backup, and checks that later changes are pushed only after a delay. It then wipes
 * local state and restores on the same account. The second test walks through every sign-in error
 * message and a restore from an account that has no backup. Each test starts signed out with no
 * keys in memory. Emails built from System.nanoTime keep accounts from colliding between runs.
 */
package com.tormenix.sirri

import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.tormenix.sirri.AppDriver.answerPassword
import com.tormenix.sirri.AppDriver.click
import com.tormenix.sirri.AppDriver.launch
import com.tormenix.sirri.AppDriver.next
import com.tormenix.sirri.AppDriver.text
import com.tormenix.sirri.AppDriver.type
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Cloud backup and restore, on the Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @Before fun fresh() {
        AppDriver.fresh()
        FirebaseAuth.getInstance().signOut()
    }

    private val app get() = AppDriver.app

    /**
     * Follows the launcher's main screen, the More tab and the account row; each next() moves to
     * the activity just started.
     */
    private fun openAccount(): Activity {
        val main = launch()
        click(main, R.id.navMore)
        val more = next(main)!!
        click(more, R.id.accountRow)
        return next(more)!!
    }

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun signIn(account: Activity, email: String, pw: String, button: Int) {
        type(account, R.id.emailInput, email)
        type(account, R.id.passwordInput, pw)
        click(account, button)
    }

    @Test fun backUpThenRestoreOnAWipedDevice() {
        AppDriver.onboard("abcd", appLock = false)
        val email = "user${System.nanoTime()}@example.com"
        val account = openAccount()
        assertTrue(shown(account, R.id.signInPanel))
        // Creating the account also signs in, so the setup and restore panels appear together.
        signIn(account, email, "secret1", R.id.createBtn)
        assertTrue(shown(account, R.id.setupPanel) && shown(account, R.id.restorePanel))
        // No password dialog is answered here because the master key is already in memory after
        // onboard, which the later App.sessionKey!! also relies on.
        click(account, R.id.setupBtn)
        assertEquals(app.getString(R.string.account_setup_done), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(account, R.id.linkedPanel))
        assertEquals(email, text(account, R.id.linkedEmail))
        assertNotEquals(app.getString(R.string.account_never), text(account, R.id.lastBackup))

        // A change pushes after 4 s; a new master password re-wraps the sync key and pushes again.
        val backedUp = app.sync.lastBackupAt()
        // The short sleep ensures any later backup gets a timestamp strictly greater than
        // backedUp.
        Thread.sleep(5)
        app.store.upsert(Note(title = "plain", content = """{"body":"hi"}"""))
        app.store.upsert(Note(title = "secret", locked = true,
            content = "enc:" + Crypto.encrypt(App.sessionKey!!, """{"body":"hidden"}""".toByteArray())))
        // Idling 3 seconds and then 2 more brackets the push delay: the timestamp is unchanged
        // before it and has moved after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(backedUp, app.sync.lastBackupAt())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(app.sync.lastBackupAt() > backedUp)
        assertTrue(app.changePasswordWithCurrentKey("efgh".toCharArray()))
        // Gives the push that follows the password change time to run before the device is wiped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        // A wiped device: no preferences, files, notes or keys; not signed in.
        app.prefs.edit().clear().commit()
        app.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
        app.store.replaceAll(emptyList())
        AppDriver.fresh()
        FirebaseAuth.getInstance().signOut()
        // With onboarding cleared, the launcher's gate starts the setup screen, which is skipped
        // to reach the app.
        val setup = next(launch())!!
        click(setup, R.id.skipBtn)
        val fresh = openAccount()
        signIn(fresh, email, "secret1", R.id.signInBtn)
        click(fresh, R.id.restoreBtn)
        // The former master password no longer opens the backup: restore reports a wrong password
        // and imports no notes.
        answerPassword("abcd")
        assertEquals(app.getString(R.string.account_wrong_pw), ShadowToast.getTextOfLatestToast())
        assertTrue(app.store.list().isEmpty())
        click(fresh, R.id.restoreBtn)
        answerPassword("efgh")
        assertEquals(app.getString(R.string.account_restore_done), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(fresh, R.id.linkedPanel))
        val secret = app.store.list().first { it.title == "secret" }
        assertTrue(secret.locked)
        // The locked note decrypts right after restore, with no unlock step. Dropping the key and
        // unlocking with the new password then checks that this password is in place on the
        // device.
        assertEquals("hidden", app.decryptContent(secret)!!.getString("body"))
        App.sessionKey = null
        assertTrue(app.unlock("efgh".toCharArray()))
        assertEquals(listOf("plain", "secret"), app.store.list().map { it.title }.sorted())

        // Signing out clears the link and returns the screen to the sign-in panel.
        click(fresh, R.id.signOutBtn)
        AppDriver.confirm()
        assertTrue(shown(fresh, R.id.signInPanel))
        assertTrue(!app.sync.isLinked)
    }

    @Test fun signInErrorsAndNoBackup() {
        AppDriver.onboard()
        val account = openAccount()
        // Empty fields are rejected before any call to Firebase.
        signIn(account, "", "", R.id.signInBtn)
        assertEquals(app.getString(R.string.account_fill_fields), text(account, R.id.signInError))
        val email = "other${System.nanoTime()}@example.com"
        // Signing in to an email that has no account yet gives the invalid-credentials message.
        signIn(account, email, "secret1", R.id.signInBtn)
        assertEquals(app.getString(R.string.account_err_invalid), text(account, R.id.signInError))
        // A three-character password is rejected as weak when creating an account.
        signIn(account, email, "123", R.id.createBtn)
        assertEquals(app.getString(R.string.account_err_weak), text(account, R.id.signInError))
        signIn(account, email, "secret1", R.id.createBtn)
        // Signing out directly does not re-render, but the inputs and buttons can still be driven,
        // so the next create runs as a fresh attempt on the same email.
        FirebaseAuth.getInstance().signOut()
        signIn(account, email, "secret2", R.id.createBtn)
        assertEquals(app.getString(R.string.account_err_in_use), text(account, R.id.signInError))
        signIn(account, email, "secret1", R.id.signInBtn)
        // Restoring from an account that never backed up reports no backup rather than a wrong
        // password.
        click(account, R.id.restoreBtn)
        answerPassword("abcd")
        assertEquals(app.getString(R.string.account_no_backup), ShadowToast.getTextOfLatestToast())
    }
}
