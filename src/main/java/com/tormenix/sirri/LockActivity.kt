/*
 * Shows the password screen and passes the typed password to App.instance.unlock. The unlock
 * button and the keyboard's Done action both run the same attempt. Success opens MainActivity in a
 * fresh task and closes this screen. Failure shows the error text and clears the field.
 */
package com.tormenix.sirri

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class LockActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        val input = findViewById<EditText>(R.id.passwordInput)
        val error = findViewById<TextView>(R.id.errorText)

        fun tryUnlock() {
            // The password is handed over as a CharArray, not a String.
            val pw = input.text.toString().toCharArray()
            if (App.instance.unlock(pw)) {
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            } else {
                error.visibility = View.VISIBLE
                input.text.clear()
            }
        }

        findViewById<View>(R.id.unlockBtn).setOnClickListener { tryUnlock() }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { tryUnlock(); true } else false
        }
    }
}
