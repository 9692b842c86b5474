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
import org.robolectric.android.controller.ActivityController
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
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers[controller.get()] = controller
        idle()
        return controller.get()
    }

    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    /** [a] comes back to the front, as after the screen it started finishes. */
    fun comeBack(a: Activity) { controllers[a]!!.pause().stop().restart().resume(); idle() }

    /** [a] is made anew from its saved state, as when the screen turns or the system needed room. */
    fun recreate(a: Activity): Activity =
        controllers.remove(a)!!.recreate().also { controllers[it.get()] = it; idle() }.get()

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

    /** Picks item [index] of the open appcompat AlertDialog's list. */
    fun pickItem(index: Int) {
        val d = dialog() as androidx.appcompat.app.AlertDialog
        val list = d.listView
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        idle()
    }

    /** Presses the open AlertDialog's positive button. */
    fun confirm() {
        (dialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The note titles that a notes list shows, top first. */
    fun rows(a: Activity, listId: Int): List<String> {
        val rv = a.findViewById<androidx.recyclerview.widget.RecyclerView>(listId)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.noteTitle).text.toString() }
    }

    /** The row of a notes list whose title is [title]. */
    fun row(a: Activity, listId: Int, title: String): View {
        val i = rows(a, listId).indexOf(title)
        return a.findViewById<androidx.recyclerview.widget.RecyclerView>(listId).getChildAt(i)
    }

    /** Every shown text of a screen, in layout order. */
    fun shownTexts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> listOfNotNull(v.text.toString().ifEmpty { v.hint?.toString() })
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Clears what the process keeps between tests: the keys in memory. */
    fun fresh() {
        App.sessionKey = null
        App.sectionKeys.clear()
        MainActivity.keepSectionUnlock = false
    }

    /** The app on a first run: onboarded or not, no keys in memory. */
    fun onboard(password: String? = null, appLock: Boolean = password != null) {
        if (password != null) { app.setPassword(password.toCharArray()); app.setAppLock(appLock) }
        app.setOnboarded()
    }
}
