package com.tormenix.sirri

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the app as a person would: from the launcher, through the activities it starts. */
object AppDriver {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Starts the launcher activity that the manifest names. */
    fun launch(): Activity =
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    /** Follows the activity that [from] started last, or returns null when it started none. */
    fun next(from: Activity): Activity? = shadowOf(from).nextStartedActivity?.let { start(it) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun click(root: View, id: Int) { root.findViewById<View>(id).performClick(); idle() }
    fun click(a: Activity, id: Int) = click(a.window.decorView, id)

    fun type(root: View, id: Int, text: String) { root.findViewById<EditText>(id).setText(text) }
    fun type(a: Activity, id: Int, text: String) = type(a.window.decorView, id, text)

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Types [pw] into the open password dialog (twice for a new password) and confirms it. */
    fun answerPassword(pw: String, again: String = pw) {
        val d = dialog()!!
        d.findViewById<EditText>(R.id.dialogInput).setText(pw)
        d.findViewById<EditText>(R.id.dialogInput2).setText(again)
        d.findViewById<View>(R.id.dialogOk).performClick()
        idle()
    }

    /** Every shown text of a screen, in layout order. */
    fun shownTexts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> listOfNotNull(v.text.toString().ifEmpty { v.hint?.toString() })
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The app on a first run: onboarded or not, no keys in memory. */
    fun onboard(password: String? = null) {
        if (password != null) { app.setPassword(password.toCharArray()); app.setAppLock(true) }
        app.setOnboarded()
    }
}
