/*
 * Runs MainActivity on HostRule's service and prints the visible texts, together with the
 * service's playing and buffering flags and the notification's title and actions. After each tap
 * it applies any requested language through Host.applyLocale. It then lets the main looper run in
 * fixed steps instead of waiting for a condition, and prints again.
 */
package net.obmezo.armradio

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The app's start (README): MainActivity in Robolectric, its host here, printing what the screen
 * shows. -Dtap="a,b" taps those texts or icons in turn, "notification:Pause" a notification
 * action, and prints the screen after each. The test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class Start {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun notification() =
        shadowOf(host.service.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

    @Test
    fun start() {
        // Waits for a row numbered "1. " in any language, since the starting language is whatever
        // UserConfig has saved.
        Host.waitUntil { compose.waitForIdle(); Host.texts(compose).any { it.startsWith("1. ") } }
        Host.applyLocale(compose.activityRule.scenario)
        compose.waitForIdle()
        show("MainActivity")
        System.getProperty("tap").orEmpty().split(",").filter { it.isNotBlank() }.forEach { target ->
            if (target.startsWith("notification:")) {
                // The part after the colon has to equal an action title exactly; first throws if
                // no action has it, and the !! fails if there is no notification.
                val action = notification()!!.actions.first { it.title == target.substringAfter(':') }
                // Hands the intent saved in the action's PendingIntent straight to the service, as
                // if the action had been pressed.
                host.service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 1)
            } else {
                // Takes the first node whose text or content description equals the target, and
                // throws if none does.
                compose.onAllNodes(hasText(target) or hasContentDescription(target), useUnmergedTree = true)[0].performClick()
            }
            // Skipped after Exit, because a finishing activity is not recreated.
            if (!compose.activity.isFinishing) Host.applyLocale(compose.activityRule.scenario)
            // A hundred rounds of 20 ms of looper time plus a 10 ms sleep give the stream, the
            // service and the screen time to settle. waitForIdle is left out once the activity is
            // finishing.
            repeat(100) {
                if (!compose.activity.isFinishing) compose.waitForIdle()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(10)
            }
            show("after tapping \"$target\"")
        }
    }

    private fun show(title: String) {
        println("==== $title")
        if (compose.activity.isFinishing) println("  (the activity has finished)") else Host.texts(compose).forEach { println("  $it") }
        val n = notification()
        // Shows "none" when there is no notification, otherwise its title and its action titles.
        println("  [playing: ${host.service.isPlaying}; buffering: ${host.service.isBuffering}; notification: " +
            (n?.let { "${shadowOf(it).contentTitle} / ${it.actions.joinToString { a -> a.title }}" } ?: "none") + "]")
    }
}
