package net.obmezo.armradio

import androidx.compose.runtime.MutableState

/**
 * Binds one radio so a row's delete action marks that station for deletion.
 */
internal class MainActivityRadioListScreenClosure10x1x3x2x1x2x3x1(
    private val radio: Radio,
    private val stationToDelete: MutableState<Radio?>,
) : () -> Unit {
    override fun invoke() {
        setStationToDelete(stationToDelete, radio)
    }
}
