package com.tormenix.sirri

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's main screens: applies the chosen theme, and is the launcher gate. A first run
 * goes to the setup screen; while the app lock is on and no key is in memory (also after the
 * auto-lock of App.onActivityStopped) the lock screen is shown instead.
 */
open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so inflated views pick it up.
        setTheme(Themes.byId(App.instance.themeId()).style)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        val app = App.instance
        val gate = when {
            !app.isOnboarded() -> SetupLockActivity::class.java
            app.appLockEnabled() && App.sessionKey == null -> LockActivity::class.java
            else -> return
        }
        startActivity(Intent(this, gate)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
