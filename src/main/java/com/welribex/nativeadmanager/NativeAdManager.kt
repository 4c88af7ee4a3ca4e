/*
 * Loads one native ad through the Google Mobile Ads AdLoader for a Unity game and reports each
 * outcome to a Unity GameObject by name through UnitySendMessage. load() checks state on the
 * caller's thread, then posts loadAd() to the UI thread. The nativeAd slot and the isLoading flag
 * are shared by load, the loader callbacks and releaseAll. A successful load destroys and replaces
 * any earlier ad, and clear() or destroy() releases the displayed views, the ad and the flag
 * together. AdmobInitializer must report initialized before load() will start.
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

/**
 * NativeAdManager
 *
 * YÊU CẦU: Gọi initSdk() trước khi load().
 *
 * Callbacks gửi về Unity:
 *   OnNativeLoaded(param)
 *   OnNativeFailed(param)
 *   OnNativeClicked(param)
 *   OnNativeImpression(param)
 *   OnNativePaid("<valueMicros>|<currencyCode>|<precisionType>")
 *       precisionType: 0=UNKNOWN  1=ESTIMATED  2=PUBLISHER_PROVIDED  3=PRECISE
 */
object NativeAdManager {

    private const val TAG = "NativeAdManager"

    private const val CB_ON_AD_LOADED      = "OnNativeLoaded"
    private const val CB_ON_AD_FAILED      = "OnNativeFailed"
    private const val CB_ON_AD_CLICKED     = "OnNativeClicked"
    private const val CB_ON_AD_IMPRESSION  = "OnNativeImpression"
    private const val CB_ON_AD_PAID        = "OnNativePaid"

    // Ad unit used when the caller passes a blank id or "test"
    private const val TEST_NATIVE_AD_UNIT = "ca-app-pub-3940256099942544/2247696110"

    // ── Shared state ──────────────────────────────────────────────────────────
    internal var nativeAd           : NativeAd? = null
    private val isLoading          = AtomicBoolean(false)
    internal var unityGameObjectName = "NativeAdManager"

    // ═════════════════════════════════════════════════════════════════════════
    // PUBLIC — Load
    // ═════════════════════════════════════════════════════════════════════════

    fun load(adUnitId: String, gameObjectName: String) {
        // Stored before any early return, so even a skipped or failed call sends all later
        // callbacks, including those of an ad already loading, to this GameObject.
        unityGameObjectName = gameObjectName

        // With no activity the call returns without any callback to Unity.
        val activity = currentActivity() ?: return

        if (isLoading.get()) {
            Log.d(TAG, "Load skipped: already loading")
            return
        }

        // This is the only early exit that notifies Unity; its payload keeps the "false|reason"
        // shape that load errors also use.
        if (!AdmobInitializer.isInitialized) {
            Log.w(TAG, "SDK chưa init. Gọi initSdk() trước khi load.")
            sendToUnity(CB_ON_AD_FAILED, "false|SDK chưa init")
            return
        }

        // For example "", "   " and "test" all resolve to the test unit, while any other string,
        // such as "Test", passes through unchanged.
        val resolvedId = when {
            adUnitId.isBlank() || adUnitId == "test" -> TEST_NATIVE_AD_UNIT
            else -> adUnitId
        }

        // Set here, before the post, so a second call from the game's thread is skipped. It is
        // cleared by either load result or by releaseAll(). The AdLoader is built and started on
        // the UI thread.
        isLoading.set(true)
        activity.runOnUiThread { loadAd(activity, resolvedId) }
    }

    private fun loadAd(activity: Activity, adUnitId: String) {
        Log.d(TAG, "Loading native ad: $adUnitId")

        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true) // mute on start
            .build()

        val nativeOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
            .build()

        // The loader is built on the UI thread for each call and is not kept; results arrive only
        // through the two callbacks below.
        AdLoader.Builder(activity, adUnitId)
            .forNativeAd { ad ->
                nativeAd?.destroy()
                // The previous ad is destroyed just above, before its reference is overwritten, so
                // only one native ad is held at a time.
                nativeAd = ad
                // Example payload: valueMicros 1500, currency "USD" and precision 1 give
                // "1500|USD|1".
                ad.setOnPaidEventListener { adValue ->
                    sendToUnity(CB_ON_AD_PAID,
                        "${adValue.valueMicros}|${adValue.currencyCode}|${adValue.precisionType}")
                }
                // Cleared before the loaded callback, so a Unity handler that calls load() again
                // is not skipped.
                isLoading.set(false)
                Log.d(TAG, "Native ad loaded")
                sendToUnity(CB_ON_AD_LOADED, "true")
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // Cleared so the next load() can start; error code 3 would give a payload of
                    // "false|[3] " followed by the SDK message.
                    isLoading.set(false)
                    Log.e(TAG, "Native load failed [${error.code}]: ${error.message}")
                    sendToUnity(CB_ON_AD_FAILED, "false|[${error.code}] ${error.message}")
                }
                override fun onAdClicked() {
                    sendToUnity(CB_ON_AD_CLICKED, "Ad clicked")
                }
                override fun onAdImpression() {
                    sendToUnity(CB_ON_AD_IMPRESSION, "Ad impression")
                }
            })
            .withNativeAdOptions(nativeOptions)
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    // ═════════════════════════════════════════════════════════════════════════
    // PUBLIC — Helpers
    // ═════════════════════════════════════════════════════════════════════════

    fun isAdReady() = nativeAd != null
    /**
     * True from load()'s set until a result arrives or releaseAll runs.
     */
    fun isLoading() = isLoading.get()

    /**
     * Hủy toàn bộ quảng cáo mà KHÔNG tắt SDK.
     */
    fun clear()   { releaseAll("cleared") }

    /**
     * Same as clear() apart from the logged reason.
     */
    fun destroy() { releaseAll("destroyed") }

    /**
     * Hủy nativeAd và mọi quảng cáo đang hiển thị.
     * isLoading AtomicBoolean được reset để unblock load() tiếp theo.
     */
    private fun releaseAll(reason: String) {
        // With an activity, the release is posted to the UI thread and happens later; without one,
        // it runs at once on the calling thread.
        val activity = currentActivity()
        if (activity != null) {
            activity.runOnUiThread {
                // Displayed views are released before the ad they show is destroyed.
                NativeAdDisplay.releaseAll()
                nativeAd?.destroy()
                nativeAd = null
                isLoading.set(false)
                Log.d(TAG, "NativeAdManager $reason")
            }
        } else {
            NativeAdDisplay.releaseAll()
            nativeAd?.destroy()
            nativeAd = null
            isLoading.set(false)
            Log.d(TAG, "NativeAdManager $reason (no activity)")
        }
    }

    /**
     * Any exception while reading the activity is logged and treated as no activity.
     */
    private fun currentActivity(): Activity? = try {
        UnityPlayer.currentActivity
    } catch (e: Exception) {
        Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
        null
    }

    /**
     * Targets whichever GameObject name load() last stored; a failed send is logged and dropped,
     * never thrown to the caller.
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
