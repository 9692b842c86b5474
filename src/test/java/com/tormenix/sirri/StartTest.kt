/*
 * Tests the first-run setup, the skip path, the auto-lock on leaving the app and the lock screen,
 * by launching screens through AppDriver and checking which activity each start opens next.
 */
package com.tormenix.sirri

import com.tormenix.sirri.AppDriver.click
import com.tormenix.sirri.AppDriver.launch
import com.tormenix.sirri.AppDriver.next
import com.tormenix.sirri.AppDriver.text
import com.tormenix.sirri.AppDriver.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start and the lock screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun fresh() = AppDriver.fresh()

    private val app get() = AppDriver.app

    @Test fun firstRunSetsPasswordAndLaterRunsAskForIt() {
        val setup = next(launch())!!
        assertTrue(setup is SetupLockActivity)
        // A three-character password gives the too-short error, and four characters that differ
        // give the mismatch error; correcting only pw2 keeps pw1 as typed and enables the lock.
        type(setup, R.id.pw1, "abc"); type(setup, R.id.pw2, "abc")
        click(setup, R.id.enableBtn)
        assertEquals(app.getString(R.string.setup_short), text(setup, R.id.errorText))
        type(setup, R.id.pw1, "abcd"); type(setup, R.id.pw2, "abce")
        click(setup, R.id.enableBtn)
        assertEquals(app.getString(R.string.setup_mismatch), text(setup, R.id.errorText))
        type(setup, R.id.pw2, "abcd")
        click(setup, R.id.enableBtn)
        assertTrue(next(setup) is MainActivity)
        assertTrue(app.isOnboarded() && app.appLockEnabled())

        // A later run with no key in memory shows the lock screen.
        App.sessionKey = null
        assertTrue(next(launch()) is LockActivity)
    }

    @Test fun skipOpensNotesNowAndOnLaterRuns() {
        val setup = next(launch())!!
        click(setup, R.id.skipBtn)
        assertTrue(next(setup) is MainActivity)
        assertFalse(app.hasPassword())
        val main = launch()
        // A skipped setup starts no further screen: next gives null and the main screen stays
        // open.
        assertNull(next(main))
        assertFalse(main.isFinishing)
    }

    @Test fun autoLockShowsLockScreenWhenTheAppComesBack() {
        AppDriver.onboard("abcd")
        app.unlock("abcd".toCharArray())
        // setup() moves the activity through create, start and resume before the lifecycle steps
        // below.
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.recreate()                           // the screen turns: no leave
        assertTrue(App.sessionKey != null)
        // A picker covering every screen of the app is no real leave: the keys stay.
        app.externalUiInFlight = true
        // While externalUiInFlight is set, a stop keeps the session key; once it is cleared, the
        // next stop drops the key and the restarted screen sends the user to the lock screen.
        controller.pause().stop()
        assertTrue(App.sessionKey != null)
        controller.restart().resume()
        app.externalUiInFlight = false
        controller.pause().stop()
        assertNull(App.sessionKey)
        controller.restart().start()
        assertTrue(next(controller.get()) is LockActivity)
    }

    @Test fun unlockWithRightPasswordAndWrongOne() {
        AppDriver.onboard("abcd")
        App.sessionKey = null
        val lock = next(launch())!!
        type(lock, R.id.passwordInput, "wrong")
        click(lock, R.id.unlockBtn)
        // A wrong password shows the error, empties the field and leaves no key in memory; the
        // right one opens the notes and finishes the lock screen.
        assertEquals(android.view.View.VISIBLE, lock.findViewById<android.view.View>(R.id.errorText).visibility)
        assertEquals("", text(lock, R.id.passwordInput))
        assertNull(App.sessionKey)
        type(lock, R.id.passwordInput, "abcd")
        click(lock, R.id.unlockBtn)
        assertTrue(next(lock) is MainActivity)
        assertTrue(lock.isFinishing)
    }
}
