/*
 * Shows a loaded Google Mobile Ads native ad over the Unity activity as a fixed-position overlay,
 * laid out from a JSON description, and reports the outcome to Unity through
 * NativeAdManager.sendToUnity. show takes the pending ad from NativeAdManager and, on the UI
 * thread, builds a NativeAdView with buildAdView. It then swaps that view in for any earlier
 * overlay found by tag and takes ownership of the ad in displayedAd. hide and releaseAll remove
 * the overlay and destroy the owned ad. Element rects are fractions of the container size, while
 * font sizes are scaled by container width over the design width.
 */
package com.welribex.nativeadmanager

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

/**
 * Hiển thị Native Ad lên UI bằng 1 JSON mô tả layout:
 * {
 *   "designSize": {"w":1280,"h":720},
 *   "container": {"name":"nativeAd","x":100,"y":150,"w":1080,"h":420},
 *   "elements": [
 *      {"type":"bg","name":"NativeAd_BG","rect":{...},"backgroundImage":"/path/bg.png"},
 *      {"type":"media","name":"NativeAd_MediaBanner","rect":{...},"maskImage":"/path/mask.png"},
 *      {"type":"icon","name":"NativeAd_Icon","rect":{...}},
 *      {"type":"headline","name":"NativeAd_Title","rect":{...},"style":{...}},
 *      {"type":"body","name":"NativeAd_Body","rect":{...},"style":{...}},
 *      {"type":"cta","name":"NativeAd_CTA","rect":{...},"backgroundImage":"/path/cta.png"},
 *      {"type":"ctaText","name":"NativeAd_CTAText","rect":{...},"style":{...}},
 *      {"type":"divider","name":"x","rect":{...}},
 *      {"type":"stars","name":"NativeAd_Stars","rect":{...}}
 *   ]
 * }
 */
object NativeAdDisplay {

    private const val TAG = "NativeAdDisplay"
    /**
     * Tag used to find the overlay in the decor view; show removes the old tagged view before
     * adding a new one, so at most one is present for findViewWithTag to locate.
     */
    private const val TAG_OVERLAY = "NativeAdOverlay"
    /**
     * Callback names passed to NativeAdManager.sendToUnity for shown, closed and failed events.
     */
    private const val CB_ON_AD_SHOWN  = "OnNativeShown"
    private const val CB_ON_AD_CLOSED = "OnNativeClosed"
    private const val CB_ON_AD_FAILED = "OnNativeFailed"

    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

    /**
     * The ad bound to the visible overlay, owned here after show and destroyed on hide, releaseAll
     * or replacement by a different ad.
     */
    private var displayedAd: NativeAd? = null

    // =========================================================
    // Public API
    // =========================================================

    fun show(layoutJson: String): Boolean {
        val activity = currentActivity() ?: return false
        // The ad is captured here, so the UI block uses this instance even if
        // NativeAdManager.nativeAd changes before it runs.
        val ad = NativeAdManager.nativeAd ?: run {
            Log.w(TAG, "No native ad ready. Call load() first.")
            return false
        }
        if (layoutJson.isBlank()) {
            Log.w(TAG, "show(): layoutJson rỗng")
            return false
        }

        activity.runOnUiThread {
            try {
                val root = JSONObject(layoutJson)
                val container = root.optJSONObject("container")
                if (container == null) {
                    Log.w(TAG, "show(): thiếu 'container' trong JSON")
                    NativeAdManager.sendToUnity(CB_ON_AD_FAILED, "Missing container")
                    return@runOnUiThread
                }

                // Container values are raw pixels relative to the decor view, and missing keys
                // read as 0; e.g. x 100, y 150, w 1080, h 420 puts a 1080x420 overlay 100 px from
                // the left and 150 px from the top.
                val cx = container.optInt("x")
                val cy = container.optInt("y")
                val cw = container.optInt("w")
                val ch = container.optInt("h")

                // A decor view that is not a ViewGroup throws here; the catch below reports it as
                // a failure.
                val rootView = activity.window.decorView as ViewGroup
                val overlay = FrameLayout(activity).apply {
                    tag = TAG_OVERLAY
                    layoutParams = FrameLayout.LayoutParams(cw, ch).apply {
                        gravity = Gravity.TOP or Gravity.START
                        leftMargin = cx
                        topMargin  = cy
                    }
                }

                // The ad view is built before the old overlay is removed, so an exception while
                // building leaves the previous overlay on screen.
                val adView = buildAdView(activity, ad, root, cw, ch)
                overlay.addView(adView)

                // Removing before adding keeps a single tagged overlay, which is the one hide will
                // find.
                removeOverlay(rootView)
                rootView.addView(overlay)

                // The previous ad is destroyed only after the new overlay is attached, unless a
                // second show laid out the same ad again. Clearing NativeAdManager.nativeAd hands
                // ownership to displayedAd, so later shows find no pending ad.
                if (displayedAd !== ad) displayedAd?.destroy()
                displayedAd = ad
                NativeAdManager.nativeAd = null

                Log.d(TAG, "Native ad shown at ($cx,$cy) ${cw}x$ch")
                NativeAdManager.sendToUnity(CB_ON_AD_SHOWN, "Ad shown")

            } catch (e: Exception) {
                // An exception thrown before NativeAdManager.nativeAd is cleared leaves the ad
                // pending, so a later show can use it again.
                Log.e(TAG, "show error: ${e.message}", e)
                NativeAdManager.sendToUnity(CB_ON_AD_FAILED, "Show error: ${e.message}")
            }
        }
        return true
    }

