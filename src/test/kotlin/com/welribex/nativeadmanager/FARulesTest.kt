/*
 * Checks the full-screen run of ads: caching the hi, me and all set, retrying failed ids, how many
 * ads a show takes, when it moves on, the corner button across first and later shows, and coming
 * back from a clicked ad.
 */
package com.welribex.nativeadmanager

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.annotation.Config

/** The rules that the full-screen run of ads rests on. */
class FARulesTest : AdTest() {

    private fun laterShow() = setStatic(NativeFADisplay, "firstShowSessionUsed", true)

    private fun adView() = (interstitial()!!.getChildAt(0) as ViewGroup).getChildAt(0) as NativeAdView

    @Test
    fun theSetLoadsHiMeAllAndEachIdOnce() {
        // AD_A is given twice but cached once, so the run has two ads: AD_A, then AD_B after 5 s.
        faLoaded(AD_A, AD_B, AD_A)
        NativeAdBridge.showInterstitial(0, 5, 0, 100)
        assertEquals("Ad 1 of 2", faText(R.id.ad_label))
        assertEquals(headlineOf(AD_A), faText(R.id.ad_headline))
        idle(5000)
        assertEquals(headlineOf(AD_B), faText(R.id.ad_headline))
    }

    @Test
    fun aReleasedDisplayedAdLeavesTheCache() {
        faLoaded(AD_A)
        NativeAdBridge.showInterstitial(0, 5, 0, 100)
        // Dropping the shown ad empties the cache, and loading AD_A again is accepted rather than
        // skipped.
        NativeFAManager.releaseDisplayedAd()
        assertFalse(NativeAdBridge.isAdReady())
        NativeAdBridge.loadFATriple(AD_A, "", "", GAME)
        idle()
        assertEquals("Game.OnAdLoaded(true)", sent().first { "Loaded" in it })
    }

    @Test
    fun anEmptySetIsDoneAtOnce() {
        initSdk()
        // Blank ids count as none, so the set reports done at once, without idling.
        NativeAdBridge.loadFATriple("", " ", "", GAME)
        assertEquals(listOf("Game.OnFATierDone(done)"), sent())
    }

    @Test
    fun failedIdsAreRetriedLaterEachTimeUntilCleared() {
        faLoaded("bad-hi", AD_A, "bad-all")
        NativeAdBridge.startFARetry()
        // The bad ids are retried 2000 ms later, then 4000 ms after that, until clearAd stops it.
        assertEquals(2000L, nextTaskInMillis())
        idle(2000)
        assertEquals(4000L, nextTaskInMillis())
        NativeAdBridge.clearAd()
        assertNull(nextTaskInMillis())
    }

    @Test
    fun theCountIsCutToTheCacheAndASingleAdWaitsFiveSeconds() {
        faLoaded(AD_A, AD_B)
        // A count of 5 with only two ads cached is cut to two.
        NativeAdBridge.showInterstitial(0, 5, 5, 100)
        assertEquals("Ad 1 of 2", faText(R.id.ad_label))
        NativeAdBridge.clearAd()
        faLoaded(AD_A)
        NativeAdBridge.showInterstitial(1, 5, 0, 100)
        assertEquals(5000, (faView(R.id.ad_wait_progress) as ProgressBar).max)
    }

    @Test
    fun theFirstShowsDummyArrowPlacesTheFirstAdOfLaterShows() {
        faLoaded(AD_A, AD_B, AD_C)
        NativeAdBridge.showInterstitial(0, 10, 0, 0)
        idle(10_000)
        faView(R.id.ad_corner_btn).performClick()
        // On the first show, the corner click sends the dummy-arrow message and jumps to the last
        // ad.
        assertEquals("Game.OnFADummyArrowClick(2|3)", sent().last { "Dummy" in it })
        assertEquals("Ad 3 of 3", faText(R.id.ad_label))
        NativeAdBridge.hideInterstitial()
        faLoaded("ca-app-pub-2/1", "ca-app-pub-2/2", "ca-app-pub-2/3")
        NativeAdBridge.showInterstitial(0, 10, 0, 100)
        // The later show of a new set opens on its second ad, and its corner button serves as the
        // ad's store view.
        assertEquals(headlineOf("ca-app-pub-2/2"), faText(R.id.ad_headline))
        assertSame(faView(R.id.ad_corner_btn), adView().storeView)
    }

    @Test
    fun aClickThenLeavingAndComingBackMovesOn() {
        laterShow()
        faLoaded(AD_A, AD_B)
        NativeAdBridge.showInterstitial(10, 10, 0, 100)
        idle(5100)
        faView(R.id.ad_corner_btn).performClick()
        assertEquals("Game.OnAdClicked(Ad clicked)", sent().last())
        // Leaving after the click and coming back moves to the next ad.
        controller.pause().resume()
        assertEquals("Ad 2 of 2", faText(R.id.ad_label))
        faView(R.id.ad_corner_btn).performClick()
        controller.pause().resume()
        // On the last ad, the same return shows the close button and fills the wait bar.
        assertEquals(View.VISIBLE, faView(R.id.ad_close_btn).visibility)
        assertEquals(10_000, (faView(R.id.ad_wait_progress) as ProgressBar).progress)
    }

    @Test
    fun noArrowMovesOnOnceTheWaitIsOver() {
        laterShow()
        faLoaded(AD_A, AD_B)
        NativeAdBridge.showInterstitial(2, 10, 0, 0)
        idle(1900)
        // Still hidden at 1.9 s; by 2.1 s the 2 s wait is over and the run has moved on.
        assertEquals(View.GONE, faView(R.id.ad_corner_btn).visibility)
        idle(200)
        assertEquals("Ad 2 of 2", faText(R.id.ad_label))
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeTakesItsLayout() {
        faLoaded(AD_A)
        NativeAdBridge.showInterstitial(0, 5, 0, 100)
        val row = faView(R.id.ad_media).parent as LinearLayout
        assertEquals(LinearLayout.HORIZONTAL, row.orientation)
    }
}
