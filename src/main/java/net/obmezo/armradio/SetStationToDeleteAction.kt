/*
 * Click action that marks its radio as the station to delete by writing the shared state.
 */
package net.obmezo.armradio

import androidx.compose.runtime.MutableState

internal class SetStationToDeleteAction(
    private val radio: Radio,
    private val stationToDelete: MutableState<Radio?>,
) : () -> Unit {
    override fun invoke() {
        stationToDelete.value = radio
    }
}