    /**
     * When no overlay is attached, nothing is destroyed and no OnNativeClosed callback is sent.
     */
    fun hide() {
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            val rootView = activity.window.decorView as? ViewGroup ?: return@runOnUiThread
            val view = rootView.findViewWithTag<View>(TAG_OVERLAY)
            if (view != null) {
                rootView.removeView(view)
                displayedAd?.destroy()
                displayedAd = null
                Log.d(TAG, "Native ad hidden")
                NativeAdManager.sendToUnity(CB_ON_AD_CLOSED, "Ad closed")
            }
        }
    }

    /**
     * Sends no callback; without an activity, only the owned ad is destroyed and the view tree is
     * left untouched.
     */
    fun releaseAll() {
        val activity = currentActivity() ?: run {
            displayedAd?.destroy()
            displayedAd = null
            return
        }
        val rootView = activity.window.decorView as? ViewGroup
        if (rootView != null) removeOverlay(rootView)
        displayedAd?.destroy()
        displayedAd = null
    }

    // =========================================================
    // Build Android View từ JSON
    // =========================================================

    private fun buildAdView(
        activity: Activity,
        ad: NativeAd,
        root: JSONObject,
        containerW: Int,
        containerH: Int
    ): NativeAdView {

        // Falls back to the container width when designSize or its w is missing, which gives a
        // scale of 1.
        val designW = root.optJSONObject("designSize")?.optDouble("w", containerW.toDouble())?.toFloat()
            ?: containerW.toFloat()
        // A zero or negative design width also gives scale 1. Example: design w 1280 and container
        // w 1080 give 0.84375, so fontSize 32 becomes 27 px.
        val scale = if (designW > 0f) containerW / designW else 1f
        val res: Resources = activity.resources

        val adView = NativeAdView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
        }

        // Kept outside the loop so the call-to-action view can be chosen after all elements,
        // whatever their order in the array.
        var ctaViewRef: View? = null
        var ctaTextRef: View? = null

        val elements = root.optJSONArray("elements")
        // Rect fields are fractions of the container, truncated to whole pixels; e.g. x 0.1 and w
        // 0.5 in a 1080 px container give leftMargin 108 and width 540.
        fun View.applyRectLP(rect: JSONObject, w: Int, h: Int) {
            val scaled = scaleRect(rect, w, h)
            layoutParams = FrameLayout.LayoutParams(
                scaled.w.toInt(),
                scaled.h.toInt()
            ).apply {
                leftMargin = scaled.x.toInt()
                topMargin  = scaled.y.toInt()
            }
        }

        if (elements != null) {
            for (i in 0 until elements.length()) {
                // Entries that are not objects or lack a rect are skipped, and unknown types fall
                // through the when; views are added in array order, so later elements draw on top.
                val el = elements.optJSONObject(i) ?: continue
                val rect = el.optJSONObject("rect") ?: continue
                val style = el.optJSONObject("style")

                when (el.optString("type")) {
                    "bg" -> {
                        val v = View(activity).apply { applyRectLP(rect, containerW, containerH) }
                        val bg = loadDrawable(res, el.optString("backgroundImage"))
                        // A white fill is used when the image path is empty or the file cannot be
                        // decoded.
                        if (bg != null) v.background = bg else v.setBackgroundColor(Color.WHITE)
                        adView.addView(v)
                    }

                    "media" -> {
                        val mediaView = MediaView(activity)

                        // With no media content the MediaView is still added and registered, just
                        // left empty.
                        ad.mediaContent?.let { mediaView.setMediaContent(it) }

                        val mask = el.optString("maskImage")
                        val hasVideo = ad.mediaContent?.hasVideoContent() == true

                        // Mask only applies to image content; video is shown unmasked
                        val hostView: View =
                            if (mask.isNotEmpty() && !hasVideo) {
                                // If the mask file cannot be decoded, the plain MediaView is used
                                // and the rect applies to it directly.
                                val maskBmp = BitmapFactory.decodeFile(mask)
                                if (maskBmp != null) {
                                    // The MediaView fills its MaskedFrameLayout wrapper, so the
                                    // rect sizes the wrapper, while the inner MediaView is still
                                    // the one registered with the ad view.
                                    mediaView.layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
                                    MaskedFrameLayout(activity, maskBmp).apply {
                                        addView(mediaView)
                                    }
                                } else mediaView
                            } else {
                                mediaView
                            }
                        hostView.applyRectLP(rect, containerW, containerH)
                        adView.addView(hostView)
                        adView.mediaView = mediaView
                    }

                    "icon" -> {
                        val iv = ImageView(activity).apply {
                            applyRectLP(rect, containerW, containerH)
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            // A missing icon hides the view but still registers it as iconView.
                            ad.icon?.drawable?.let { setImageDrawable(it) } ?: run { visibility = View.GONE }
                        }
                        adView.addView(iv)
                        adView.iconView = iv
                    }

                    "headline" -> {
                        val tv = textView(activity, style, scale).apply {
                            applyRectLP(rect, containerW, containerH)
                            text = ad.headline
                        }
                        adView.addView(tv)
                        adView.headlineView = tv
                    }

                    "body" -> {
                        val tv = textView(activity, style, scale).apply {
                            applyRectLP(rect, containerW, containerH)
                            // A null body hides the view instead of showing empty text.
                            if (ad.body != null) text = ad.body else visibility = View.GONE
                        }
                        adView.addView(tv)
                        adView.bodyView = tv
                    }

                    "stars" -> {
                        // No view is created and starRatingView stays unset when the ad has no
                        // star rating.
                        ad.starRating?.let { rating ->
                            val tv = TextView(activity).apply {
                                applyRectLP(rect, containerW, containerH)
                                includeFontPadding = false
                                maxLines = 1
                                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                // Locale.US keeps a dot as the decimal separator, so 4.5 shows as
                                // "4.5 ★".
                                text = String.format(Locale.US, "%.1f ★", rating)
                                // Text auto-sizes from 6 px up to the rect height, with an upper
                                // bound of at least 8; a 30 px tall rect allows 6 to 30 px.
                                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                                    this, 6, max(8, layoutParams.height), 1, TypedValue.COMPLEX_UNIT_PX
                                )
                            }
                            adView.addView(tv)
                            adView.starRatingView = tv
                        }
                    }

                    "cta" -> {
                        val img = ImageView(activity).apply {
                            applyRectLP(rect, containerW, containerH)
                            // Registered as callToActionView after the loop, where it takes
                            // priority over the CTA text.
                            isClickable = true
                            val bg = loadDrawable(res, el.optString("backgroundImage"))
                            if (bg != null) {
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                setImageDrawable(bg)
                            } else {
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.RECTANGLE
                                    setColor(Color.parseColor("#0C56CF"))
                                    // Half the height gives a pill shape; a 60 px tall button gets
                                    // a 30 px corner radius.
                                    cornerRadius = layoutParams.height.toFloat() / 2f
                                }
                            }
                        }
                        adView.addView(img)
                        ctaViewRef = img
                    }

                    "ctaText" -> {
                        val tv = textView(activity, style, scale).apply {
                            applyRectLP(rect, containerW, containerH)
                            text = ad.callToAction ?: ""
                            // Not clickable or focusable, so this view does not take the touch and
                            // a tap passes on to a CTA view beneath it.
                            isClickable = false
                            isFocusable = false
                        }
                        adView.addView(tv)
                        ctaTextRef = tv
                    }

                    "divider" -> {
                        val v = View(activity).apply {
                            applyRectLP(rect, containerW, containerH)
                            setBackgroundColor(Color.parseColor("#22000000"))
                        }
                        adView.addView(v)
                    }
                }
            }
        }

        // The CTA button wins over the CTA text as the clickable call-to-action view
        (ctaViewRef ?: ctaTextRef)?.let { adView.callToActionView = it }

        // Called last, after every asset view has been assigned on the ad view.
        adView.setNativeAd(ad)
        return adView
    }

    // =========================================================
    // Helpers
    // =========================================================

    private fun textView(ctx: Context, style: JSONObject?, scale: Float): TextView {
        // Builds a text view whose size, color and alignment come from the optional style object;
        // without a positive fontSize the TextView keeps its default size and no auto-sizing.
        return TextView(ctx).apply {
            includeFontPadding = false

            var sizePx = 0

            if (style != null) {
                // An empty or missing textColor leaves the default text color.
                val hex = style.optString("textColor").ifEmpty { null }
                hex?.let { setTextColor(parseColor(it)) }

                val fs = style.optDouble("fontSize", 0.0).toFloat()
                // fontSize is in design pixels, converted with the container scale and truncated.
                if (fs > 0f) sizePx = (fs * scale).toInt()

                // Missing or unrecognised align values fall back to left alignment.
                val align = style.optString("align", "left")
                gravity = when (align) {
                    "center" -> Gravity.CENTER
                    "right"  -> Gravity.END or Gravity.CENTER_VERTICAL
                    else     -> Gravity.START or Gravity.CENTER_VERTICAL
                }
            }

            if (sizePx > 0) {
                // Text shrinks from sizePx down to 6 px to fit the rect; the upper bound is raised
                // to 7 when sizePx is 6 or less, so it always exceeds the 6 px minimum.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this,
                    6,
                    if (sizePx > 6) sizePx else 7,
                    1,
                    TypedValue.COMPLEX_UNIT_PX
                )
            }
        }
    }

    private data class ScaledRect(val x: Float, val y: Float, val w: Float, val h: Float)
    /**
     * Multiplies each fraction by the container size; missing keys read as 0, which yields a
     * zero-size view at the origin.
     */
    private fun scaleRect(rect: JSONObject, maxW: Int, maxH: Int): ScaledRect {
        val x = rect.optDouble("x", 0.0).toFloat() * maxW
        val y = rect.optDouble("y", 0.0).toFloat() * maxH
        val w = rect.optDouble("w", 0.0).toFloat() * maxW
        val h = rect.optDouble("h", 0.0).toFloat() * maxH
        return ScaledRect(x, y, w, h)
    }

    /**
     * Takes a file-system path; an empty path or an undecodable file yields null, so callers can
     * fall back to a color.
     */
    private fun loadDrawable(res: Resources, path: String?): Drawable? {
        if (path.isNullOrEmpty()) return null
        val bmp = BitmapFactory.decodeFile(path) ?: return null
        return BitmapDrawable(res, bmp)
    }

    /**
     * Accepts RRGGBB or RRGGBBAA, with or without a leading #, and falls back to white for other
     * lengths or invalid hex.
     */
    private fun parseColor(hex: String): Int {
        return try {
            val h = hex.trim().removePrefix("#")
            when (h.length) {
                6 -> Color.parseColor("#$h")
                8 -> {
                    val r = h.substring(0, 2)
                    val g = h.substring(2, 4)
                    val b = h.substring(4, 6)
                    val a = h.substring(6, 8)
                    // Color.parseColor expects alpha first, so the alpha pair is moved to the
                    // front; "#FF000080" becomes "#80FF0000", a half-transparent red.
                    Color.parseColor("#$a$r$g$b")
                }
                else -> Color.WHITE
            }
        } catch (_: Exception) {
            Color.WHITE
        }
    }

    private fun removeOverlay(rootView: ViewGroup) {
        val old = rootView.findViewWithTag<View>(TAG_OVERLAY)
        if (old != null) rootView.removeView(old)
    }

    /**
     * Any exception while reading Unity's current activity is logged and treated as having no
     * activity, which makes the public calls return early.
     */
    private fun currentActivity(): Activity? {
        return try {
            UnityPlayer.currentActivity
        } catch (e: Exception) {
            Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
            null
        }
    }
}
