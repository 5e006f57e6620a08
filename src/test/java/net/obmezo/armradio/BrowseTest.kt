/*
 * Checks the two media browser services through onGetRoot and onLoadChildren, against a
 * RadioService that Host starts on the stub station list. The children helper catches what a
 * service sends in a SentResult and reduces each item to its media id and title. The car service
 * is also checked to hand out the running RadioService's session token.
 */
package net.obmezo.armradio

import android.support.v4.media.MediaBrowserCompat.MediaItem
import androidx.media.MediaBrowserServiceCompat
import androidx.media.SentResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Fails with a NullPointerException if onLoadChildren has not sent its result by the time it
     * returns.
     */
    private fun children(service: MediaBrowserServiceCompat, parentId: String): List<Pair<String?, String>> {
        val result = SentResult<MutableList<MediaItem>>()
        service.onLoadChildren(parentId, result)
        return result.sent!!.map { it.mediaId to it.description.title.toString() }
    }

    @Test
    fun radioServiceServesAllStationsAndFavorites() {
        val service = Host.startRadioService()
        assertEquals("media_root_id", service.onGetRoot("a.browser", 1, null)!!.rootId)
        assertEquals(listOf("all_stations", "favorites"), children(service, "media_root_id").map { it.first })
        // A station's media id is its name, and the ids come in the same order as fullRadioList.
        assertEquals(service.fullRadioList.map { it.name }, children(service, "all_stations").map { it.first })
        // Index 2 is Radio Gyumri in the stub list.
        UserConfig(service).saveFavorite(service.fullRadioList[2])
        // The favorite keeps its Armenian name as media id, while its title follows the language
        // set here.
        service.updateLanguage("ru")
        assertEquals(listOf("Ռադիո Գյումրի" to "Радио Гюмри"), children(service, "favorites"))
    }

    @Test
    fun autoServiceServesTheRunningRadioServiceWithItsSession() {
        val service = Host.startRadioService()
        val auto = Robolectric.buildService(AutoMediaBrowserService::class.java).create().get()
        assertEquals(service.mediaSession.sessionToken, auto.sessionToken)
        // Unlike RadioService's root, this one is used without a null check, and the car service's
        // ids are upper case.
        assertEquals("ROOT", auto.onGetRoot("a.car", 1, null).rootId)
        assertEquals(listOf("ALL_STATIONS", "FAVORITES"), children(auto, "ROOT").map { it.first })
        assertEquals(service.fullRadioList.map { it.name }, children(auto, "ALL_STATIONS").map { it.first })
        UserConfig(service).saveFavorite(service.fullRadioList[0])
        service.updateLanguage("en")
        // Index 0 is Radio Sevan, so with English set its title is Radio Sevan.
        assertEquals(listOf("Ռադիո Սևան" to "Radio Sevan"), children(auto, "FAVORITES"))
    }
}
