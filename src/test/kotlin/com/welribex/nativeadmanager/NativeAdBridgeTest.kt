/*
 * Calls each bridge entry point once, as the game does, and pins the exact messages the game
 * receives. Banner and immersive checks share one private body per job, run for each Kind. Stub
 * answers arrive through the main looper, so state is checked on both sides of idle: between a
 * load call and idling the ad is loading, and after idling it is ready.
 */
package com.welribex.nativeadmanager

import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** One test a job, each started as the game starts it: through NativeAdBridge. */
class NativeAdBridgeTest : AdTest() {

    @Test
    fun initSdkReportsInitialized() {
        NativeAdBridge.initSdk(activity, GAME)
        idle()
        assertEquals(listOf("Game.OnInitialized(true)"), sent())
        assertTrue(AdmobInitializer.isInitialized)
    }

    @Test fun loadNative() = load(NATIVE)
    @Test fun loadImmersive() = load(IMMERSIVE)

    private fun load(kind: Kind) {
        initSdk()
        kind.load("test", GAME)
        // Loading is already true before the stub's callback runs.
        assertTrue(kind.loading())
        idle()
        assertEquals(listOf("Game.On${kind.name}Loaded(true)"), sent())
        assertTrue(kind.ready())
        assertFalse(kind.loading())
    }

    @Test fun showNative() = show(NATIVE)
    @Test fun showImmersive() = show(IMMERSIVE)

