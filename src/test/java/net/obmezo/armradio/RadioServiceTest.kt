/*
 * Runs RadioService on its own, and each test starts one through Host. Host relays the session's
 * controller calls, and the station list comes from the stub server. Playback reads the stub's
 * endless WAV tone, so a test can check isPlaying, the session's playback state and metadata, and
 * the notification. Commands arrive the ways the system sends them: start intents with an action,
 * media button intents, or the session's transport controls.
 */
package net.obmezo.armradio

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    /**
     * Reads the state through the session's controller, so it is the value a media client would
     * get.
     */
    private fun state(service: RadioService) = service.mediaSession.controller.playbackState.state

    private fun command(service: RadioService, action: String) =
        service.onStartCommand(Intent(service, RadioService::class.java).setAction(action), 0, 1)

    @Test
    fun fetchesParsesAndMergesTheStationList() {
        val service = Host.startRadioService()
        assertEquals(listOf("Radio Sevan", "Radio Ararat", "Radio Gyumri", "Public Radio", "Radio Yerevan"),
            service.fullRadioList.map { it.name_eng })
        assertEquals("Радио Гюмри", service.fullRadioList[2].name_ru)
        // The network's Ararat replaces the static one.
        assertTrue(service.fullRadioList[1].url.startsWith(Host.stub.base))

        var served = false
        // The stub's HttpServer picks the longest matching context, so this path gets the
        // truncated XML instead of the catch-all 404.
        Host.stub.server.createContext("/broken.xml") { served = true; Host.stub.send(it, "<radios><radio><name>".toByteArray()); it.close() }
        RadioService.stationListUrl = Host.stub.base + "/broken.xml"
        val broken = Robolectric.buildService(RadioService::class.java).create().get()
        Host.waitUntil { served }
        // served only shows that the request arrived; the fixed pause gives the new service time
        // to parse the body and fall back.
        Thread.sleep(500)
        // The broken fetch leaves only the three static stations, in the order Public Radio, Radio
        // Yerevan, Radio Ararat.
        assertEquals(listOf("Public Radio", "Radio Yerevan", "Radio Ararat"), broken.fullRadioList.map { it.name_eng })
    }

    @Test
    fun playsTheStubStreamWithNotificationAndMetadata() {
        val service = Host.startRadioService()
        service.play(service.fullRadioList.first(), "en")
        Host.waitUntil { service.isPlaying }
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service))
        assertEquals("Radio Sevan", service.mediaSession.controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Radio Sevan", shadowOf(notification).contentTitle)
        // Action index 1 is the play/pause toggle: it reads Pause while playing and Play after a
        // pause.
        assertEquals("Pause", notification.actions[1].title)
    }

    @Test
    fun notificationAndMediaButtonsReachTheSessionCallback() {
        val service = Host.startRadioService()
        val notifications = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        command(service, RadioService.ACTION_PLAY)  // nothing chosen yet: the first station
        Host.waitUntil { service.isPlaying }
        assertEquals(service.fullRadioList.first(), service.currentRadio)

        command(service, RadioService.ACTION_PAUSE)
        Host.waitUntil { !service.isPlaying }
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service))
        assertEquals("Play", shadowOf(notifications).allNotifications.single().actions[1].title)

        command(service, RadioService.ACTION_PLAY)
        Host.waitUntil { service.isPlaying }
        command(service, RadioService.ACTION_NEXT)
        // currentAction is set as soon as NEXT or PREVIOUS is handled, without waiting for the new
        // stream to start.
        assertEquals("NEXT", service.currentAction)
        command(service, RadioService.ACTION_PREVIOUS)
        assertEquals("PREVIOUS", service.currentAction)

        // A stop media button clears currentRadio, sets STATE_STOPPED and makes the service stop
        // itself.
        service.onStartCommand(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)), 0, 2)
        Host.waitUntil { service.currentRadio == null }
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun playsFromMediaIdByName() {
        val service = Host.startRadioService()
        // The media id is the station's Armenian name, which here picks Radio Gyumri.
        service.mediaSession.controller.transportControls.playFromMediaId("Ռադիո Գյումրի", null)
        Host.waitUntil { service.isPlaying }
        assertEquals("Radio Gyumri", service.currentRadio!!.name_eng)
    }

    @Test
    fun aFailingStreamStopsAndResets() {
        val service = Host.startRadioService()
        // The stub answers /missing with a 404, so the stream fails and the service resets instead
        // of playing.
        service.play(Radio("Broken", null, null, Host.stub.base + "/missing"), "hy")
        Host.waitUntil { service.currentRadio == null }
        assertFalse(service.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service))
    }
}
