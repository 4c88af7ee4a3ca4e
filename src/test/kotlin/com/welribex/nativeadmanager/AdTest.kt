/*
 * Sets up each plug-in test as Unity would run it: the plug-in's singletons are reset, a fresh
 * activity becomes UnityPlayer.currentActivity, and System.out is captured, where every message to
 * the game shows as a line such as Game.OnNativeLoaded(true). Kind bundles the banner's or the
 * immersive ad's bridge calls so one test body covers both. Helpers such as loaded() and
 * faLoaded() init, load, idle, then clear the captured lines, so assertions see only what follows.
 */
package com.welribex.nativeadmanager

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The object every captured message is addressed to, so each line starts with "Game.".
 */
const val GAME = "Game"
const val TEST_UNIT = "ca-app-pub-3940256099942544/2247696110"
/**
 * Shaped like AdMob unit ids, which the AdLoader stub loads; any other id fails there with code 1.
 */
const val AD_A = "ca-app-pub-1/1"
const val AD_B = "ca-app-pub-1/2"
const val AD_C = "ca-app-pub-1/3"

/**
 * Matches the headline the AdLoader stub gives, so a test can tell which unit an ad came from.
 */
fun headlineOf(adUnitId: String) = "Ad of $adUnitId"

/** The banner and the immersive ad offer the same jobs under their own names. */
class Kind(
    val name: String,
    val overlayTag: String,
    val load: (String, String) -> Unit,
    val show: (String) -> Boolean,
    val hide: () -> Unit,
    val ready: () -> Boolean,
    val loading: () -> Boolean,
    val clear: () -> Unit,
    val destroy: () -> Unit,
    val ad: () -> NativeAd?,
    val setAd: (NativeAd) -> Unit,
)

/**
 * The last two entries read and write the manager's ad directly, letting a test plant an ad
 * without loading it.
 */
val NATIVE = Kind("Native", "NativeAdOverlay", NativeAdBridge::loadNative, NativeAdBridge::showNative,
    NativeAdBridge::hideNative, NativeAdBridge::isNativeReady, NativeAdBridge::isNativeLoading,
    NativeAdBridge::clearNative, NativeAdBridge::destroyNative, { NativeAdManager.nativeAd },
    { NativeAdManager.nativeAd = it })
val IMMERSIVE = Kind("Immersive", "ImmersiveAdOverlay", NativeAdBridge::loadImmersive,
    NativeAdBridge::showImmersive, NativeAdBridge::hideImmersive, NativeAdBridge::isImmersiveReady,
    NativeAdBridge::isImmersiveLoading, NativeAdBridge::clearImmersive, NativeAdBridge::destroyImmersive,
    { ImmersiveAdManager.nativeAd }, { ImmersiveAdManager.nativeAd = it })
val KINDS = listOf(NATIVE, IMMERSIVE)

/** Container 400x200 at (10, 20), designed for a width of 800: fonts scale by a half. */
fun layoutJson(vararg elements: String) = """{"designSize":{"w":800,"h":400},
    "container":{"x":10,"y":20,"w":400,"h":200},"elements":[${elements.joinToString(",")}]}"""

/**
 * Every element gets this one rect; in the 400x200 container it lands at (40, 40) and is 200x50.
 */
fun element(type: String, extra: String = "") =
    """{"type":"$type","rect":{"x":0.1,"y":0.2,"w":0.5,"h":0.25}$extra}"""

val LAYOUT = layoutJson(element("headline", ""","style":{"fontSize":40}"""), element("cta"), element("ctaText"))

/**
 * Starts the game as Unity does: a fresh activity is UnityPlayer.currentActivity, the plug-in's
 * singletons start unloaded and uninitialized, and what the plug-in sends to the game is captured.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AdTest {
    lateinit var controller: ActivityController<Activity>
    val activity: Activity get() = controller.get()
    val decor get() = activity.window.decorView as ViewGroup
    private val out = ByteArrayOutputStream()
    private val stdout = System.out

    // Plug-in state lives in objects that outlive a test, so each test first resets their flags
    // and releases every ad; output is captured only after that, so nothing the resets print
    // reaches sent().
    @Before
    fun startGame() {
        setStatic(AdmobInitializer, "isInitialized", false)
        setStatic(NativeFADisplay, "firstShowSessionUsed", false)
        setStatic(NativeFADisplay, "dummyClickPosition", -1)
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        UnityPlayer.currentActivity = activity
        KINDS.forEach { it.destroy() }
        NativeAdBridge.clearAd()
        System.setOut(PrintStream(out, true))
    }

    @After
    fun restoreOut() = System.setOut(stdout)

    // A Kotlin object keeps its properties in static fields of its class, so the field is written
    // with a null receiver.
    fun setStatic(owner: Any, field: String, value: Any) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, value)

    // Runs the tasks that fall due within millis of virtual time; with 0, only those already due.
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** How long until the main looper's next task runs; null with none. */
    fun nextTaskInMillis(): Long? = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime
        .takeIf { it != Duration.ZERO }?.let { it.toMillis() - SystemClock.uptimeMillis() }

    // Drops empty lines, such as the one left after the final newline.
    fun sent(): List<String> = out.toString().lines().filter { it.isNotEmpty() }

    fun clearSent() = out.reset()

    fun initSdk() {
        NativeAdBridge.initSdk(activity, GAME)
        idle()
        clearSent()
    }

    fun loaded(kind: Kind, adUnitId: String = "test") {
        initSdk()
        kind.load(adUnitId, GAME)
        idle()
        clearSent()
    }

    fun adViewOf(kind: Kind) = (decor.findViewWithTag<ViewGroup>(kind.overlayTag)!!.getChildAt(0) as NativeAdView)

    fun faLoaded(idHi: String, idMe: String = "", idAll: String = "") {
        initSdk()
        NativeAdBridge.loadFATriple(idHi, idMe, idAll, GAME)
        idle()
        clearSent()
    }

    fun interstitial(): ViewGroup? = decor.findViewWithTag("NativeAdInterstitial")

    fun faText(id: Int) = interstitial()!!.findViewById<TextView>(id)!!.text.toString()

    fun faView(id: Int): View = interstitial()!!.findViewById<View>(id)!!
}
