/*
 * Runs radio playback as a media browser service: a media session receives play, pause, skip, stop
 * and play-by-ID commands from the notification, media buttons and browsing clients, and routes
 * them to play, pause and stopAndResetCurrentRadio, which drive one ExoPlayer streaming a station
 * URL over OkHttp. A player listener mirrors the player state into the Compose-observable
 * isPlaying and isBuffering fields, the session playback state and the notification. The station
 * list starts as three built-in stations and is replaced, after a background fetch and XML parse,
 * by the fetched stations plus any built-in ones they lack. Browsing clients see a root with two
 * folders, all stations and favorites, whose items use the station name as media ID. onCreate must
 * run first, since it creates the session and player every other method relies on.
 */
package net.obmezo.armradio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Xml
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.IOException
import java.io.StringReader
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.conscrypt.Conscrypt
import org.xmlpull.v1.XmlPullParser

/**
 * Root ID handed out by onGetRoot and matched again in onLoadChildren; the two must stay equal or
 * the root shows nothing.
 */
private const val MY_MEDIA_ROOT_ID = "media_root_id"
private const val BROWSABLE_ROOT = "root"
/**
 * Media IDs of the two folders listed under the root; onLoadChildren matches them to fill each
 * folder.
 */
private const val FOLDER_FAVORITES = "favorites"
private const val FOLDER_ALL = "all_stations"

class RadioService : MediaBrowserServiceCompat() {
    /**
     * Returned from onBind for any bind that is not a media browser connection.
     */
    private val binder = LocalBinder()
    /**
     * Null until onCreate builds the player; every use goes through a safe call.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Assigned in onCreate; onStartCommand, play and the state and notification updates throw
     * UninitializedPropertyAccessException if reached earlier.
     */
    lateinit var mediaSession: MediaSessionCompat
    // --- КОНСТАНТЫ ---
    companion object {
        /**
         * One notification ID is shared by startForeground and updateNotification, so every update
         * replaces the foreground notification instead of adding another.
         */
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "RadioChannel"
        /**
         * The four ACTION_ values are intent actions placed on notification buttons by
         * buildNotification and translated back into transport controls by onStartCommand.
         */
        const val ACTION_PLAY = "ACTION_PLAY"
        const val ACTION_PAUSE = "ACTION_PAUSE"
        const val ACTION_PREVIOUS = "ACTION_PREVIOUS"
        const val ACTION_NEXT = "ACTION_NEXT"
        // Where onCreate fetches the XML station list; a placeholder until set.
        var stationListUrl = "http://stations.example/radio.xml"
    }

    // --- СОСТОЯНИЕ ---
    var currentAction by mutableStateOf("")

