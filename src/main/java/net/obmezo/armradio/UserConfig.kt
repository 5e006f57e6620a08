/*
 * Stores user settings in one private SharedPreferences file: favorites as a set of station names,
 * the last tab, view mode, theme, language and custom stations. Each setter writes through a
 * single editor and calls apply, so writes are saved in the background, while getters read the
 * preferences directly. Custom stations are kept as "name||url" strings in a string set and turned
 * back into Radio objects on read.
 */
package net.obmezo.armradio

import android.content.Context
import android.content.SharedPreferences

class UserConfig(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("radio_user_config", Context.MODE_PRIVATE)
    /**
     * One editor is kept for the object's lifetime and reused by every setter.
     */
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()

    private val KEY_LAST_TAB_INDEX = "last_tab_index"
    private val KEY_THEME = "ui_theme"
    private val KEY_VIEW_MODE = "view_mode"
    private val KEY_LANGUAGE = "app_language"
    private val KEY_CUSTOM_STATIONS = "custom_stations"
    private val CUSTOM_STATION_DELIMITER = "||"

    /**
     * The stored set is copied before changing it, since sets returned by getStringSet must not be
     * modified; adding an existing name changes nothing.
     */
    fun saveFavorite(radio: Radio) {
        val favorites = getFavorites().toMutableSet()
        favorites.add(radio.name)
        editor.putStringSet("favorites", favorites)
        editor.apply()
    }

    /**
     * Removing a name that is absent leaves the set as it was.
     */
    fun removeFavorite(radio: Radio) {
        val favorites = getFavorites().toMutableSet()
        favorites.remove(radio.name)
        editor.putStringSet("favorites", favorites)
        editor.apply()
    }

    /**
     * An empty set when nothing was saved yet.
     */
    fun getFavorites(): Set<String> {
        return sharedPreferences.getStringSet("favorites", emptySet()) ?: emptySet()
    }

    fun isFavorite(radio: Radio): Boolean {
        return getFavorites().contains(radio.name)
    }

    fun saveLastTabIndex(index: Int) {
        editor.putInt(KEY_LAST_TAB_INDEX, index)
        editor.apply()
    }

    fun getLastTabIndex(): Int {
        return sharedPreferences.getInt(KEY_LAST_TAB_INDEX, 0)
    }

    fun saveViewMode(mode: String) {
        editor.putString(KEY_VIEW_MODE, mode)
        editor.apply()
    }

    fun getViewMode(): String {
        return sharedPreferences.getString(KEY_VIEW_MODE, "list") ?: "list"
    }

    fun saveTheme(theme: String) {
        editor.putString(KEY_THEME, theme)
        editor.apply()
    }

    fun getTheme(): String {
        return sharedPreferences.getString(KEY_THEME, "light") ?: "light"
    }

    fun saveLanguage(language: String) {
        editor.putString(KEY_LANGUAGE, language)
        editor.apply()
    }

    fun getLanguage(): String {
        return sharedPreferences.getString(KEY_LANGUAGE, "hy") ?: "hy"
    }

    /**
     * Entries are split on "||"; anything that does not give exactly two parts, such as a name or
     * URL containing "||", is skipped. Order follows the set, not the order stations were added.
     */
    fun getCustomStations(): List<Radio> {
        val customStringSet = sharedPreferences.getStringSet(KEY_CUSTOM_STATIONS, emptySet()) ?: emptySet()
        return customStringSet.mapNotNull {
            val parts = it.split(CUSTOM_STATION_DELIMITER)
            if (parts.size == 2) {
                Radio(name = parts[0], url = parts[1], isCustom = true, name_ru = null, name_eng = null)
            } else {
                null
            }
        }
    }

    /**
     * Adding the same name and URL twice stores one entry.
     */
    fun addCustomStation(name: String, url: String) {
        val currentStations = sharedPreferences.getStringSet(KEY_CUSTOM_STATIONS, HashSet<String>()) ?: HashSet()
        val newStations = HashSet(currentStations)
        newStations.add("$name$CUSTOM_STATION_DELIMITER$url")
        editor.putStringSet(KEY_CUSTOM_STATIONS, newStations)
        editor.apply()
    }

    /**
     * The entry is found by rebuilding its exact string, so name and url must match what
     * addCustomStation stored.
     */
    fun removeCustomStation(radio: Radio) {
        val currentStations = sharedPreferences.getStringSet(KEY_CUSTOM_STATIONS, HashSet<String>()) ?: HashSet()
        val newStations = HashSet(currentStations)
        newStations.remove("${radio.name}$CUSTOM_STATION_DELIMITER${radio.url}")
        editor.putStringSet(KEY_CUSTOM_STATIONS, newStations)
        editor.apply()
    }

}