    private fun show(kind: Kind) {
        loaded(kind)
        assertTrue(kind.show(LAYOUT))
        val overlay = decor.findViewWithTag<View>(kind.overlayTag)
        val params = overlay.layoutParams as FrameLayout.LayoutParams
        // The overlay takes the container's rect unchanged.
        assertEquals(listOf(10, 20, 400, 200), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        val adView = adViewOf(kind)
        assertEquals(headlineOf(TEST_UNIT), (adView.headlineView as TextView).text)
        val n = kind.name
        // A show sends impression, then paid, then shown, in that order.
        assertEquals(listOf("Game.On${n}Impression(Ad impression)", "Game.On${n}Paid(1000|USD|1)",
            "Game.On${n}Shown(Ad shown)"), sent())
        adView.callToActionView.performClick()
        assertEquals("Game.On${n}Clicked(Ad clicked)", sent().last())
        // A shown ad no longer counts as ready.
        assertFalse(kind.ready())
    }

    @Test fun hideNative() = hide(NATIVE)
    @Test fun hideImmersive() = hide(IMMERSIVE)

    private fun hide(kind: Kind) {
        loaded(kind)
        kind.show(LAYOUT)
        val headline = adViewOf(kind).headlineView
        clearSent()
        kind.hide()
        assertNull(decor.findViewWithTag(kind.overlayTag))
        headline.performClick() // a destroyed ad reports no click
        // Closed is the only message after hiding.
        assertEquals(listOf("Game.On${kind.name}Closed(Ad closed)"), sent())
    }

    @Test fun clearAndDestroyNative() = clearAndDestroy(NATIVE)
    @Test fun clearAndDestroyImmersive() = clearAndDestroy(IMMERSIVE)

    private fun clearAndDestroy(kind: Kind) {
        // Clear and destroy must each drop the shown, the waiting and the loading ad alike.
        for (release in listOf(kind.clear, kind.destroy)) {
            loaded(kind)
            kind.show(LAYOUT)
            val headline = adViewOf(kind).headlineView
            kind.load("test", GAME)
            idle()
            kind.load("test", GAME) // one ad shown, one waiting, one loading
            release()
            assertNull(decor.findViewWithTag(kind.overlayTag))
            assertFalse(kind.ready())
            assertFalse(kind.loading())
            headline.performClick()
            // The old headline's click reaches nothing once released.
            assertFalse(sent().any { "Clicked" in it })
        }
    }

    @Test
    fun loadFATripleCachesTheSet() {
        initSdk()
        NativeAdBridge.loadFATriple(AD_A, AD_B, AD_C, GAME)
        assertTrue(NativeAdBridge.isLoading())
        idle()
        // The set reports Loaded, then that its tiers are done.
        assertEquals(listOf("Game.OnAdLoaded(true)", "Game.OnFATierDone(done)"), sent())
        assertTrue(NativeAdBridge.isAdReady())
    }

    @Test
    fun startFARetryWithNothingCached() {
        faLoaded("bad")
        NativeAdBridge.startFARetry()
        // With no ad cached, the retry reports a failure at once and still schedules another try
        // in 2000 ms.
        assertEquals(listOf("Game.OnAdFailed(false|Không load được ad nào)"), sent())
        assertEquals(2000L, nextTaskInMillis())
    }

    @Test
    fun showInterstitialRunsTheAds() {
        faLoaded(AD_A, AD_B)
        // The show returns true and sends opened, impression, paid and shown, in that order.
        assertTrue(NativeAdBridge.showInterstitial(2, 1, 0, 100))
        assertEquals(listOf("Game.OnAdFullScreenContentOpened(Interstitial opened)",
            "Game.OnAdImpressionRecorded(Ad impression)", "Game.OnAdPaid(1000|USD|1)", "Game.OnAdShown(Ad shown)"), sent())
        assertEquals("Ad 1 of 2", faText(R.id.ad_label))
        assertEquals(headlineOf(AD_A), faText(R.id.ad_headline))
        // The wait bar's max is 2000 for a first argument of 2.
        assertEquals(2000, (faView(R.id.ad_wait_progress) as ProgressBar).max)
        // The corner button starts hidden and is visible by 1.1 s.
        assertEquals(View.GONE, faView(R.id.ad_corner_btn).visibility)
        idle(1100)
        assertEquals(View.VISIBLE, faView(R.id.ad_corner_btn).visibility)
        idle(2000)
        assertEquals("Ad 2 of 2", faText(R.id.ad_label))
        // On the last ad, the close button stays hidden until its wait is over.
        assertEquals(View.GONE, faView(R.id.ad_close_btn).visibility)
        idle(2000)
        assertEquals(View.VISIBLE, faView(R.id.ad_close_btn).visibility)
    }

    @Test
    fun hideInterstitialKeepsTheUnshownAds() {
        faLoaded(AD_A, AD_B)
        // A count of 1 shows only AD_A, leaving AD_B cached.
        NativeAdBridge.showInterstitial(0, 0, 1, 100)
        clearSent()
        NativeAdBridge.hideInterstitial()
        assertNull(interstitial())
        assertEquals(listOf("Game.OnAdClosed(Interstitial closed)",
            "Game.OnAdFullScreenContentClosed(Interstitial closed)"), sent())
        // Hiding keeps the unshown AD_B, which a later show opens as the only ad.
        assertTrue(NativeAdBridge.isAdReady())
        NativeAdBridge.showInterstitial(0, 0, 0, 100)
        assertEquals(headlineOf(AD_B), faText(R.id.ad_headline))
        assertEquals("Ad 1 of 1", faText(R.id.ad_label))
    }

    @Test
    fun isAdReadyAndIsLoading() {
        initSdk()
        assertFalse(NativeAdBridge.isAdReady())
        NativeAdBridge.loadFATriple(AD_A, "", "", GAME)
        assertTrue(NativeAdBridge.isLoading())
        idle()
        assertTrue(NativeAdBridge.isAdReady())
        // Loading still reads true after the set has loaded; only startFARetry turns it off here.
        assertTrue(NativeAdBridge.isLoading())
        NativeAdBridge.startFARetry()
        assertFalse(NativeAdBridge.isLoading())
    }

    @Test
    fun clearAdAndDestroyReleaseTheFAAds() {
        faLoaded(AD_A, AD_B)
        NativeAdBridge.showInterstitial(0, 5, 0, 100)
        // clearAd closes the running show and empties the cache.
        NativeAdBridge.clearAd()
        assertNull(interstitial())
        assertFalse(NativeAdBridge.isAdReady())
        assertFalse(NativeAdBridge.isLoading())
        faLoaded(AD_C)
        // destroy releases the cached set as well.
        NativeAdBridge.destroy()
        assertFalse(NativeAdBridge.isAdReady())
    }
}
