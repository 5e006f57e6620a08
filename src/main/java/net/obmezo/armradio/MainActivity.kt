/*
 * Hosts the radio app's single screen and keeps it tied to a RadioService that it both starts and
 * binds. The activity first applies the saved language, asks for notification permission on newer
 * Android, then binds the service and shows a spinner until the connection arrives. Once
 * connected, RadioListScreen shows the service's stations plus the user's own, as all or favorites
 * and as a list or a grid. It mirrors the service's playback state and turns the service's next
 * and previous requests into a concrete station from the shown list. Dialogs add, edit and delete
 * custom stations, and every choice is written back through UserConfig.
 */
package net.obmezo.armradio

import android.Manifest
import android.app.Activity
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import net.obmezo.armradio.ui.theme.ArmRadioTheme

/**
 * Owns the service binding: radioService and isBound are set by the connection callbacks and
 * cleared on dispose, and isBound is Compose state, so changing it triggers recomposition.
 */
class MainActivity : AppCompatActivity() {
    // バインド中のサービス
    internal var radioService: RadioService? = null
    // バインド状態
    internal var isBound by mutableStateOf(false)
    /**
     * Assigned inside the LaunchedEffect just before bindService, and isBound turns true only
     * after that, so onDispose reads it only once it is initialised.
     */
    internal lateinit var serviceConnection: ServiceConnection

