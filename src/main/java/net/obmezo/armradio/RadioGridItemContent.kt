/*
 * Supplies the composable content for each station cell of a lazy grid: it reads the shared
 * Compose states, works out the favorite and playing flags for the station at the index, and
 * builds remembered action objects that receive the mutable states themselves, so later clicks
 * write straight back into the screen state. The class has the function shape of a grid item
 * lambda, (LazyGridItemScope, Int) -> Unit, so one instance can be handed to the grid for every
 * index. Rendering itself is delegated to RadioGridItem.
 */
package net.obmezo.armradio

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

// Content of one cell in the station grid: renders the station at the given index.
class RadioGridItemContent(
    private val items: List<Radio>,
    private val favorites: MutableState<Set<String>>,
    private val radioService: RadioService?,
    private val userConfig: UserConfig,
    private val cardBackgroundColor: Color,
    private val cardContentColor: Color,
    private val playingCardBackgroundColor: Color,
    private val playingCardContentColor: Color,
    private val currentlyPlayingRadio: MutableState<Radio?>,
    private val currentLanguage: MutableState<String>,
    private val isBuffering: MutableState<Boolean>,
    private val stationToDelete: MutableState<Radio?>,
    private val stationToEdit: MutableState<Radio?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    /**
     * The grid scope is accepted to match the lambda shape but is not passed on to RadioGridItem.
     */
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless the index comes from a grid built over this same
        // items list.
        val radio = items[index]
        // Favorites are stored by station name, so two stations sharing a name share one favorite
        // flag.
        val isFavorite = favorites.value.contains(radio.name)
        // Radio is a data class, so this is field-by-field equality: any station with identical
        // fields counts as playing.
        val isPlaying = currentlyPlayingRadio.value == radio
        // Reading the .value properties during composition subscribes this cell to them, so a
        // change of language, favorites or playing station recomposes it.
        val language = currentLanguage.value
        // The remember keys decide when an action is rebuilt; the state holders are passed in
        // rather than their values, so one instance keeps seeing current values across
        // recompositions.
        val playAction = remember(radio, radioService) {
            PlayRadioSecondaryAction(
                radio,
                radioService,
                currentlyPlayingRadio,
                isBuffering,
                currentLanguage
            )
        }
        // isFavorite is a key because the flag is captured by value: toggling the favorite
        // produces a fresh action carrying the new flag.
        val favoriteAction = remember(isFavorite, userConfig, radio) {
            ToggleFavoriteSecondaryAction(isFavorite, userConfig, radio, favorites)
        }
        // Delete and edit only store the station in a shared state holder, so they depend on
        // nothing but the station.
        val deleteAction = remember(radio) {
            SetStationToDeleteAction(radio, stationToDelete)
        }
        val editAction = remember(radio) {
            SetStationToEditAction(radio, stationToEdit)
        }
        RadioGridItem(
            radio,
            index,
            isFavorite,
            language,
            isPlaying,
            playAction,
            favoriteAction,
            deleteAction,
            editAction,
            cardBackgroundColor,
            cardContentColor,
            playingCardBackgroundColor,
            playingCardContentColor
        )
    }
}
