/*
 * Callback that starts one station through the service and records it in shared Compose state as
 * buffering and currently playing.
 */
package net.obmezo.armradio

import androidx.compose.runtime.MutableState

internal class PlayRadioAction(
    private val radio: Radio,
    private val radioService: RadioService?,
    private val currentlyPlayingRadio: MutableState<Radio?>,
    private val isBuffering: MutableState<Boolean>,
    private val currentLanguage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Re-selecting the current station does nothing, so playback is not restarted.
        if (radio != currentlyPlayingRadio.value) {
            isBuffering.value = true
            radioService?.play(radio, currentLanguage.value)
            currentlyPlayingRadio.value = radio
        }
    }
}
