/*
 * Wraps the content in MaterialTheme with a colour scheme picked by darkTheme: the library's
 * default dark scheme, or a light scheme built from the app's colour resources.
 */
package net.obmezo.armradio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import net.obmezo.armradio.R

@Composable
fun ArmRadioTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colorScheme = if (darkTheme) {
        darkColorScheme()
    } else {
        // Only these seven roles come from resources; every other light role keeps
        // lightColorScheme's default, and colorResource needs to be called during composition.
        lightColorScheme(
            primary = colorResource(R.color.colorPrimary),
            onPrimary = colorResource(R.color.colorOnPrimary),
            primaryContainer = colorResource(R.color.colorPrimaryVariant),
            secondary = colorResource(R.color.colorSecondary),
            onSecondary = colorResource(R.color.colorOnSecondary),
            background = colorResource(R.color.windowBackground),
            onBackground = colorResource(R.color.colorOnBackground),
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
