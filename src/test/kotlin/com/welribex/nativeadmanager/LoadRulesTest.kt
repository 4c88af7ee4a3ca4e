/*
 * Checks init and loading for every kind: a failed and a repeated init, loads before init, blank
 * and test ids, a load while one runs, and a failed load.
 */
package com.welribex.nativeadmanager

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that initialization and the loads of every ad rest on. */
class LoadRulesTest : AdTest() {

    @Test
    fun initSdkRepeatsAtOnceAndReportsAnException() {
        NativeAdBridge.initSdk(Activity(), GAME) // not attached: it has no application context
        idle()
        // A failed init sends false with the exception's text after the bar, and leaves the flag
        // unset.
        assertTrue(sent().single().startsWith("Game.OnInitialized(false|"))
        assertFalse(AdmobInitializer.isInitialized)
        initSdk()
        // Once initialized, a second init reports true at once, without idling.
        NativeAdBridge.initSdk(activity, GAME)
        assertEquals(listOf("Game.OnInitialized(true)"), sent())
    }

    @Test
    fun loadsBeforeInitFail() {
        for (kind in KINDS) kind.load("test", GAME)
        NativeAdBridge.loadFATriple(AD_A, AD_B, AD_C, GAME)
        idle()
        // Each kind fails under its own name; the full-screen set uses OnAdFailed.
        assertEquals(listOf("Game.OnNativeFailed(false|SDK chưa init)", "Game.OnImmersiveFailed(false|SDK chưa init)",
            "Game.OnAdFailed(false|SDK chưa init)"), sent())
        assertFalse(NativeAdBridge.isNativeReady() || NativeAdBridge.isImmersiveReady() || NativeAdBridge.isAdReady())
    }

    @Test
    fun blankAndTestIdsTakeTheTestUnit() {
        for (kind in KINDS) {
            // A blank id and one reading " test " both resolve to TEST_UNIT.
            loaded(kind, " ")
            assertEquals(headlineOf(TEST_UNIT), kind.ad()!!.headline)
        }
        faLoaded(" test ")
        NativeAdBridge.showInterstitial(0, 5, 0, 100)
        assertEquals(headlineOf(TEST_UNIT), faText(R.id.ad_headline))
    }

    @Test
    fun aLoadWhileOneRunsIsSkipped() {
        for (kind in KINDS) {
            initSdk()
            kind.load(AD_A, GAME)
            // The second load is skipped while the first runs, so only AD_A's ad arrives.
            kind.load(AD_B, GAME)
            idle()
            assertEquals(listOf("Game.On${kind.name}Loaded(true)"), sent())
            assertEquals(headlineOf(AD_A), kind.ad()!!.headline)
        }
    }

    @Test
    fun aFailedLoadReportsCodeAndMessage() {
        for (kind in KINDS) {
            initSdk()
            kind.load("bad", GAME)
            idle()
            // The stub's code 1 comes in brackets before its message.
            assertEquals(listOf("Game.On${kind.name}Failed(false|[1] Invalid ad unit id)"), sent())
            assertFalse(kind.loading() || kind.ready())
        }
    }
}
