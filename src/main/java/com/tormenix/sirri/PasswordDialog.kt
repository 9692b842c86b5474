/*
 * Builds password prompts that all inflate the same dialog_password layout and differ only in how
 * the typed text is checked. Each method creates a Dialog on the given activity, fills title,
 * message and button text, wires OK and Cancel, then shows it. promptUnlock and
 * promptUnlockSection check the password through App.instance and call onOk with no argument once
 * it is accepted. promptSingle and promptNew only validate the text locally and hand it to onOk as
 * a CharArray. Pressing Cancel, pressing back or tapping outside each leads to onCancel.
 */
package com.tormenix.sirri

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

object PasswordDialog {

    /** Unlock using the main password.
     *  onCancel is called if the user dismisses the dialog. */
    fun promptUnlock(
        activity: AppCompatActivity,
        title: String,
        msg: String,
        onCancel: () -> Unit = {},
        onOk: () -> Unit
    ) {
        val dlg = Dialog(activity)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(R.layout.dialog_password)
        // ColorDrawable(0) is fully transparent, so only the layout's own background is drawn
        // instead of the default dialog frame.
        dlg.window?.setBackgroundDrawable(ColorDrawable(0))

        dlg.findViewById<TextView>(R.id.dialogTitle).text = title
        dlg.findViewById<TextView>(R.id.dialogMsg).text = msg
        dlg.findViewById<TextView>(R.id.dialogOk).text = activity.getString(R.string.open)
        val input = dlg.findViewById<EditText>(R.id.dialogInput)
        val err = dlg.findViewById<TextView>(R.id.dialogError)

        dlg.findViewById<TextView>(R.id.dialogOk).setOnClickListener {
            // The text is copied into a CharArray because that is what App.instance.unlock takes.
            val p = input.text.toString().toCharArray()
            // On a rejected password the dialog stays open so the user can retry; once shown, the
            // error stays visible on later attempts until the dialog closes.
            if (App.instance.unlock(p)) {
                // The dialog is dismissed before onOk runs, so the callback never sees it still on
                // screen.
                dlg.dismiss(); onOk()
            } else {
                err.visibility = View.VISIBLE
                err.setText(R.string.wrong_password)
            }
        }
        dlg.findViewById<TextView>(R.id.dialogCancel).setOnClickListener {
            // dismiss() does not fire the cancel listener set below, so this path calls onCancel
            // itself and it runs once.
            dlg.dismiss(); onCancel()
        }
        // Back presses and outside taps cancel the dialog, which fires this listener; without it
        // those paths would never reach onCancel.
        dlg.setOnCancelListener { onCancel() }
        dlg.show()
    }

    /** Unlock a section using its section password. */
    fun promptUnlockSection(
        activity: AppCompatActivity,
        sectionId: String,
        title: String,
        msg: String,
        onCancel: () -> Unit = {},
        onOk: () -> Unit
    ) {
        val dlg = Dialog(activity)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(R.layout.dialog_password)
        dlg.window?.setBackgroundDrawable(ColorDrawable(0))

        dlg.findViewById<TextView>(R.id.dialogTitle).text = title
        dlg.findViewById<TextView>(R.id.dialogMsg).text = msg
        dlg.findViewById<TextView>(R.id.dialogOk).text = activity.getString(R.string.open)
        val input = dlg.findViewById<EditText>(R.id.dialogInput)
        val err = dlg.findViewById<TextView>(R.id.dialogError)

        dlg.findViewById<TextView>(R.id.dialogOk).setOnClickListener {
            val p = input.text.toString().toCharArray()
            // Same flow as promptUnlock, but the password is checked by App.instance.unlockSection
            // against the given sectionId.
            if (App.instance.unlockSection(sectionId, p)) {
                dlg.dismiss(); onOk()
            } else {
                err.visibility = View.VISIBLE
                err.setText(R.string.wrong_password)
            }
        }
        dlg.findViewById<TextView>(R.id.dialogCancel).setOnClickListener {
            dlg.dismiss(); onCancel()
        }
        dlg.setOnCancelListener { onCancel() }
        dlg.show()
    }

    /** Prompt for a single password; only checks that it is not empty. */
    fun promptSingle(
        activity: AppCompatActivity,
        title: String,
        msg: String,
        onCancel: () -> Unit = {},
        onOk: (CharArray) -> Unit
    ) {
        val dlg = Dialog(activity)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(R.layout.dialog_password)
        dlg.window?.setBackgroundDrawable(ColorDrawable(0))

        dlg.findViewById<TextView>(R.id.dialogTitle).text = title
        dlg.findViewById<TextView>(R.id.dialogMsg).text = msg
        dlg.findViewById<TextView>(R.id.dialogOk).text = activity.getString(R.string.open)
        val input = dlg.findViewById<EditText>(R.id.dialogInput)
        val err = dlg.findViewById<TextView>(R.id.dialogError)

        dlg.findViewById<TextView>(R.id.dialogOk).setOnClickListener {
            val p = input.text.toString()
            // Only emptiness is checked, so a one-character entry such as "a" is accepted; the
            // error reuses the setup_short text.
            if (p.isEmpty()) {
                err.visibility = View.VISIBLE; err.setText(R.string.setup_short)
            } else {
                dlg.dismiss()
                // The text is passed on unchecked against any stored password; checking it is left
                // to onOk.
                onOk(p.toCharArray())
            }
        }
        dlg.findViewById<TextView>(R.id.dialogCancel).setOnClickListener { dlg.dismiss(); onCancel() }
        dlg.setOnCancelListener { onCancel() }
        dlg.show()
    }

    /** Prompt for a new password.
     *  Requires min length 4 and match between both fields. */
    fun promptNew(
        activity: AppCompatActivity,
        title: String,
        msg: String,
        onCancel: () -> Unit = {},
        onOk: (CharArray) -> Unit
    ) {
        val dlg = Dialog(activity)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(R.layout.dialog_password)
        dlg.window?.setBackgroundDrawable(ColorDrawable(0))

        dlg.findViewById<TextView>(R.id.dialogTitle).text = title
        dlg.findViewById<TextView>(R.id.dialogMsg).text = msg
        dlg.findViewById<TextView>(R.id.dialogOk).text = activity.getString(R.string.save)
        val input = dlg.findViewById<EditText>(R.id.dialogInput)
        val input2 = dlg.findViewById<EditText>(R.id.dialogInput2)
        // Only this prompt makes the confirmation field visible; the others never touch it.
        input2.visibility = View.VISIBLE
        val err = dlg.findViewById<TextView>(R.id.dialogError)

        dlg.findViewById<TextView>(R.id.dialogOk).setOnClickListener {
            val p1 = input.text.toString()
            val p2 = input2.text.toString()
            // Length is tested before the match, so "abc" and "abc" shows setup_short, "abcd" and
            // "abce" shows setup_mismatch, and "abcd" and "abcd" passes.
            if (p1.length < 4) { err.visibility = View.VISIBLE; err.setText(R.string.setup_short) }
            else if (p1 != p2) { err.visibility = View.VISIBLE; err.setText(R.string.setup_mismatch) }
            else {
                dlg.dismiss()
                // p1 equals p2 here, so passing p1 alone loses nothing.
                onOk(p1.toCharArray())
            }
        }
        dlg.findViewById<TextView>(R.id.dialogCancel).setOnClickListener { dlg.dismiss(); onCancel() }
        dlg.setOnCancelListener { onCancel() }
        dlg.show()
    }
}
