/*
 * Checks how the banner and the immersive ad turn layout JSON into views: what a show needs,
 * placement and text style, which views hide, default drawables, media masks and shows from
 * another thread. Ads come from the AdLoader stub or from bareAd, which lacks body, icon and
 * rating.
 */
package com.welribex.nativeadmanager

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBitmapFactory

/** The rules that the banner and the immersive ad lay their JSON out by. */
class DisplayRulesTest : AdTest() {

    /**
     * Only headline, call to action and media are set; body, icon, advertiser, rating and listener
     * are null.
     */
    private fun bareAd(video: Boolean = false) = NativeAd("H", null, "Go", null, MediaContent(video), null, null, null)

    @Test
    fun showIsRefusedOrFailsWithoutWhatItNeeds() {
        for (kind in KINDS) {
            initSdk()
            assertFalse(kind.show(LAYOUT))
            loaded(kind)
            // A blank layout is refused and leaves the loaded ad ready.
            assertFalse(kind.show(" "))
            assertTrue(kind.ready())
            // Without a container the show is still accepted but reports a failure, and the ad
            // stays ready for another try.
            assertTrue(kind.show("""{"elements":[]}"""))
            assertEquals(listOf("Game.On${kind.name}Failed(Missing container)"), sent())
            assertTrue(kind.ready())
        }
    }

    @Test
    fun elementsArePlacedAndStyled() {
        for (kind in KINDS) {
            initSdk()
            kind.setAd(bareAd())
            kind.show(layoutJson(
                element("headline", ""","style":{"fontSize":40,"textColor":"#FF000080","align":"center"}"""),
                element("body", ""","style":{"textColor":"#12"}"""), element("icon"), element("stars"),
                element("ctaText", ""","style":{"textColor":"#00FF00"}""")))
            val adView = adViewOf(kind)
            val headline = adView.headlineView as TextView
            val params = headline.layoutParams as FrameLayout.LayoutParams
            assertEquals(listOf(40, 40, 200, 50), listOf(params.leftMargin, params.topMargin, params.width, params.height))
            assertEquals(20, headline.autoSizeMaxTextSize)
            // Eight-digit colours read as RRGGBBAA, so #FF000080 becomes ARGB 0x80FF0000.
            assertEquals(0x80FF0000.toInt(), headline.currentTextColor)
            assertEquals(android.view.Gravity.CENTER, headline.gravity)
            // A colour of "#12" is not taken, so the body keeps white.
            assertEquals(Color.WHITE, (adView.bodyView as TextView).currentTextColor)
            assertEquals(Color.GREEN, (adView.callToActionView as TextView).currentTextColor)
            assertEquals("Go", (adView.callToActionView as TextView).text)
            // bareAd has no body or icon, so their views are gone, and with no rating the stars
            // element sets no star view.
            assertEquals(View.GONE, adView.bodyView.visibility)
            assertEquals(View.GONE, adView.iconView.visibility)
            assertNull(adView.starRatingView)
        }
    }

    @Test
    fun theCtaImageWinsAndStarsShowTheRating() {
        for (kind in KINDS) {
            loaded(kind)
            kind.show(layoutJson(element("ctaText"), element("cta"), element("stars")))
            val adView = adViewOf(kind)
            // The cta image takes the call to action even though ctaText comes first in the
            // layout.
            assertTrue(adView.callToActionView is ImageView)
            assertEquals("4.5 ★", (adView.starRatingView as TextView).text)
        }
    }

    @Test
    fun immersiveDefaultsToItsDrawables() {
        loaded(IMMERSIVE)
        IMMERSIVE.show(layoutJson(element("bg"), element("cta")))
        val adView = adViewOf(IMMERSIVE)
        fun pixel(view: View) = (view.background as BitmapDrawable).bitmap.getPixel(0, 0)
        // Children follow element order: bg first, cta second. The immersive ad draws both from
        // bitmaps, the banner from a white colour and a gradient.
        assertEquals(0xFFF2F2F2.toInt(), pixel(adView.getChildAt(0)))
        assertEquals(0xFF0C56CF.toInt(), pixel(adView.getChildAt(1)))
        loaded(NATIVE)
        NATIVE.show(layoutJson(element("bg"), element("cta")))
        assertEquals(Color.WHITE, (adViewOf(NATIVE).getChildAt(0).background as ColorDrawable).color)
        assertTrue(adViewOf(NATIVE).getChildAt(1).background is GradientDrawable)
    }

    @Test
    fun aMaskWrapsImageMediaOnly() {
        // Robolectric then decodes only real images, so pom.xml gives no bitmap and hence no mask.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val image = "src/main/res/drawable/bg_native_cta.png"
        for (kind in KINDS) {
            // Image media with a real image is masked; video media, or a file that is not an
            // image, is not.
            for ((video, mask, masked) in listOf(Triple(false, image, true), Triple(true, image, false),
                    Triple(false, "pom.xml", false))) {
                initSdk()
                kind.setAd(bareAd(video))
                kind.show(layoutJson(element("media", ""","maskImage":"$mask"""")))
                val adView = adViewOf(kind)
                assertEquals(masked, adView.mediaView.parent is MaskedFrameLayout)
            }
        }
    }

    @Test
    fun twoShowsFromTheGamesThreadShowALiveAd() {
        for (kind in KINDS) {
            loaded(kind)
            // Both shows run off the main thread, yet after idling the headline's click still
            // reaches the game.
            Thread { kind.show(LAYOUT); kind.show(LAYOUT) }.apply { start(); join() }
            idle()
            adViewOf(kind).headlineView.performClick()
            assertEquals("Game.On${kind.name}Clicked(Ad clicked)", sent().last())
        }
    }

    @Test
    fun hideWithoutAnOverlaySendsNothing() {
        initSdk()
        for (kind in KINDS) kind.hide()
        assertEquals(listOf<String>(), sent())
    }
}
