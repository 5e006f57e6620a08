/*
 * Draws one row of a radio station card inside a column: a favorite toggle, the numbered localized
 * name, a buffering spinner, a playing animation, and delete and edit buttons for custom stations.
 * The favorite button writes through UserConfig and then reloads the favorites set into shared
 * state, so recomposition picks up the change. Delete and edit do not act directly; they only
 * place the station into state that other code observes.
 */
package net.obmezo.armradio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
internal fun ColumnScope.RadioCardContent(
    isFavorite: Boolean,
    userConfig: UserConfig,
    radio: Radio,
    index: Int,
    showBuffering: Boolean,
    isCurrentlyPlayingRadio: Boolean,
    playingCardContentColor: Color,
    favorites: MutableState<Set<String>>,
    currentLanguage: MutableState<String>,
    isPlaying: MutableState<Boolean>,
    stationToDelete: MutableState<Radio?>,
    stationToEdit: MutableState<Radio?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, top = 14.dp, end = 14.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Persist first, then copy the stored set back into state; the toggle direction comes from
        // the isFavorite value passed in for this composition.
        IconButton(onClick = {
            if (isFavorite) userConfig.removeFavorite(radio) else userConfig.saveFavorite(
                radio
            )
            favorites.value = userConfig.getFavorites()
        }) {
            Icon(
                imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = "Favorite Icon",
                modifier = Modifier.size(25.dp),
                tint = when {
                    isFavorite -> Color.Red
                    isCurrentlyPlayingRadio -> Color.White
                    else -> Color.Gray
                }
            )
        }

        // index is zero-based, so index 0 shows as "1. "; weight 1 lets the name take the leftover
        // width and pushes the icons to the right.
        Text(
            text = "${index + 1}. ${getDisplayName(radio, currentLanguage.value)}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
        )

        if (showBuffering) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(24.dp),
                color = Color.White,
            )
        }

        // The wave animation needs both conditions, the selected station and playback actually
        // running, so a paused current station shows none.
        if (isCurrentlyPlayingRadio && isPlaying.value) {
            AsyncImage(
                model = R.drawable.wave,
                contentDescription = "Playing Animation",
                modifier = Modifier
                    .size(30.dp),
                colorFilter = ColorFilter.tint(playingCardContentColor)
            )
        }

        if (radio.isCustom) {
            // This small weighted spacer shares the remaining width with the name before the
            // action buttons.
            Spacer(Modifier.weight(0.1f))
            IconButton(
                onClick = { stationToDelete.value = radio },
                content = { Icon(Icons.Filled.Delete, contentDescription = "Delete") },
            )
            IconButton(
                onClick = { stationToEdit.value = radio },
                content = { Icon(Icons.Filled.Edit, contentDescription = "Edit") },
            )
        }
    }
}
