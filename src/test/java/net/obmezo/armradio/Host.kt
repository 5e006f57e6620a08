package net.obmezo.armradio

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.media.MediaMetadata
import android.media.session.MediaController
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * Does the host's part for the start and the tests: runs the stubs/ server, points the app's
 * station list at it, creates RadioService as Android would and registers its binder for
 * bindService.
 */
object Host {
    /**
     * Started on first use and shared by every test in the JVM.
     */
    val stub by lazy { StubServer() }

    fun startRadioService(): RadioService {
        // Must be set before create(), since creation starts the fetch of the station list.
        RadioService.stationListUrl = stub.stationListUrl
        val service = Robolectric.buildService(RadioService::class.java).create().get()
        // Relayed before anything plays, so controller commands reach the callback from the start.
        relayMediaSession(service.mediaSession)
        val app = RuntimeEnvironment.getApplication()
        // Makes the app's bindService receive this same instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioService::class.java), service.onBind(Intent()))
        // No station points at the stub until the fetched list is merged, so this waits for the
        // network list.
        waitUntil { service.fullRadioList.any { it.url.startsWith(stub.base) } }
        return service
    }

    private fun field(owner: Any, name: String): java.lang.reflect.Field {
        var type: Class<*> = owner.javaClass
        // Walks up the superclasses to find a private field, and fails if none in the chain
        // declares it.
        while (type.declaredFields.none { it.name == name }) type = type.superclass
        return type.getDeclaredField(name).apply { isAccessible = true }
    }

    /**
     * Android's media session service: under Robolectric nothing carries a controller's transport
     * controls and media buttons to the session, so this stands in for it on the session's own
     * controller, calling the session's callback as the system would, and hands that controller
     * the metadata that the session sets.
     */
    fun relayMediaSession(session: MediaSessionCompat) {
        val impl = field(session, "mImpl").get(session)
        val callback = impl.javaClass.getMethod("getCallback").apply { isAccessible = true }
            .invoke(impl) as MediaSessionCompat.Callback
        val controllerImpl = field(session.controller, "mImpl").get(session.controller)
        val framework = field(controllerImpl, "mControllerFwk").get(controllerImpl)
        val binder = Class.forName("android.media.session.ISessionController")
        // Replaces the controller's framework binder, so its calls go straight to the session
        // callback.
        field(framework, "mSessionBinder").set(framework, Proxy.newProxyInstance(binder.classLoader, arrayOf(binder)) { _, method, args ->
            when (method.name) {
                "play" -> callback.onPlay()
                "pause" -> callback.onPause()
                "stop" -> callback.onStop()
                "next" -> callback.onSkipToNext()
                "previous" -> callback.onSkipToPrevious()
                "playFromMediaId" -> callback.onPlayFromMediaId(args[1] as String, args[2] as Bundle?)
                "sendMediaButton" -> (args[1] as KeyEvent).takeIf { it.action == KeyEvent.ACTION_DOWN }?.let {
                    when (it.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_PLAY -> callback.onPlay()
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> callback.onPause()
                        KeyEvent.KEYCODE_MEDIA_STOP -> callback.onStop()
                        KeyEvent.KEYCODE_MEDIA_NEXT -> callback.onSkipToNext()
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> callback.onSkipToPrevious()
                    }
                }
            }
            // Boolean methods report success. All others return null.
            if (method.returnType == Boolean::class.javaPrimitiveType) true else null
        })
        val sessionFwk = field(impl, "mSessionFwk").get(impl)
        val original = field(sessionFwk, "mBinder").get(sessionFwk)
        val sessionBinder = Class.forName("android.media.session.ISession")
        // Wraps the session binder: every call still reaches the original, and setMetadata is also
        // copied to the controller's shadow.
        field(sessionFwk, "mBinder").set(sessionFwk, Proxy.newProxyInstance(sessionBinder.classLoader, arrayOf(sessionBinder)) { _, method, args ->
            if (method.name == "setMetadata") shadowOf(framework as MediaController).setMetadata(args[0] as MediaMetadata?)
            // Proxy passes null args for methods without parameters.
            method.invoke(original, *args.orEmpty())
        })
    }

    /** Runs the main looper and lets the clock and the other threads go on until [done]. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        // A wall-clock deadline, so a stalled check still times out after the given seconds.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            // Advances the looper clock by 20 ms per round. The sleep lets background threads make
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /**
     * Android's part in switching the app's language: on API 33+ the system applies the locales
     * that AppCompatDelegate.setApplicationLocales asks for and recreates the activity, where
     * Robolectric only keeps them.
     */
    fun applyLocale(scenario: ActivityScenario<*>) {
        val tag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // Nothing to do when no locale was asked for, or when the resources already use it.
        if (tag.isEmpty() || RuntimeEnvironment.getApplication().resources.configuration.locales[0].language == tag) return
        // The + prefix adds the language to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+$tag")
        scenario.recreate()
    }

    /** The texts that the screen shows. */
    fun texts(compose: ComposeTestRule): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
}

/** Starts RadioService before the activity of the rule inside it is launched. */
class HostRule : ExternalResource() {
    lateinit var service: RadioService
    override fun before() {
        // This rule is ordered before the activity rule, so the service and its binder exist when
        // the activity binds.
        service = Host.startRadioService()
    }
}