    // 通知パーミッションのリクエストランチャー
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
    }

    /**
     * アプリ全体の言語設定を変更し、UIを再生成する。
     * @param languageCode "ja", "en", "" (システム設定)
     */
    fun updateAppLocale(languageCode: String, recreateUI: Boolean = true) {
        // An empty language code gives an empty locale list, which tells AppCompat to follow the
        // system language.
        val localeList = LocaleListCompat.forLanguageTags(languageCode)
        AppCompatDelegate.setApplicationLocales(localeList)
        // Android 13(API 33)未満では手動再生成が必要
        if (recreateUI && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the system re-creates the activity itself after a locale change,
            // so only older versions recreate here.
            recreate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ユーザー設定の言語をアプリ全体に適用
        val userConfig = UserConfig(this)
        // recreateUI is false because the activity is still being created; the locale is set
        // before setContent so stringResource reads the chosen language.
        updateAppLocale(userConfig.getLanguage(), recreateUI = false)

        // 通知パーミッションのリクエスト
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS exists only from API 33, so older versions skip the request
            // entirely.
            val permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // The whole UI waits on serviceReady, which only the connection callbacks and onDispose
        // change, so RadioListScreen never composes without a connected service.
        setContent {
            val context = LocalContext.current
            // Kept with remember so it survives recomposition; it drives the switch between the
            // spinner and the station screen.
            val serviceReady = remember { mutableStateOf(false) }
            // サービスbindをComposable単位で管理
            LaunchedEffect(Unit) {
                val intent = Intent(context, RadioService::class.java)
                // Starting the service as well as binding it keeps it alive after unbind, until
                // stopService or the service itself ends it.
                context.startService(intent)
                serviceConnection = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        Log.d("MainActivity", "onServiceConnected")
                        // The cast assumes the binder comes from this process's RadioService; any
                        // other binder would throw here.
                        val binder = service as RadioService.LocalBinder
                        radioService = binder.getService()
                        // Set again here because onServiceDisconnected may have cleared it and the
                        // system can reconnect later.
                        isBound = true
                        serviceReady.value = true
                    }
                    override fun onServiceDisconnected(name: ComponentName?) {
                        Log.d("MainActivity", "onServiceDisconnected")
                        radioService = null
                        isBound = false
                        serviceReady.value = false
                    }
                }
                // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives
                // later on the main thread, not inside this call.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                // Bound from here on, so a dispose before the connection callback still unbinds.
                isBound = true
            }
            // Composeが破棄される時のみunbind
            DisposableEffect(Unit) {
                // Runs when the setContent composition leaves, which happens as the activity is
                // torn down.
                onDispose {
                    Log.d("MainActivity", "onDispose")
                    // Skips unbind when bindService was never called or the service disconnected,
                    // since then isBound is false.
                    if (isBound) {
                        // 再生中・バッファリング中でなければサービスを停止
                        if (radioService != null && !radioService!!.isPlaying && !radioService!!.isBuffering) {
                            // The service is stopped only when it is neither playing nor
                            // buffering, so audio keeps going after the screen closes and the
                            // service stays started.
                            val serviceIntent = Intent(context, RadioService::class.java)
                            context.stopService(serviceIntent)
                        }
                        // Unbinding comes after any stopService call, and the fields are cleared
                        // afterwards so the next binding starts from a clean state.
                        context.unbindService(serviceConnection)
                        isBound = false
                        radioService = null
                        serviceReady.value = false
                    }
                }
            }
            // A separate UserConfig from the one passed to the screen; both read the same saved
            // theme and language.
            val userConfig = remember { UserConfig(this) }
            // This one MutableState is shared with RadioListScreen, so the theme menu item writes
            // here and ArmRadioTheme recomposes with the new value.
            val themeMode = remember { mutableStateOf(userConfig.getTheme()) }
            // Any value other than "dark", including "light", gives the light theme.
            ArmRadioTheme(darkTheme = themeMode.value == "dark") {
                if (serviceReady.value) {
                    val config = remember { UserConfig(this) }
                    // radioService is read when serviceReady is true, which the connection
                    // callback sets only after assigning it.
                    RadioListScreen(
                        radioService = radioService,
                        userConfig = config,
                        themeMode
                    )
                } else {
                    // Shown from launch until onServiceConnected, and again if the service
                    // disconnects.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
        }
    }
    /**
     * Only calls super; the unbinding and stopping happen in the compose onDispose above.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}

// Plain placeholders for the author's and the project's pages.
private const val AUTHOR_URL = "https://example.com/author"
/**
 * Opened through openPage from the overflow menu.
 */
private const val PROJECT_WEBSITE_URL = "https://example.com/armradio"

/**
 * The station's name in the given language; ru and en fall back to the base name, any other
 * code (hy) uses it.
 */
fun getDisplayName(radio: Radio, language: String): String {
    // Example: with name_ru null, "ru" returns radio.name; any code other than "ru" or "en" never
    // reads the translated fields.
    return when (language) {
        "ru" -> radio.name_ru ?: radio.name
        "en" -> radio.name_eng ?: radio.name
        else -> radio.name
    }
}

/**
 * Jumps to a far item and animates only over a short distance.
 */
internal suspend fun scrollToItemSmart(listState: LazyListState, index: Int) {
    // Example: with first visible item 3, index 20 differs by 17 and jumps at once, while index 12
    // differs by 9 and animates; a difference of exactly 10 still animates.
    if (abs(index - listState.firstVisibleItemIndex) > 10) {
        listState.scrollToItem(index)
    } else {
        listState.animateScrollToItem(index)
    }
}

/**
 * Builds the station screen from service data and UserConfig. Every piece of remembered state is
 * seeded once from UserConfig or the service, then changed only by this screen's handlers and
 * effects.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadioListScreen(radioService: RadioService?, userConfig: UserConfig, themeMode: MutableState<String>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Favorites are matched by station name, so stations with the same name share one heart.
    val favorites = remember { mutableStateOf(userConfig.getFavorites()) }
    val customStations = remember { mutableStateOf(userConfig.getCustomStations()) }
    val currentLanguage = remember { mutableStateOf(userConfig.getLanguage()) }
    // Seeded once from the service; afterwards the snapshotFlow effect and PlayRadioAction keep it
    // current.
    val currentlyPlayingRadio = remember { mutableStateOf(radioService?.currentRadio) }
    val isBuffering = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val stationToDelete = remember { mutableStateOf<Radio?>(null) }
    val stationToEdit = remember { mutableStateOf<Radio?>(null) }
    var showAddDialog by remember { mutableStateOf(false) }
    // Tab 0 shows all stations and tab 1 shows favorites; the index is restored from UserConfig
    // and saved on every tab click.
    var selectedTab by remember { mutableIntStateOf(userConfig.getLastTabIndex()) }
    var viewMode by remember { mutableStateOf(userConfig.getViewMode()) }
    var menuExpanded by remember { mutableStateOf(false) }
    var languageMenuExpanded by remember { mutableStateOf(false) }

    // Built-in stations come first, then custom ones, so indexes into shownStations follow that
    // order.
    val allStations = (radioService?.fullRadioList ?: emptyList()) + customStations.value
    // Recomputed on each recomposition, so adding a favorite or a station updates the favorites
    // tab at once.
    val shownStations = if (selectedTab == 0) allStations else allStations.filter { favorites.value.contains(it.name) }

    // The cards follow the service's playback.
    LaunchedEffect(radioService) {
        // Keyed on radioService, so the collector restarts if a different service instance is
        // passed in.
        if (radioService == null) return@LaunchedEffect
        // snapshotFlow emits a new pair only when it differs from the last one; currentRadio is
        // read only on those emissions, not tracked by the flow.
        snapshotFlow { radioService.isPlaying to radioService.isBuffering }.collect { (playing, buffering) ->
            isPlaying.value = playing
            isBuffering.value = buffering
            currentlyPlayingRadio.value = radioService.currentRadio
        }
    }

    // The service only reports next / previous; the shown list decides which station that is.
    val action = radioService?.currentAction ?: ""
    // Restarts each time the action value read during composition changes, and runs with the
    // shownStations of that composition.
    LaunchedEffect(action) {
        // Any action other than NEXT or PREVIOUS, including the cleared "", does nothing and
        // leaves currentAction alone.
        if (radioService == null || (action != "NEXT" && action != "PREVIOUS")) return@LaunchedEffect
        if (shownStations.isNotEmpty()) {
            // indexOf gives -1 when the playing station is not in the shown list, such as a
            // non-favorite on the favorites tab.
            val index = shownStations.indexOf(currentlyPlayingRadio.value)
            if (action == "NEXT") {
                // Wraps around: with 5 stations, index 4 goes to 0, and index -1 also goes to 0,
                // the first station.
                val nextIndex = (index + 1) % shownStations.size
                PlayRadioAction(shownStations[nextIndex], radioService, currentlyPlayingRadio, isBuffering, currentLanguage)()
                if (viewMode == "list") scope.launch(block = ScrollToNextStation(listState, nextIndex))
            } else {
                // With 5 stations, index 0 or -1 goes to 4 and index 3 goes to 2.
                val prevIndex = if (index <= 0) shownStations.size - 1 else index - 1
                PlayRadioAction(shownStations[prevIndex], radioService, currentlyPlayingRadio, isBuffering, currentLanguage)()
                if (viewMode == "list") scope.launch(block = ScrollToPreviousStation(listState, prevIndex))
            }
        }
        // Cleared even when the list is empty, so a later NEXT or PREVIOUS is a fresh key value
        // for the effect.
        radioService.currentAction = ""
    }

    // Opens the url with any app that handles ACTION_VIEW; the rate item passes a market: scheme
    // url.
    fun openPage(url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.app_name)) }, actions = {
            IconButton(onClick = {
                viewMode = if (viewMode == "list") "grid" else "list"
                userConfig.saveViewMode(viewMode)
            }) {
                // The icon shows the mode a tap switches to, so list mode shows the grid icon.
                if (viewMode == "list") Icon(Icons.Filled.DateRange, contentDescription = "Grid")
                else Icon(Icons.AutoMirrored.Filled.List, contentDescription = "List")
            }
            IconButton(onClick = { showAddDialog = true }) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.add_station_title))
            }
            Box {
                // The overflow menu and the language menu share this Box as their anchor; picking
                // the language item closes one menu and opens the other.
                IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "Menu") }
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    DropdownMenuItem(text = { Text(stringResource(R.string.menu_change_language)) }, onClick = {
                        menuExpanded = false
                        languageMenuExpanded = true
                    })
                    // Read at each composition, so the label and the toggle always name the
                    // opposite of the current theme.
                    val dark = themeMode.value == "dark"
                    DropdownMenuItem(
                        text = { Text(stringResource(if (dark) R.string.menu_change_theme_light else R.string.menu_change_theme_dark)) },
                        onClick = {
                            menuExpanded = false
                            themeMode.value = if (dark) "light" else "dark"
                            userConfig.saveTheme(themeMode.value)
                        })
                    DropdownMenuItem(text = { Text(stringResource(R.string.menu_author)) }, onClick = {
                        menuExpanded = false
                        openPage(AUTHOR_URL)
                    })
                    DropdownMenuItem(text = { Text(stringResource(R.string.menu_project_website)) }, onClick = {
                        menuExpanded = false
                        openPage(PROJECT_WEBSITE_URL)
                    })
                    DropdownMenuItem(text = { Text(stringResource(R.string.menu_rate_app)) }, onClick = {
                        menuExpanded = false
                        openPage("market://details?id=${context.packageName}")
                    })
                    // Asks the service to stop first, then finishes the activity when the context
                    // is one.
                    DropdownMenuItem(text = { Text(stringResource(R.string.menu_exit)) }, onClick = {
                        menuExpanded = false
                        radioService?.stopServiceAndExit()
                        (context as? Activity)?.finish()
                    })
                }
                // The language codes match the ones getDisplayName checks, so a change also
                // switches the station names shown.
                DropdownMenu(expanded = languageMenuExpanded, onDismissRequest = { languageMenuExpanded = false }) {
                    // Each choice is saved, mirrored in currentLanguage for the names, passed to
                    // the service, and applied to the app locale, which recreates the activity
                    // below API 33.
                    listOf("hy" to "Հայերեն", "ru" to "Русский", "en" to "English").forEach { (code, label) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = {
                            languageMenuExpanded = false
                            userConfig.saveLanguage(code)
                            currentLanguage.value = code
                            radioService?.updateLanguage(code)
                            (context as? MainActivity)?.updateAppLocale(code)
                        })
                    }
                }
            }
        })
    }) { padding ->
        Column(Modifier.padding(padding)) {
            // The tab labels come from two string resources whose order fixes tab 0 as all and tab
            // 1 as favorites.
            TabRow(selectedTabIndex = selectedTab) {
                listOf(R.string.tab_all, R.string.tab_favorites).forEachIndexed { i, title ->
                    Tab(selected = selectedTab == i, onClick = {
                        selectedTab = i
                        userConfig.saveLastTabIndex(i)
                    }, text = { Text(stringResource(title)) })
                }
            }
            // Colors are read here in composable scope and passed down, because the lazy item
            // lambdas get them as plain values.
            val cardBackgroundColor = MaterialTheme.colorScheme.surfaceVariant
            val cardContentColor = MaterialTheme.colorScheme.onSurfaceVariant
            val playingCardBackgroundColor = MaterialTheme.colorScheme.primary
            val playingCardContentColor = MaterialTheme.colorScheme.onPrimary
            // Keys are strings, which a Bundle can hold.
            val key: (Int, Radio) -> Any = { index, radio -> "$index ${radio.name}" }
            // Shown whenever the filtered list is empty, which includes a favorites tab with no
            // favorites.
            if (radioService == null || shownStations.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.loading_stations))
                }
            } else if (viewMode == "list") {
                // The row content is built once per composition and called for each index inside
                // the lazy list.
                val content = RadioListItemContent(
                    shownStations, favorites, radioService, playingCardBackgroundColor, cardBackgroundColor,
                    playingCardContentColor, cardContentColor, currentlyPlayingRadio, isBuffering, currentLanguage,
                    userConfig, isPlaying, stationToDelete, stationToEdit,
                )
                // listState belongs only to the list view, so the next and previous scrolling in
                // the effect above runs only in list mode.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys combine the index and the name, such as "2 Jazz" for index 2, so two
                    // stations with the same name still get different keys.
                    items(
                        shownStations.size,
                        RadioListItemKey(key, shownStations),
                        RadioListItemContentType(shownStations),
                    ) { index -> content(this, index) }
                }
            } else {
                val content = RadioGridItemContent(
                    shownStations, favorites, radioService, userConfig, cardBackgroundColor, cardContentColor,
                    playingCardBackgroundColor, playingCardContentColor, currentlyPlayingRadio, currentLanguage,
                    isBuffering, stationToDelete, stationToEdit,
                )
                // Adaptive fits as many columns of at least 150dp as it can; on a 360dp screen,
                // 344dp remain after padding and (344+8)/(150+8) gives 2 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    contentPadding = PaddingValues(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The span lambda always returns GridItemSpan(1), so every station takes
                    // exactly one cell.
                    items(
                        shownStations.size,
                        RadioGridItemKey(key, shownStations),
                        RadioGridItemSpan({ _, _, _ -> GridItemSpan(1) }, shownStations),
                        RadioGridItemContentType(shownStations),
                    ) { index -> content(this, index) }
                }
            }
        }
    }

    // Passing null as the station puts the dialog in add mode; after saving, the list is re-read
    // from UserConfig so the new station shows.
    if (showAddDialog) {
        StationDialog(null, allStations, onDismiss = { showAddDialog = false }) { name, url ->
            userConfig.addCustomStation(name, url)
            customStations.value = userConfig.getCustomStations()
            showAddDialog = false
        }
    }
    // The dialog stays open while stationToEdit holds a station; clearing it on save or dismiss
    // closes it.
    stationToEdit.value?.let { radio ->
        StationDialog(radio, allStations, onDismiss = { stationToEdit.value = null }) { name, url ->
            userConfig.removeCustomStation(radio)
            userConfig.addCustomStation(name, url)
            customStations.value = userConfig.getCustomStations()
            stationToEdit.value = null
        }
    }
    // Only custom stations can reach this, since their cards alone offer delete; confirm removes
    // the station and re-reads the list.
    stationToDelete.value?.let { radio ->
        AlertDialog(
            onDismissRequest = { stationToDelete.value = null },
            title = { Text(stringResource(R.string.confirm_delete_title)) },
            text = { Text(stringResource(R.string.confirm_delete_message, getDisplayName(radio, currentLanguage.value))) },
            confirmButton = {
                TextButton(onClick = {
                    userConfig.removeCustomStation(radio)
                    customStations.value = userConfig.getCustomStations()
                    stationToDelete.value = null
                }) { Text(stringResource(R.string.delete_button_text)) }
            },
            dismissButton = {
                TextButton(onClick = { stationToDelete.value = null }) { Text(stringResource(R.string.cancel_button_text)) }
            },
        )
    }
}

/**
 * Adds a station, or edits [editing]: both fields filled, an http(s) url, and a name that no
 * other listed station has.
 */
@Composable
private fun StationDialog(editing: Radio?, stations: List<Radio>, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // Seeded once from the station being edited, or empty for a new one; the fields then hold the
    // user's typing.
    var name by remember { mutableStateOf(editing?.name ?: "") }
    var url by remember { mutableStateOf(editing?.url ?: "") }
    var nameError by remember { mutableStateOf<Int?>(null) }
    var urlError by remember { mutableStateOf<Int?>(null) }
    // The three error states hold string resource ids, and null means no error to show.
    var error by remember { mutableStateOf<Int?>(null) }
    // The dialog does not close by itself on save; the caller's onSave clears the state that shows
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (editing == null) R.string.add_station_title else R.string.edit_station_title)) },
        text = {
            Column {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text(stringResource(R.string.add_station_name_label)) },
                    isError = nameError != null,
                    supportingText = nameError?.let { { Text(stringResource(it)) } },
                )
                OutlinedTextField(
                    value = url, onValueChange = { url = it },
                    label = { Text(stringResource(R.string.add_station_url_label)) },
                    isError = urlError != null,
                    supportingText = urlError?.let { { Text(stringResource(it)) } },
                )
                // The general message appears below both fields, apart from the per-field
                // supporting text.
                error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (name.isBlank() || url.isBlank()) {
                    // Blank fields show only the general message, so field errors from an earlier
                    // try are cleared first.
                    nameError = null
                    urlError = null
                    error = R.string.fill_all_fields
                } else {
                    // The trimmed name is compared case-sensitively with every other listed
                    // station; the station being edited is left out, so keeping its own name is
                    // allowed.
                    nameError = if (stations.any { it != editing && it.name == name.trim() }) R.string.error_name_duplicate else null
                    urlError = if (url.trim().toHttpUrlOrNull() == null) R.string.error_url_invalid else null
                    // Both checks run before this line, so one press can flag the name and the url
                    // together.
                    error = if (nameError != null || urlError != null) R.string.error_fix_errors else null
                    // Saved values are trimmed, so a name typed as " Radio " is stored as "Radio".
                    if (error == null) onSave(name.trim(), url.trim())
                }
            }) { Text(stringResource(if (editing == null) R.string.add_button_text else R.string.edit_button_text)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel_button_text)) } },
    )
}

