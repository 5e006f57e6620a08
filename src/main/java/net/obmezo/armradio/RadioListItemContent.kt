/*
 * Renders one list row as a clickable card for the radio at a given index. It reads shared Compose
 * state (favorites, the currently playing radio and buffering) to choose the card's colors and
 * flags. The rest of the shared state goes on to RadioCardContent. A click runs a PlayRadioAction
 * that is built once per radio and service. Because the fields are MutableState values read during
 * composition, changing any of them recomposes the row.
 */
package net.obmezo.armradio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class RadioListItemContent(
    private val items: List<Radio>,
    private val favorites: MutableState<Set<String>>,
    private val radioService: RadioService,
    private val playingCardBackgroundColor: Color,
    private val cardBackgroundColor: Color,
    private val playingCardContentColor: Color,
    private val cardContentColor: Color,
    private val currentlyPlayingRadio: MutableState<Radio?>,
    private val isBuffering: MutableState<Boolean>,
    private val currentLanguage: MutableState<String>,
    private val userConfig: UserConfig,
    private val isPlaying: MutableState<Boolean>,
    private val stationToDelete: MutableState<Radio?>,
    private val stationToEdit: MutableState<Radio?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val radio = items[index]
        // Favorites are matched by radio name, so radios that share a name all show as favorites.
        val isFavorite = favorites.value.contains(radio.name)
        // Uses ==, so the match follows Radio's equals, and only the matching row gets the playing
        // colors.
        val isCurrentlyPlayingRadio = currentlyPlayingRadio.value == radio
        // Buffering is shown only on the row that is currently playing.
        val isCurrentlyPlayingAndBuffering = isCurrentlyPlayingRadio && isBuffering.value

        // Keyed on radio and service, so the same action instance is reused across recompositions
        // until either of them changes.
        val onClick = remember(radio, radioService) {
            PlayRadioAction(
                radio,
                radioService,
                currentlyPlayingRadio,
                isBuffering,
                currentLanguage,
            )
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            colors = CardDefaults.cardColors(
                containerColor = if (isCurrentlyPlayingRadio) playingCardBackgroundColor else cardBackgroundColor,
                contentColor = if (isCurrentlyPlayingRadio) playingCardContentColor else cardContentColor
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            content = { RadioCardContent(
                isFavorite,
                userConfig,
                radio,
                index,
                isCurrentlyPlayingAndBuffering,
                isCurrentlyPlayingRadio,
                playingCardContentColor,
                favorites,
                currentLanguage,
                isPlaying,
                stationToDelete,
                stationToEdit,
            ) }
        )
    }
}
