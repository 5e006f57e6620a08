/*
 * Immutable description of one station: localized names, stream URL, optional thumbnail and a
 * custom flag.
 */
package net.obmezo.armradio

data class Radio(
    val name: String,
    val name_ru: String?,
    val name_eng: String?,
    val url: String,
    val thumbnail: String? = null,
    val isCustom: Boolean = false
)
