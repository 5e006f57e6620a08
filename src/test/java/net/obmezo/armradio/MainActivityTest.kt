/*
 * Drives MainActivity on a 1200dp-high screen against a real RadioService, which HostRule starts
 * before the Compose rule launches the activity. Because of that order, the activity finds the
 * service bound and the station list already fetched from the stub server. The helpers find nodes
 * by visible text or by content description. Because loading, playback and language changes finish
 * later on other threads, checks poll through Host.waitUntil and let Compose go idle on each
 * round. Each test checks the screen and the saved UserConfig values, and some also check the
 * service state, the session metadata and the notifications.
 */
package net.obmezo.armradio

import android.app.NotificationManager
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MainActivityTest {
    /**
     * Order 0 registers the service for bindService before the order 1 rule launches the activity.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so each use builds a UserConfig on the current activity, which is still
     * right after the activity is recreated.
     */
    private val config get() = UserConfig(compose.activity)
    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    private fun shown(text: String) = Host.texts(compose).contains(text)
    /**
     * Host.waitUntil moves the main looper on in 20 ms steps and throws after 20 s, so a wrong
     * text fails the test with "timed out".
     */
    private fun until(done: () -> Boolean) = Host.waitUntil { compose.waitForIdle(); done() }
    /**
     * Matches in the unmerged tree, the same one Host.texts reads, so any text that shown finds
     * can also be clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()
    private fun menu(item: Int) {
        compose.onNodeWithContentDescription("Menu").performClick()
        click(s(item))
    }
    /**
     * Picks the editable field whose label is that string and clears it before typing, so the new
     * text replaces any prefilled value.
     */
    private fun type(label: Int, text: String) =
        compose.onNode(hasSetTextAction() and hasText(s(label))).run { performTextClearance(); performTextInput(text) }

    @Test
    fun opensWithTheServiceStationsInTheSavedLanguage() {
        // Rows are numbered from 1, and with Armenian as the saved language they show the Armenian
        // names.
        until { shown("1. Ռադիո Սևան") }
        assertTrue(shown("5. Ռադիո Երևան") && shown(s(R.string.tab_all)) && shown(s(R.string.tab_favorites)))
        assertEquals("hy", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun favoritesTabFollowsTheHeartAndIsRestored() {
        until { shown("1. Ռադիո Սևան") }
        click(s(R.string.tab_favorites))
        // An empty favorites tab shows the loading_stations text.
        until { shown(s(R.string.loading_stations)) }
        click(s(R.string.tab_all))
        // Index 1 is the second row's heart, which belongs to Radio Ararat.
        compose.onAllNodesWithContentDescription("Favorite Icon")[1].performClick()
        assertEquals(setOf("Ռադիո Արարատ"), config.getFavorites())
        click(s(R.string.tab_favorites))
        until { shown("1. Ռադիո Արարատ") && !shown("1. Ռադիո Սևան") }
        // After recreation the favorites tab has to come back selected, with its one station
        // listed once.
        compose.activityRule.scenario.recreate()
        until { shown("1. Ռադիո Արարատ") && !shown("2. Ռադիո Արարատ") }
    }

    @Test
    fun gridModeIsSavedAndItsCellsPlayAndToggleFavorites() {
        until { shown("1. Ռադիո Սևան") }
        compose.onNodeWithContentDescription("Grid").performClick()
        assertEquals("grid", config.getViewMode())
        // Grid cells carry the same numbered names as the list rows.
        click("2. Ռադիո Արարատ")
        until { host.service.currentRadio?.name == "Ռադիո Արարատ" }
        // In the grid, index 0 is the first cell's heart, so Sevan becomes the only favorite and
        // Ararat stays unmarked.
        compose.onAllNodesWithContentDescription("Favorite Icon")[0].performClick()
        assertEquals(setOf("Ռադիո Սևան"), config.getFavorites())
        compose.onNodeWithContentDescription("List").performClick()
        assertEquals("list", config.getViewMode())
    }

    @Test
    fun aTapPlaysAndNextPreviousWalkTheShownList() {
        until { shown("1. Ռադիո Սևան") }
        click("1. Ռադիո Սևան")
        // Exactly one node shows the playing animation, and it belongs to the tapped station.
        until { host.service.isPlaying && compose.onAllNodesWithContentDescription("Playing Animation").fetchSemanticsNodes().size == 1 }
        fun command(action: String) = host.service.onStartCommand(Intent(action), 0, 1)
        command(RadioService.ACTION_NEXT)
        // While a switch is running, currentAction holds NEXT or PREVIOUS, and it is empty again
        // once the switch is done. Waiting for the empty value keeps the next command from landing
        // in the middle of a switch.
        until { host.service.currentRadio?.name == "Ռադիո Արարատ" && host.service.currentAction == "" }
        command(RadioService.ACTION_PREVIOUS)
        until { host.service.currentRadio?.name == "Ռադիո Սևան" && host.service.currentAction == "" }
        command(RadioService.ACTION_PREVIOUS)
        // PREVIOUS on the first of the five stations wraps around to the last one, Ռադիո Երևան.
        until { host.service.currentRadio?.name == "Ռադիո Երևան" }
    }

    @Test
    fun addDialogRejectsEmptyFieldsBadUrlsAndDuplicateNames() {
        until { shown("1. Ռադիո Սևան") }
        compose.onNodeWithContentDescription(s(R.string.add_station_title)).performClick()
        // With both fields empty, the dialog shows fill_all_fields.
        click(s(R.string.add_button_text))
        until { shown(s(R.string.fill_all_fields)) }
        type(R.string.add_station_name_label, "Ռադիո Սևան")
        type(R.string.add_station_url_label, "not a url")
        click(s(R.string.add_button_text))
        // A name that is already listed and a malformed URL each get their own error, plus
        // error_fix_errors, and nothing is saved.
        until { shown(s(R.string.error_name_duplicate)) && shown(s(R.string.error_url_invalid)) && shown(s(R.string.error_fix_errors)) }
        assertTrue(config.getCustomStations().isEmpty())
    }

    @Test
    fun ownStationsAreAddedEditedAndDeleted() {
        until { shown("1. Ռադիո Սևան") }
        compose.onNodeWithContentDescription(s(R.string.add_station_title)).performClick()
        type(R.string.add_station_name_label, "My FM")
        type(R.string.add_station_url_label, "http://my.example/fm")
        click(s(R.string.add_button_text))
        // Own stations come after the five fetched ones, so the first one added is number 6.
        until { shown("6. My FM") }
        compose.onNodeWithContentDescription("Edit").performClick()
        // Only the name is retyped; the URL keeps its prefilled value, as the assertion below
        // shows.
        type(R.string.add_station_name_label, "Our FM")
        click(s(R.string.edit_button_text))
        until { shown("6. Our FM") }
        assertEquals(listOf("Our FM" to "http://my.example/fm"), config.getCustomStations().map { it.name to it.url })
        compose.onNodeWithContentDescription("Delete").performClick()
        until { shown(s(R.string.confirm_delete_message, "Our FM")) }
        click(s(R.string.delete_button_text))
        until { !shown("6. Our FM") }
        assertTrue(config.getCustomStations().isEmpty())
    }

    @Test
    fun menuChangesLanguageAndThemeOpensPagesAndExits() {
        until { shown("1. Ռադիո Սևան") }
        // A station is playing first, so the session metadata and the notification exist and the
        // language change can relabel them.
        click("1. Ռադիո Սևան")
        until { host.service.isPlaying }
        menu(R.string.menu_change_language)
        click("Русский")
        until { shown("1. Радио Севан") }
        // The new language reaches the session title and the single notification, not only the
        // screen.
        assertEquals("Радио Севан", host.service.mediaSession.controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Радио Севан", shadowOf(shadowOf(host.service.getSystemService(NotificationManager::class.java)).allNotifications.single()).contentTitle)
        // Robolectric only records the requested locales, so applyLocale switches the qualifiers
        // and recreates the activity before the Russian tab label can show.
        Host.applyLocale(compose.activityRule.scenario)
        until { shown("Все") }
        assertEquals("ru", config.getLanguage())
        assertEquals("ru", host.service.currentLanguage)
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        menu(R.string.menu_change_theme_dark)
        assertEquals("dark", config.getTheme())
        // After the switch to dark, the menu offers the light theme instead.
        compose.onNodeWithContentDescription("Menu").performClick()
        until { shown(s(R.string.menu_change_theme_light)) }
        click(s(R.string.menu_rate_app))
        // Rating opens the store page for the app's own package through a market: URI.
        assertEquals("market://details?id=net.obmezo.armradio", shadowOf(compose.activity).nextStartedActivity.dataString)
        menu(R.string.menu_author)
        assertEquals(Intent.ACTION_VIEW, shadowOf(compose.activity).nextStartedActivity.action)
        // Exit finishes the activity and also makes the service stop itself.
        menu(R.string.menu_exit)
        assertTrue(compose.activity.isFinishing)
        assertTrue(shadowOf(host.service).isStoppedBySelf)
    }
}
