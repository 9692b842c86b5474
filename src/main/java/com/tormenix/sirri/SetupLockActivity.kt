/*
 * The enable button checks the two password fields, then stores the password, turns the app lock
 * on and marks onboarding done. Skip only marks onboarding done. Either way, goMain() opens
 * MainActivity in a fresh task.
 */
package com.tormenix.sirri

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

// First-run screen: optionally set a password and turn on the app lock, or skip.
class SetupLockActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved theme is applied before super.onCreate so the inflated views use it.
        setTheme(Themes.byId(App.instance.themeId()).style)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_lock)
        val pw1 = findViewById<EditText>(R.id.pw1)
        val pw2 = findViewById<EditText>(R.id.pw2)
        val error = findViewById<TextView>(R.id.errorText)

        findViewById<View>(R.id.enableBtn).setOnClickListener {
            val a = pw1.text.toString()
            val b = pw2.text.toString()
            when {
                // Length is checked before equality, so "abc" and "abd" report setup_short, not
                // setup_mismatch.
                a.length < 4 -> { error.visibility = View.VISIBLE; error.setText(R.string.setup_short) }
                a != b -> { error.visibility = View.VISIBLE; error.setText(R.string.setup_mismatch) }
                else -> {
                    App.instance.setPassword(a.toCharArray())
                    App.instance.setAppLock(true)
                    App.instance.setOnboarded()
                    goMain()
                }
            }
        }
        findViewById<View>(R.id.skipBtn).setOnClickListener {
            App.instance.setOnboarded()
            goMain()
        }
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
