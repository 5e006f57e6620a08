/*
 * Callback that flips one station's favorite status in UserConfig based on the given flag, then
 * reloads the saved favorites into shared state.
 */
package net.obmezo.armradio

import androidx.compose.runtime.MutableState

internal class ToggleFavoriteSecondaryAction(
    private val isFavorite: Boolean,
    private val userConfig: UserConfig,
    private val radio: Radio,
    private val favorites: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (isFavorite) userConfig.removeFavorite(radio) else userConfig.saveFavorite(radio)
        favorites.value = userConfig.getFavorites()
    }
}
