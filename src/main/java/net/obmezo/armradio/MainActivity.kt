package net.obmezo.armradio

import android.Manifest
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

class MainActivity : AppCompatActivity() {
    // バインド中のサービス
    internal var radioService: RadioService? = null
    // バインド状態
    internal var isBound by mutableStateOf(false)
    /**
     * Set in the LaunchedEffect before bindService and read again in onDispose to unbind.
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
        val localeList = LocaleListCompat.forLanguageTags(languageCode)
        AppCompatDelegate.setApplicationLocales(localeList)
        // Android 13(API 33)未満では手動再生成が必要
        if (recreateUI && android.os.Build.VERSION.SDK_INT < 33) {
            // On API 33+ setApplicationLocales recreates the activity itself; below it the new
            // locale only shows after a manual recreate.
            recreate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ユーザー設定の言語をアプリ全体に適用
        val userConfig = UserConfig(this)
        // recreateUI is false here because recreate() reruns onCreate, which would call this again
        // and loop.
        updateAppLocale(userConfig.language, recreateUI = false)

        // 通知パーミッションのリクエスト
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        setContent {
            val context = LocalContext.current
            val serviceReady = remember { mutableStateOf(false) }
            // サービスbindをComposable単位で管理
            LaunchedEffect(Unit) {
                val intent = Intent(context, RadioService::class.java)
                // Starting the service before binding keeps it alive after unbind, so playback can
                // outlive the UI.
                context.startService(intent)
                serviceConnection = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        Log.d("MainActivity", "onServiceConnected")
                        // The cast only succeeds for the in-process LocalBinder and throws for any
                        // other binder.
                        val binder = service as RadioService.LocalBinder
                        radioService = binder.service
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
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
            // Composeが破棄される時のみunbind
            DisposableEffect(Unit) {
                onDispose {
                    Log.d("MainActivity", "onDispose")
                    // Skips unbind when never connected or already disconnected, since then
                    // isBound is false.
                    if (isBound) {
                        // 再生中・バッファリング中でなければサービスを停止
                        if (radioService != null && !radioService!!.isPlaying() && !radioService!!.isBuffering()) {
                            val serviceIntent = Intent(context, RadioService::class.java)
                            context.stopService(serviceIntent)
                        }
                        context.unbindService(serviceConnection)
                        // Reset together so no later code uses a service that is no longer bound.
                        isBound = false
                        radioService = null
                        serviceReady.value = false
                    }
                }
            }
            val userConfig = remember { UserConfig(this) }
            val themeMode = remember { mutableStateOf(userConfig.theme) }
            // Only "dark" selects the dark theme; any other value gives the light one.
            ArmRadioTheme(darkTheme = themeMode.value == "dark") {
                // The list is built only once a service reference exists; a disconnect goes back
                // to the spinner.
                if (serviceReady.value) {
                    val config = remember { UserConfig(this) }
                    RadioListScreen(
                        radioService = radioService,
                        userConfig = config,
                        themeMode
                    )
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
    }
}
