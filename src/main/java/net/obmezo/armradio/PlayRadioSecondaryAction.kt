/*
 * Callback identical in behavior to the primary play action: starts the station through the
 * service and updates the shared buffering and current-station state.
 */
package net.obmezo.armradio

import androidx.compose.runtime.MutableState

internal class PlayRadioSecondaryAction(
    private val radio: Radio,
    private val radioService: RadioService?,
    private val currentlyPlayingRadio: MutableState<Radio?>,
    private val isBuffering: MutableState<Boolean>,
    private val currentLanguage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The equality check skips sending play again for the station that is already current.
        if (radio != currentlyPlayingRadio.value) {
            isBuffering.value = true
            radioService?.play(radio, currentLanguage.value)

            currentlyPlayingRadio.value = radio
        }
    }
}
