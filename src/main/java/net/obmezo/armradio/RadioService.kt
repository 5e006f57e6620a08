package net.obmezo.armradio

/**
 * Root and folder ids for media browsing; they must stay stable across releases.
 */
private const val MY_MEDIA_ROOT_ID = "media_root_id"
private const val BROWSABLE_ROOT = "root"
private const val FOLDER_FAVORITES = "favorites"
private const val FOLDER_ALL = "all_stations"