/**
 * One cell of the station grid: the numbered name, the favorite heart, and edit and delete for
 * the user's own stations; a tap plays it.
 */
@Composable
internal fun RadioGridItem(
    radio: Radio,
    index: Int,
    isFavorite: Boolean,
    language: String,
    isPlaying: Boolean,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
    cardBackgroundColor: Color,
    cardContentColor: Color,
    playingCardBackgroundColor: Color,
    playingCardContentColor: Color,
) {
    // The whole card is clickable to play, while the icon buttons inside handle their own taps.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPlay),
        colors = CardDefaults.cardColors(
            containerColor = if (isPlaying) playingCardBackgroundColor else cardBackgroundColor,
            contentColor = if (isPlaying) playingCardContentColor else cardContentColor,
        ),
    ) {
        Column(Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Numbering is one-based: index 0 shows as "1." and the name follows the chosen
            // language.
            Text(
                text = "${index + 1}. ${getDisplayName(radio, language)}",
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Row {
                IconButton(onClick = onToggleFavorite) {
                    // A filled red heart marks a favorite; otherwise the outline uses the card's
                    // content color.
                    Icon(
                        imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = "Favorite Icon",
                        tint = if (isFavorite) Color.Red else LocalContentColor.current,
                    )
                }
                // Edit and delete are offered only for stations the user added, so built-in ones
                // can't be changed.
                if (radio.isCustom) {
                    IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Delete") }
                    IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Edit") }
                }
            }
        }
    }
}