    /**
     * Builds a new client on each call; below API 25 it limits connections to the compatible TLS
     * spec, otherwise it uses OkHttp defaults. Only fetchDataFromNetwork uses it, not the
     * streaming client.
     */
    private fun createOkHttpClientForOldDevices(): OkHttpClient {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            OkHttpClient()
        } else {
            // На старых устройствах (Android 7.0 и ниже) нужно указать ConnectionSpec.COMPATIBLE_TLS.
            val connectionSpec = Collections.singletonList(ConnectionSpec.COMPATIBLE_TLS)
            OkHttpClient.Builder()
                .connectionSpecs(connectionSpec)
                .build()
        }
    }
    /**
     * Written only by the player listener, so it lags a play() call until the player actually
     * starts; buildNotification reads it to choose the Play or Pause button.
     */
    var isPlaying by mutableStateOf(false)
        private set

    /**
     * True exactly while the player reports STATE_BUFFERING; it also makes the notification show
     * Pause.
     */
    var isBuffering by mutableStateOf(false)
        private set

    // --- Внутреннее состояние ---
    var currentLanguage: String = "hy"
    /**
     * Set by play and cleared by stopAndResetCurrentRadio; while null, onPlay falls back to the
     * first station and the notification shows a fixed fallback title.
     */
    var currentRadio: Radio? = null
    /**
     * Compose state, so UI reading it updates when the background load in onCreate replaces the
     * initial built-in list.
     */
    var fullRadioList: List<Radio> by mutableStateOf(getStaticRadioStations())

    /**
     * Created on the first play only; it inserts Conscrypt as the top-priority security provider
     * for the whole process, then builds a TLS context from that provider with the platform
     * default trust manager and 15-second connect and read timeouts.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val conscrypt = Conscrypt.newProvider()
        Security.insertProviderAt(conscrypt, 1)

        // Сначала создаем экземпляр, ЗАТЕМ получаем и инициализируем его
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            // A null KeyStore makes the factory load the platform default trust store.
            init(null as KeyStore?)
        }
        // first() throws NoSuchElementException if the factory yields no X509 trust manager.
        val defaultTrustManager = trustManagerFactory.trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()
        // Asking for the provider by name only works because Conscrypt was registered just above.
        val sslContext = SSLContext.getInstance("TLS", "Conscrypt").apply {
            init(null, arrayOf(defaultTrustManager), SecureRandom())
        }

        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .sslSocketFactory(sslContext.socketFactory, defaultTrustManager)
            .build()
    }

    /**
     * All transport commands land here, whether they come from browsing clients, media buttons or
     * notification buttons forwarded by onStartCommand.
     */
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            // Если нет текущего радио, попробуем играть первое из списка
            if (currentRadio == null && fullRadioList.isNotEmpty()) {
                play(fullRadioList.first(), currentLanguage) // Используем fullRadioList
            } else {
                currentRadio?.let { play(it, currentLanguage) }
            }
        }

        override fun onPause() {
            pause()
        }

        override fun onStop() {
            // Clears the station before stopSelf, so the notification is redrawn with the fallback
            // title first.
            stopAndResetCurrentRadio()
            stopSelf()
        }

        override fun onSkipToNext() {
            next()
        }

        override fun onSkipToPrevious() {
            prev()
        }

        // Media IDs are station names (see createPlayableMediaItem), so lookup is by name; with
        // duplicate names the first match wins and an unknown ID is ignored.
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            val radio = fullRadioList.find { it.name == mediaId } // Используем fullRadioList
            radio?.let { play(it, currentLanguage) }
        }
    }

    /**
     * Order matters: the holder is set first, the session and its token precede the player because
     * the listener writes session state, and the channel exists before any notification is posted.
     */
    override fun onCreate() {
        super.onCreate()
        RadioServiceHolder.service = this

        mediaSession = MediaSessionCompat(this, "RadioService").apply {
            setCallback(mediaSessionCallback)
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            isActive = true
        }
        // Connecting browser clients reach the session through this token.
        setSessionToken(mediaSession.sessionToken)

        val player = ExoPlayer.Builder(this)
            // Устанавливаем атрибуты аудио, которые соответствуют воспроизведению медиа,
            // что помогает Android правильно управлять аудио-фокусом.
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true // true означает, что плеер должен автоматически управлять аудио-фокусом
            )
            .build()

        // Keeps isPlaying, isBuffering, the session state and the notification in step with the
        // player.
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isCurrentlyPlaying: Boolean) {
                isPlaying = isCurrentlyPlaying // Обновляем isPlaying
                updateNotification()
                if(isCurrentlyPlaying) updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                else {
                    // A non-playing player that is buffering is reported as BUFFERING, not PAUSED,
                    // so clients see loading rather than a paused stream.
                    if (player.playbackState == Player.STATE_BUFFERING) updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING)
                    else updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // For example STATE_READY with playback running yields isBuffering false and
                // session state PLAYING; STATE_IDLE yields STOPPED.
                isBuffering = playbackState == Player.STATE_BUFFERING // Обновляем isBuffering
                val pState = when (playbackState) {
                    Player.STATE_READY -> if (player.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
                    Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
                    // IDLE and ENDED both map to STOPPED, since a live stream has no separate
                    // finished state for clients.
                    Player.STATE_IDLE -> PlaybackStateCompat.STATE_STOPPED
                    Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED

                    else -> PlaybackStateCompat.STATE_NONE
                }
                updatePlaybackState(pState)
                updateNotification()
            }
            // Any playback error drops the station, so the next onPlay starts the first station in
            // the list rather than retrying.
            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)

                // При ошибке останавливаем воспроизведение и сбрасываем текущую станцию.
                stopAndResetCurrentRadio()
            }
        })
        exoPlayer = player
        createNotificationChannel()

        // Загрузка списка станций из сети
        CoroutineScope(Dispatchers.IO).launch {
            // Any failure here, whether network, HTTP status, XML or a station missing its name or
            // url, leaves the built-in list in place.
            try {
                val xmlData = fetchDataFromNetwork()
                val xmlRadioList = parseXml(xmlData)
                fullRadioList = mergeRadioLists(xmlRadioList, getStaticRadioStations())
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Only the standard browser action is handed to the superclass; every other intent gets the
     * local binder so in-process code can call methods directly.
     */
    override fun onBind(intent: Intent?): IBinder? {
        // Если системный MediaBrowser запрашивает подключение,
        // пусть обрабатывает его суперкласс.
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE == intent?.action) {
            return super.onBind(intent)
        }

        // Для всех остальных случаев возвращаем наш LocalBinder.
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Media button intents are dispatched to the session callback first; the custom actions
        // below go through transportControls so they reach the same callback code.
        MediaButtonReceiver.handleIntent(mediaSession, intent)

        when (intent?.action) {
            ACTION_PLAY -> mediaSession.controller.transportControls.play()
            ACTION_PAUSE -> mediaSession.controller.transportControls.pause()
            ACTION_PREVIOUS -> mediaSession.controller.transportControls.skipToPrevious()
            ACTION_NEXT -> mediaSession.controller.transportControls.skipToNext()
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    // Этот метод вызывается, когда клиент пытается подключиться к сервису
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // Возвращаем ID корневого элемента "media_root_id"
        return BrowserRoot(MY_MEDIA_ROOT_ID, null)
    }

    // Этот метод вызывается, когда клиент хочет получить список элементов.
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // Мы должны вызвать detach(), потому что результат может прийти асинхронно
        result.detach()

        // Collected here and sent in a single sendResult call per branch.
        val mediaItems = ArrayList<MediaBrowserCompat.MediaItem>()
        // A fresh UserConfig per request, so favorites are read as currently saved.
        val userConfig = UserConfig(this)

        // Each branch sends exactly one result, as required after detach.
        when (parentId) {
            // --- Случай 1: Мы находимся в Корневом Меню ---
            MY_MEDIA_ROOT_ID -> {
                // Создаем "папки" верхнего уровня. Они не воспроизводятся, а только открываются.
                val allStationsFolder = createBrowsableMediaItem(
                    mediaId = FOLDER_ALL,
                    title = "All Stations"
                )
                val favoritesFolder = createBrowsableMediaItem(
                    mediaId = FOLDER_FAVORITES,
                    title = "Favorites"
                )
                mediaItems.add(allStationsFolder)
                mediaItems.add(favoritesFolder)
                result.sendResult(mediaItems)
            }

            // --- Случай 2: Мы находимся в "Все Радиостанции" ---
            FOLDER_ALL -> {
                // Добавляем все станции из полного списка. Они уже помечены как воспроизводимые.
                fullRadioList.forEach { radio ->
                    mediaItems.add(createPlayableMediaItem(radio))
                }
                result.sendResult(mediaItems)
            }

            // --- Случай 3: Мы находимся в "Избранное" ---
            FOLDER_FAVORITES -> {
                // Favorites hold station names; a saved name no longer in fullRadioList simply
                // produces no item.
                val favoriteIds = userConfig.getFavorites()
                // Фильтруем полный список, оставляя только те станции, которые есть в избранном
                val favoriteStations = fullRadioList.filter { favoriteIds.contains(it.name) }
                favoriteStations.forEach { radio ->
                    mediaItems.add(createPlayableMediaItem(radio))
                }
                result.sendResult(mediaItems)
            }

            // Если пришел неизвестный ID, отправляем пустой список
            else -> {
                // An empty list answers any unknown parent ID, including a station ID.
                result.sendResult(ArrayList())
            }
        }
    }

    /**
     * Вспомогательная функция для создания "папки".
     */
    private fun createBrowsableMediaItem(mediaId: String, title: String): MediaBrowserCompat.MediaItem {
        // A folder carries only an ID and title; FLAG_BROWSABLE makes clients open it instead of
        // playing it.
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(mediaId)
            .setTitle(title)
            .build()
        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }

    /**
     * Вспомогательная функция для преобразования Radio в воспроизводимый MediaItem.
     */
    private fun createPlayableMediaItem(radio: Radio): MediaBrowserCompat.MediaItem {
        // The title is localized with the language at request time, so clients keep old titles
        // after a language change until they reload.
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(radio.name)
            .setTitle(getDisplayName(radio,currentLanguage)) // Использует метод для получения локализованного имени
            .setSubtitle("ArmRadio")
            .setIconUri(radio.thumbnail?.let { Uri.parse(it) })
            .build()
        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
    }

    /**
     * Replaces whatever was playing: setMediaSource discards the old source, and each call builds
     * a new data source factory over the shared lazy OkHttp client.
     */
    fun play(radio: Radio, language: String) {
        currentRadio = radio
        currentLanguage = language // Язык сохраняется и для кнопок на уведомлении

        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(radio.url))

        exoPlayer?.let {
            it.setMediaSource(mediaSource)
            it.prepare()
            it.play()
        }

        // Entering the foreground here keeps the service alive while streaming; the notification
        // is built before the listener updates isPlaying, and a later listener callback redraws
        // it.
        startForeground(NOTIFICATION_ID, buildNotification())
        // PLAYING is announced before buffering starts; the listener corrects it to BUFFERING or
        // PAUSED as the player reports.
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
        // Title uses the language set just above; the thumbnail, when present, fills all three art
        // keys so every client finds an image.
        val metadataBuilder = MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, getDisplayName(radio, currentLanguage))
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Live Radio")
            radio.thumbnail?.let { thumb ->
                putString(MediaMetadataCompat.METADATA_KEY_ART_URI, thumb)
                putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, thumb)
                // Также задаем DISPLAY_ICON_URI
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, thumb)
            }
        }
        mediaSession.setMetadata(metadataBuilder.build())
    }

    fun pause() {
        // The notification stays but loses foreground status; onPlay later restarts the stream
        // through play.
        exoPlayer?.pause()
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
        updateNotification()
        stopForeground(false)  // Allow service to be killed if necessary while paused
    }

    /**
     * Only records the request in Compose state; the service itself never reads currentAction or
     * changes station here.
     */
    private fun  next()
    {
        currentAction = "NEXT"
    }

    private fun  prev()
    {
        currentAction = "PREVIOUS"
    }


    /**
     * The position comes from the player, or -1 when there is none; speed is always 1 and the same
     * six actions are advertised whatever the state.
     */
    private fun updatePlaybackState(state: Int) {
        val position = exoPlayer?.currentPosition ?: -1L
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            )
            .setState(state, position, 1f)
            .build()
        mediaSession.setPlaybackState(playbackState)
    }
    /**
     * Does not stop the player itself; release happens in onDestroy once the service is destroyed.
     */
    fun stopServiceAndExit() {
        // Этот метод будет вызван из UI для полного выхода из фонового режима
        stopForeground(true) // true - remove notification
        stopSelf() // Stop the service itself
    }


    /**
     * Stopping and clearing items puts the player in STATE_IDLE, so the listener also reports
     * STOPPED.
     */
    fun stopAndResetCurrentRadio() {
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        currentRadio = null
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED) // Обновление в MediaSession
        updateNotification()
    }

    /**
     * Updates the language without restarting playback; browse lists keep their titles until
     * reloaded.
     */
    fun updateLanguage(newLang: String) {
        // 1. Обновляем внутреннее состояние сервиса
        currentLanguage = newLang

        // 2. Обновляем уведомление, чтобы оно отображало новый язык
        updateNotification()

        // 3. Обновляем метаданные в MediaSession,
        //    это будет отображено на других устройствах.
        currentRadio?.let { radio ->
            val mediaMetadata = mediaSession.controller.metadata
            // Copies the existing metadata so only the title changes and art keys survive.
            val newMetadata = MediaMetadataCompat.Builder(mediaMetadata)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getDisplayName(radio, newLang))
                .build()
            mediaSession.setMetadata(newMetadata)
        }
    }

    /**
     * For example "ru" with name_ru null falls back to name, "en" uses name_eng, and any other
     * code, including "hy", uses name.
     */
    private fun getDisplayName(radio: Radio, language: String): String {
        return when (language) { "ru" -> radio.name_ru ?: radio.name; "en" -> radio.name_eng ?: radio.name; else -> radio.name }
    }

    /**
     * Built-in stations without thumbnails, used at start and kept after a load unless the fetched
     * list has the same name.
     */
    private fun getStaticRadioStations(): List<Radio> = listOf(
        Radio("Հանրային ռադիո", "Общественное радио", "Public Radio", "http://radio.example/public"),
        Radio("Ռադիո Երևան", "Радио Ереван", "Radio Yerevan", "http://radio.example/yerevan"),
        Radio("Ռադիո Արարատ", "Радио Арарат", "Radio Ararat", "http://radio.example/ararat"),
    )

    /**
     * Blocking call, so it must run off the main thread, as onCreate does on Dispatchers.IO. A
     * non-2xx status throws IOException with the code; a null body fails on !!.
     */
    private fun fetchDataFromNetwork(): String {
        createOkHttpClientForOldDevices().newCall(Request.Builder().url(stationListUrl).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return response.body!!.string()
        }
    }

    // <radios><radio><name/><name_ru/><name_eng/><url/><thumbnail/></radio>...</radios>
    private fun parseXml(xml: String): List<Radio> {
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        val radios = mutableListOf<Radio>()
        var fields = HashMap<String, String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                if (parser.name == "radio") fields = HashMap()
                else if (parser.depth == 3) fields[parser.name] = parser.nextText().trim()
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "radio") {
                radios.add(Radio(fields.getValue("name"), fields["name_ru"], fields["name_eng"], fields.getValue("url"), fields["thumbnail"]))
            }
        }
        return radios
    }

    /**
     * Fetched stations come first; a built-in one is appended only if no fetched station has its
     * name. For example fetched [A, B] and built-in [B, C] give [A, B from the fetch, C].
     */
    private fun mergeRadioLists(xmlList: List<Radio>, staticList: List<Radio>): List<Radio> =
        xmlList + staticList.filter { radio -> xmlList.none { it.name == radio.name } }

    /**
     * Channels exist only from API 26; low importance keeps the notification silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Radio Playback", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Notifications for radio playback"
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }


    private fun updateNotification() {
        // Reposting under NOTIFICATION_ID replaces the current notification, including the
        // foreground one.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): android.app.Notification {
        // Without a station the title is a fixed fallback string.
        val notificationContentTitle = currentRadio?.let { getDisplayName(it, currentLanguage) } ?: "Ընտրեք ռադիոկայանը"
        // PendingIntent, отправляющий действие обратно в сервис
        fun createPendingIntent(context: RadioService, action: String): PendingIntent {
            val intent = Intent(context, RadioService::class.java).apply {
                this.action = action
            }
            // All four intents use request code 0, yet they stay distinct PendingIntents because
            // their actions differ.
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        }

        val playPendingIntent = createPendingIntent(this, ACTION_PLAY)
        val pausePendingIntent = createPendingIntent(this, ACTION_PAUSE)
        val prevPendingIntent = createPendingIntent(this, ACTION_PREVIOUS)
        val nextPendingIntent = createPendingIntent(this, ACTION_NEXT)

        // Tapping the notification opens MainActivity in a new, cleared task.
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingContentIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE)

        // Buffering counts as playing, so the user can pause a stream that is still loading.
        val playPauseAction = if (isPlaying || isBuffering) {
            NotificationCompat.Action(R.drawable.ic_stop_arrow, "Pause", pausePendingIntent)
        } else {
            NotificationCompat.Action(R.drawable.ic_play_arrow, "Play", playPendingIntent)
        }

        val nextAction = NotificationCompat.Action(R.drawable.ic_next_arrow, "Next", nextPendingIntent)
        val prevAction = NotificationCompat.Action(R.drawable.ic_previous_arrow, "Previous", prevPendingIntent)

        // Compact view indices 0, 1 and 2 refer to the actions in their adding order: previous,
        // play or pause, next. The notification is ongoing only while actually playing.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(notificationContentTitle)
            .setContentIntent(pendingContentIntent)
            .setSmallIcon(R.drawable.icon_monochrome)
            .setOngoing(isPlaying)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(prevAction)
            .addAction(playPauseAction)
            .addAction(nextAction)
            .setStyle(MediaStyle().setMediaSession(mediaSession.sessionToken).setShowActionsInCompactView(0, 1, 2))
            .apply {
                // Большая иконка задается только на версиях Android ниже 8.0.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    setLargeIcon(BitmapFactory.decodeResource(this@RadioService.resources, R.drawable.icon))
                }
            }
            .build()
    }
    /**
     * Gives bound in-process clients the service instance itself.
     */
    inner class LocalBinder : Binder() {
        // Метод для получения ссылки на сервис
        fun getService(): RadioService = this@RadioService
    }

    /**
     * Releases the session and player; any later call through a retained reference to this service
     * finds them released.
     */
    override fun onDestroy() {
        mediaSession.release()
        exoPlayer?.release()
        super.onDestroy()
    }
}
