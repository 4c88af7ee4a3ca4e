/*
 * Runs one full session through NativeAdBridge inside Robolectric: init, a banner load and show,
 * an immersive load and show, then a full-screen set loaded, retried, shown and hidden. Init and
 * loads answer through callbacks posted to the main looper, so every call is followed by idling
 * it; without that, the show that comes next would find nothing loaded yet.
 */
package com.welribex.nativeadmanager

import android.app.Activity
import android.os.Looper
import com.unity3d.player.UnityPlayer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does Unity's part and no more: the game's activity becomes UnityPlayer.currentActivity and the
 * game calls NativeAdBridge as its C# would. Each printed line is a UnitySendMessage that the game
 * receives. Run it with `mvn -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAdBridgeExample {

    /**
     * Element rects are fractions of the container, so media at w 0.4 spans 432 of its 1080 width.
     * Eight-digit colours put alpha last: #424242FF is opaque, just as #FF000080 gives 0x80FF0000
     * in the display tests.
     */
    private val layoutJson = """
        {"designSize":{"w":1280,"h":720},
         "container":{"name":"nativeAd","x":100,"y":150,"w":1080,"h":420},
         "elements":[
           {"type":"bg","rect":{"x":0,"y":0,"w":1,"h":1}},
           {"type":"media","rect":{"x":0,"y":0,"w":0.4,"h":1}},
           {"type":"icon","rect":{"x":0.42,"y":0.05,"w":0.1,"h":0.25}},
           {"type":"headline","rect":{"x":0.54,"y":0.05,"w":0.44,"h":0.15},"style":{"textColor":"#212121","fontSize":32}},
           {"type":"body","rect":{"x":0.42,"y":0.35,"w":0.56,"h":0.3},"style":{"textColor":"#424242FF","fontSize":24}},
           {"type":"stars","rect":{"x":0.54,"y":0.2,"w":0.2,"h":0.1}},
           {"type":"cta","rect":{"x":0.6,"y":0.75,"w":0.35,"h":0.2}},
           {"type":"ctaText","rect":{"x":0.6,"y":0.75,"w":0.35,"h":0.2},"style":{"textColor":"#FFFFFF","fontSize":28,"align":"center"}}
         ]}
    """

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        val looper = shadowOf(Looper.getMainLooper())

        NativeAdBridge.initSdk(activity, "AdManager")
        looper.idle()

        NativeAdBridge.loadNative("test", "AdManager")
        looper.idle()
        NativeAdBridge.showNative(layoutJson)
        looper.idle()

        NativeAdBridge.loadImmersive("test", "AdManager")
        looper.idle()
        NativeAdBridge.showImmersive(layoutJson)
        looper.idle()

        NativeAdBridge.loadFATriple("test", "", "ca-app-pub-3940256099942544/1044960115", "AdManager")
        looper.idle()
        NativeAdBridge.startFARetry()
        looper.idle()
        NativeAdBridge.showInterstitial(4, 2, 0, 100)
        // Advances 15 seconds of virtual time so the timed steps of the run happen before
        // hideInterstitial.
        looper.idleFor(Duration.ofSeconds(15))
        NativeAdBridge.hideInterstitial()
        looper.idle()
    }
}
