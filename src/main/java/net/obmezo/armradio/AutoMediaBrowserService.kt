package net.obmezo.armradio

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import androidx.media.MediaBrowserServiceCompat

private const val ROOT_ID = "ROOT"
private const val ALL_STATIONS_ID = "ALL_STATIONS"
private const val FAVORITES_ID = "FAVORITES"

/**
 * Provides the content tree to Android Auto.
 *
 * The root offers two folders: all available radio stations and the user's favorites.
 * The service relies on [RadioServiceHolder] to reach the running [RadioService].
 * This service instance is responsible for telling Android Auto what content to display,
 * while the background service handles playback.
 */
class AutoMediaBrowserService : MediaBrowserServiceCompat() {

    override fun onCreate() {
        super.onCreate()
        // Connect to the MediaSession from the already-running RadioService.
        RadioServiceHolder.service?.mediaSession?.sessionToken?.let {
            sessionToken = it
        }
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // Every client gets the same root with no package or UID check.
        return BrowserRoot(ROOT_ID, null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        // Ensure sessionToken is set
        if (sessionToken == null) {
            // onCreate may run before RadioService exists; retrying here lets the token be picked
            // up on the first browse request once the service is running.
            RadioServiceHolder.service?.mediaSession?.sessionToken?.let {
                sessionToken = it
            }
        }

        val mediaItems = mutableListOf<MediaItem>()
        // Get the current language from the main service to display correct names
        val language = RadioServiceHolder.service?.currentLanguage ?: "hy"

        when (parentId) {
            ROOT_ID -> {
                mediaItems.add(createBrowsableMediaItem(ALL_STATIONS_ID, "All Stations"))
                mediaItems.add(createBrowsableMediaItem(FAVORITES_ID, "Favorites"))
            }
            ALL_STATIONS_ID -> {
                // When no RadioService is reachable this folder is sent as an empty list rather
                // than failing.
                val radioList = RadioServiceHolder.service?.fullRadioList ?: emptyList()
                radioList.forEach { radio ->
                    mediaItems.add(createPlayableMediaItem(radio, language))
                }
            }
            FAVORITES_ID -> {
                val radioList = RadioServiceHolder.service?.fullRadioList ?: emptyList()
                val favoriteNames = UserConfig(this).getFavorites()
                // Favorites are matched by radio.name, the same value used as the media ID, so a
                // station renamed in the list drops out of favorites; order follows the full list,
                // not the saved favorites.
                radioList.filter { favoriteNames.contains(it.name) }.forEach { radio ->
                    mediaItems.add(createPlayableMediaItem(radio, language))
                }
            }
            else -> {
                // If parentId is anything else, send null to indicate this is not a valid parent;
                // the client is told of an error instead of waiting.
                result.sendResult(null)
                return
            }
        }

        result.sendResult(mediaItems)
    }

    private fun createBrowsableMediaItem(mediaId: String, title: String): MediaItem {
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(mediaId)
            .setTitle(title)
            .build()
        return MediaItem(description, MediaItem.FLAG_BROWSABLE)
    }

    private fun createPlayableMediaItem(radio: Radio, language: String): MediaItem {
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(radio.name) // Use the original name as the unique ID
            .setTitle(getDisplayName(radio, language))
            .setIconUri(radio.thumbnail?.let { Uri.parse(it) })
            .build()
        return MediaItem(description, MediaItem.FLAG_PLAYABLE)
    }

    // Helper function to get the correct name based on language
    private fun getDisplayName(radio: Radio, language: String): String {
        // Only "ru" and "en" have translated names; a missing translation falls back to
        // radio.name, so the title is never null.
        return when (language) {
            "ru" -> radio.name_ru ?: radio.name
            "en" -> radio.name_eng ?: radio.name
            else -> radio.name
        }
    }
}
