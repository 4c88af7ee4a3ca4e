/*
 * Loads one immersive native ad through the Google Mobile Ads AdLoader for a Unity game and
 * reports each outcome to a named Unity GameObject via UnitySendMessage. load checks state on the
 * caller's thread, then posts loadAd to the UI thread. The loader's success and failure callbacks
 * clear the shared isLoading flag, and success stores the ad in nativeAd. isAdReady and isLoading
 * read this shared state, and clear or destroy release the display through
 * ImmersiveAdDisplay.releaseAll before dropping the ad.
 */
package com.welribex.nativeadmanager

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.unity3d.player.UnityPlayer
import java.util.concurrent.atomic.AtomicBoolean

object ImmersiveAdManager {

    private const val TAG = "ImmersiveAdManager"

    /**
     * Method names invoked on the Unity GameObject; the Unity side must define methods with these
     * exact names to receive the strings built below.
     */
    private const val CB_ON_AD_LOADED      = "OnImmersiveLoaded"
    private const val CB_ON_AD_FAILED      = "OnImmersiveFailed"
    private const val CB_ON_AD_CLICKED     = "OnImmersiveClicked"
    private const val CB_ON_AD_IMPRESSION  = "OnImmersiveImpression"
    private const val CB_ON_AD_PAID        = "OnImmersivePaid"

    /**
     * Target of every callback, read at send time. Each load call overwrites it, even one that is
     * then skipped or fails, so later callbacks from an earlier load go to the newest name.
     */
    internal var unityGameObjectName: String = "ImmersiveAdManager"

    /**
     * Holds the last successfully loaded ad. Only the loader callback sets it and only releaseAll
     * nulls it, so isAdReady stays true after a load until clear or destroy.
     */
    internal var nativeAd: NativeAd? = null
    internal val isLoading        = AtomicBoolean(false)

    // ══════════════════════════════════════════════════════════════════════
    // LOAD
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Tải một immersive native ad.
     *
     * Trong OnAdLoaded callback sẽ:
     *   1. Destroy ad cũ nếu có (tránh leak)
     *   2. Lưu ad vào nativeAd
     *   3. ad.setOnPaidEventListener { ... } được gắn ngay
     */
    fun load(adUnitId: String, gameObjectName: String) {
        unityGameObjectName = gameObjectName

        val activity = currentActivity() ?: return

        // A load already in flight wins, and this call reports nothing to Unity, unlike the SDK
        // check below, which sends OnImmersiveFailed.
        if (isLoading.get()) {
            Log.d(TAG, "Load skipped: already loading")
            return
        }

        if (!AdmobInitializer.isInitialized) {
            Log.w(TAG, "SDK chưa init. Gọi initSdk() trước khi load.")
            // The failure payload is "false|" followed by a reason, the same shape
            // onAdFailedToLoad sends as "false|[code] message".
            sendToUnity(CB_ON_AD_FAILED, "false|SDK chưa init")
            return
        }

        // Blank or "test" falls back to the Google test ad unit
        val resolvedAdUnitId = if (adUnitId.isBlank() || adUnitId == "test")
            "ca-app-pub-3940256099942544/2247696110"
        else
            adUnitId

        // Set before the post, so a second call from the game's thread is skipped. The ad loader
        // is always built and started on the UI thread.
        isLoading.set(true)
        activity.runOnUiThread { loadAd(activity, resolvedAdUnitId) }
    }

    private fun loadAd(activity: Activity, adUnitId: String) {
        Log.d(TAG, "Loading immersive native ad: $adUnitId")

        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()

        // AdChoices ở TOP_LEFT
        val nativeAdOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
            .build()

        val adLoader = AdLoader.Builder(activity, adUnitId)
            .forNativeAd { ad: NativeAd ->
                // Destroy ad cũ trước khi lưu ad mới — tránh leak
                nativeAd?.destroy()
                nativeAd = ad

                // Đăng ký OnPaidEventListener ngay khi ad load xong.
                ad.setOnPaidEventListener { adValue ->
                    sendToUnity(CB_ON_AD_PAID, "${adValue.valueMicros}|${adValue.currencyCode}|${adValue.precisionType}")
                }

                isLoading.set(false)
                Log.d(TAG, "Immersive native ad loaded")
                sendToUnity(CB_ON_AD_LOADED, "true")
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    isLoading.set(false)
                    Log.e(TAG, "Immersive load failed [${error.code}]: ${error.message}")
                    sendToUnity(CB_ON_AD_FAILED, "false|[${error.code}] ${error.message}")
                }

                // Click and impression events carry fixed text, not ad details.
                override fun onAdClicked() {
                    sendToUnity(CB_ON_AD_CLICKED, "Ad clicked")
                }

                override fun onAdImpression() {
                    sendToUnity(CB_ON_AD_IMPRESSION, "Ad impression")
                }
            })
            .withNativeAdOptions(nativeAdOptions)
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    // ══════════════════════════════════════════════════════════════════════
    // STATUS
    // ══════════════════════════════════════════════════════════════════════

    fun isAdReady(): Boolean = nativeAd != null
    fun isLoading(): Boolean = isLoading.get()

    // ══════════════════════════════════════════════════════════════════════
    // CLEANUP
    // ══════════════════════════════════════════════════════════════════════

    fun clear() = releaseAll("cleared")
    fun destroy() = releaseAll("destroyed")

    /**
     * clear and destroy differ only in the logged word. When an activity exists, runOnUiThread
     * returns Unit, so the elvis branch runs only when there is no activity, and the same release
     * then happens on the calling thread.
     */
    private fun releaseAll(reason: String) {
        currentActivity()?.runOnUiThread {
            ImmersiveAdDisplay.releaseAll()
            nativeAd?.destroy()
            nativeAd = null
            isLoading.set(false)
            Log.d(TAG, "ImmersiveAdManager $reason")
        } ?: run {
            ImmersiveAdDisplay.releaseAll()
            nativeAd?.destroy()
            nativeAd = null
            isLoading.set(false)
            Log.d(TAG, "ImmersiveAdManager $reason (no activity)")
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // HELPERS
    // ══════════════════════════════════════════════════════════════════════

    private fun currentActivity(): Activity? =
        try { UnityPlayer.currentActivity }
        catch (e: Exception) { Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}"); null }

    /**
     * Any exception from UnitySendMessage is logged and swallowed, so no ad callback throws from
     * here.
     */
    internal fun sendToUnity(method: String, param: String = "") {
        try {
            UnityPlayer.UnitySendMessage(unityGameObjectName, method, param)
            Log.d(TAG, "Sent to Unity [$unityGameObjectName.$method]: $param")
        } catch (e: Exception) {
            Log.e(TAG, "UnitySendMessage failed: ${e.message}")
        }
    }

}
