package com.tormenix.sirri

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: starts the app from its launcher and prints what the first screen shows, on a first
 * run and on the run after it. `mvn -q test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        var screen = AppDriver.launch()
        AppDriver.next(screen)?.let { screen = it }
        println("== First run: ${screen.javaClass.simpleName}")
        AppDriver.shownTexts(screen.window.decorView).forEach { println("  $it") }
        screen.findViewById<android.view.View>(R.id.skipBtn)?.performClick()
        screen = AppDriver.launch()
        AppDriver.next(screen)?.let { screen = it }
        println("== Next start: ${screen.javaClass.simpleName}")
        AppDriver.shownTexts(screen.window.decorView).forEach { println("  $it") }
    }
}
