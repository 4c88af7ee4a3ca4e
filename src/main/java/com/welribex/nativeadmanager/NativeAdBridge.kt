/*
 * Exposes static entry points that the Unity game calls and forwards each to the fullscreen (FA),
 * immersive or native banner components. @JvmStatic makes each a real static method on the class,
 * so Java-side callers need no instance. Only initSdk and clearAd switch to the UI thread here;
 * the other calls run on the caller's thread and leave threading to the component they reach.
 */
package com.welribex.nativeadmanager

import android.app.Activity
import android.util.Log
import com.unity3d.player.UnityPlayer
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Entry point cho Unity.
 * Delegate thẳng vào các feature class.
 */
@Suppress("unused")
object NativeAdBridge {

    private const val TAG = "NativeAdBridge"

    // ── Init ───────────────────────────────────────────────────────────────

    @JvmStatic
    fun initSdk(activity: Activity, gameObjectName: String) {
        // Initialization is posted to the UI thread, so it runs after initSdk returns, not before.
        activity.runOnUiThread {
            AdmobInitializer.initialize(activity, gameObjectName)
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // FA (Interstitial Fullscreen)
    // ══════════════════════════════════════════════════════════════════════

    @JvmStatic
    fun loadFATriple(idHi: String, idMe: String, idAll: String, gameObjectName: String) {
        NativeFAManager.loadFATriple(idHi, idMe, idAll, gameObjectName)
    }

    @JvmStatic
    fun startFARetry() {
        NativeFAManager.startFARetry()
    }

    @JvmStatic
    @JvmOverloads
    fun showInterstitial(
        closeAfterSeconds: Int = 0,
        nextAdDelaySeconds: Int = NativeFADisplay.AUTO_ADVANCE_SECONDS,
        adCount: Int = 0,
        percentActiveNextAd: Int = 100
    ): Boolean =
        NativeFADisplay.showInterstitial(closeAfterSeconds, nextAdDelaySeconds, adCount, percentActiveNextAd)

    @JvmStatic
    fun hideInterstitial() {
        NativeFADisplay.hideInterstitial()
    }

    @JvmStatic
    fun isAdReady(): Boolean = NativeFAManager.isAdReady()

    @JvmStatic
    fun isLoading(): Boolean = NativeFAManager.isLoading()

    @JvmStatic
    fun clearAd() {
        // With an activity, the overlay is removed and the ad cleared together on the UI thread.
        // Without one, only NativeFAManager.clear runs, on the calling thread, and the overlay is
        // left alone.
        currentActivity()?.runOnUiThread {
            NativeFADisplay.removeOverlay()
            NativeFAManager.clear()
        } ?: run {
            NativeFAManager.clear()
        }
    }

    @JvmStatic
    fun destroy() {
        // Releases only the fullscreen ad manager; immersive and native banner ads need
        // destroyImmersive and destroyNative.
        NativeFAManager.destroy()
        Log.d(TAG, "NativeAdBridge destroyed")
    }

    // ══════════════════════════════════════════════════════════════════════
    // IMMERSIVE
    // ══════════════════════════════════════════════════════════════════════

    @JvmStatic
    fun loadImmersive(adUnitId: String, gameObjectName: String) {
        // load stores gameObjectName and posts its own work to the UI thread, so no thread switch
        // is needed here.
        ImmersiveAdManager.load(adUnitId, gameObjectName)
    }

    @JvmStatic
    fun showImmersive(layoutJson: String): Boolean =
        ImmersiveAdDisplay.show(layoutJson)

    @JvmStatic
    fun hideImmersive() {
        ImmersiveAdDisplay.hide()
    }

    @JvmStatic
    fun isImmersiveReady(): Boolean = ImmersiveAdManager.isAdReady()

    @JvmStatic
    fun isImmersiveLoading(): Boolean = ImmersiveAdManager.isLoading()

    @JvmStatic
    fun clearImmersive() {
        ImmersiveAdManager.clear()
    }

    @JvmStatic
    fun destroyImmersive() {
        ImmersiveAdManager.destroy()
    }

    // ══════════════════════════════════════════════════════════════════════
    // NATIVE BANNER
    // ══════════════════════════════════════════════════════════════════════

    @JvmStatic
    fun loadNative(adUnitId: String, gameObjectName: String) {
        NativeAdManager.load(adUnitId, gameObjectName)
    }

    @JvmStatic
    fun showNative(layoutJson: String): Boolean =
        NativeAdDisplay.show(layoutJson)

    @JvmStatic
    fun hideNative() {
        NativeAdDisplay.hide()
    }

    @JvmStatic
    fun isNativeReady(): Boolean = NativeAdManager.isAdReady()

    @JvmStatic
    fun isNativeLoading(): Boolean = NativeAdManager.isLoading()

    @JvmStatic
    fun clearNative() {
        NativeAdManager.clear()
    }

    @JvmStatic
    fun destroyNative() {
        NativeAdManager.destroy()
    }

    // ── Helper ──────────────────────────────────────────────────────────────

    private fun currentActivity(): Activity? = try {
        UnityPlayer.currentActivity
    } catch (e: Exception) {
        Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
        null
    }
}
