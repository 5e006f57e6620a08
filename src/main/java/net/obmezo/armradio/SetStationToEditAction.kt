/*
 * Click action that marks its radio as the station to edit by writing the shared state.
 */
package net.obmezo.armradio

import androidx.compose.runtime.MutableState

internal class SetStationToEditAction(
    private val radio: Radio,
    private val stationToEdit: MutableState<Radio?>,
) : () -> Unit {
    override fun invoke() {
        stationToEdit.value = radio
    }
}
