package com.welribex.nativeadmanager

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hiển thị một NativeAd có sẵn lên cửa sổ (window) của activity.
 *
 * Vị trí và kích thước quảng cáo được tính từ JSON do Unity truyền sang,
 * cho biết container / designSize và danh sách element cần hiển thị
 * (bg, media, headline, body, icon, cta, ctaText, stars, divider).
 *
 * View quảng cáo được gắn vào decorView với Tag == "ImmersiveAdOverlay".
 */
object ImmersiveAdDisplay {

    private const val TAG = "ImmersiveAdDisplay"
    private const val TAG_OVERLAY = "ImmersiveAdOverlay"
    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

    /** Ad đang được render lên UI (khác ad đang chờ trong ImmersiveAdManager). */
    private var displayedAd: NativeAd? = null

    // Callback Unity
    private const val CB_ON_AD_SHOWN   = "OnImmersiveShown"
    private const val CB_ON_AD_CLOSED  = "OnImmersiveClosed"
    private const val CB_ON_AD_FAILED  = "OnImmersiveFailed"

    // ====================================================================
    // Public API
    // ====================================================================

    /**
     * Hiển thị ad đang chờ (ImmersiveAdManager.nativeAd) lên window của activity.
     *
     * Trả về true nếu thao tác được chấp nhận (có ad + layoutJson không rỗng),
     * thực tế render được thực hiện ở UI thread sau đó.
     */
    fun show(layoutJson: String): Boolean {
        // Without a current Unity activity, the method returns false and nothing is scheduled.
        val activity = currentActivity() ?: return false
        val ad = ImmersiveAdManager.nativeAd
        if (ad == null) {
            Log.w(TAG, "No immersive ad ready. Call load() first.")
            return false
        }
        if (layoutJson.isBlank()) {
            Log.w(TAG, "show(): layoutJson rỗng")
            return false
        }

        // Rendering is deferred to the UI thread, so the true returned below only means the
        // request was accepted. Parse or build failures reach Unity later through
        // OnImmersiveFailed.
        activity.runOnUiThread {
            try {
                val root = JSONObject(layoutJson)
                val container = root.optJSONObject("container") ?: run {
                    Log.w(TAG, "show(): thiếu 'container' trong JSON")
                    ImmersiveAdManager.sendToUnity(CB_ON_AD_FAILED, "Missing container")
                    return@runOnUiThread
                }

                // Container values are window pixels. Missing keys become 0, which gives a
                // zero-size overlay.
                val x = container.optInt("x")
                val y = container.optInt("y")
                val w = container.optInt("w")
                val h = container.optInt("h")

                val decorView = activity.window.decorView as ViewGroup
                val overlay = FrameLayout(activity).apply {
                    tag = TAG_OVERLAY
                    // The overlay is placed by margins from the top-left corner of the decor view.
                    layoutParams = FrameLayout.LayoutParams(w, h).apply {
                        gravity = Gravity.START or Gravity.TOP
                        leftMargin = x
                        topMargin  = y
                    }
                }

                val adView = buildAdView(activity, ad, root, w, h)
                overlay.addView(adView)

                // Any previous overlay is removed first, so at most one tagged overlay exists.
                // hide() and removeOverlay() rely on this because findViewWithTag returns only the
                // first match.
                removeOverlay(decorView)
                decorView.addView(overlay)

                // quảng cáo đang hiển thị, không còn ở pending slot
                if (displayedAd !== ad) displayedAd?.destroy()
                // The previously displayed ad is destroyed above, unless a second show laid out
                // the same ad again. This ad is now owned here, and the pending slot is cleared so
                // the manager no longer holds it.
                displayedAd = ad
                ImmersiveAdManager.nativeAd = null

                Log.d(TAG, "Immersive ad shown at ($x,$y) ${w}x${h}")
                ImmersiveAdManager.sendToUnity(CB_ON_AD_SHOWN, "Ad shown")

            } catch (e: Exception) {
                Log.e(TAG, "show error: ${e.message}", e)
                ImmersiveAdManager.sendToUnity(CB_ON_AD_FAILED, "Show error: ${e.message}")
            }
        }
        return true
    }

    /** Gỡ quảng cáo đang hiển thị khỏi window. */
    fun hide() {
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            val decorView = activity.window.decorView as? ViewGroup ?: return@runOnUiThread
            // The closed callback is sent only when an overlay was actually present.
            decorView.findViewWithTag<View>(TAG_OVERLAY)?.let { view ->
                decorView.removeView(view)
                displayedAd?.destroy()
                displayedAd = null
                Log.d(TAG, "Immersive ad hidden")
                ImmersiveAdManager.sendToUnity(CB_ON_AD_CLOSED, "Ad closed")
            }
        }
    }

    /** Giải phóng toàn bộ: gỡ overlay và destroy ad đang hiển thị. */
    fun releaseAll() {
        // Without an activity the overlay cannot be reached, but the ad is still destroyed.
        // Neither path sends a Unity callback.
        val activity = currentActivity()
        if (activity == null) {
            displayedAd?.destroy()
            displayedAd = null
            return
        }
        val decorView = activity.window.decorView as? ViewGroup
        if (decorView != null) removeOverlay(decorView)
        displayedAd?.destroy()
        displayedAd = null
    }

    // ====================================================================
    // View building
    // ====================================================================

    /**
     * Dựng [NativeAdView] gồm các tile được khai báo trong JSON.
     * Toàn bộ frame được resolve bằng cách nhân tỉ lệ 0..1 với [containerW]/[containerH].
     */
    private fun buildAdView(
        activity: Activity,
        ad: NativeAd,
        root: JSONObject,
        containerW: Int,
        containerH: Int
    ): NativeAdView {
        // Tỉ lệ cỡ chữ theo chiều rộng container so với "designSize.w".
        val designW = root.optJSONObject("designSize")
            ?.optDouble("w", containerW.toDouble())?.toFloat()
            ?: containerW.toFloat()
        // With designSize.w 800 and a container width of 400, the scale is 0.5, so fontSize 40
        // becomes 20. A missing or non-positive design width gives a scale of 1.
        val scaleFont = if (designW > 0f) (containerW / designW) else 1f

        val nativeAdView = NativeAdView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
        }

        // Elements are added in array order, so later entries draw on top of earlier ones.
        val elements = root.optJSONArray("elements") ?: JSONArray()

        // các view cần bind để AdMob ghi nhận impression + xử lý click
        var ctaView: View? = null
        var ctaTextView: TextView? = null

        for (i in 0 until elements.length()) {
            val el = elements.optJSONObject(i) ?: continue
            // Entries without a rect are skipped. Unrecognized types fall through the when and add
            // nothing.
            val rect = el.optJSONObject("rect") ?: continue
            val style = el.optJSONObject("style")

            // Tính chiều rộng chiều cao trực tiếp ra kết quả cuối cùng
            val rx = rect.optDouble("x", 0.0).toFloat()
            val ry = rect.optDouble("y", 0.0).toFloat()
            val rw = rect.optDouble("w", 0.0).toFloat()
            val rh = rect.optDouble("h", 0.0).toFloat()

            // Lấy 2 tỉ lệ riêng cho X (chiều ngang) và Y (chiều dọc)
            val scaleX = containerW.toFloat()
            val scaleY = containerH.toFloat()

            // Rect values are fractions of the container. With a 400x300 container, x 0.1, y 0.2,
            // w 0.5 and h 0.25 give margins of 40 and 60 and a size of 200x75 px.
            val lp = FrameLayout.LayoutParams(
                (rw * scaleX).toInt(),
                (rh * scaleY).toInt()
            ).apply {
                leftMargin = (rx * scaleX).toInt()
                topMargin  = (ry * scaleY).toInt()
            }

            when (el.optString("type")) {
                "headline" -> {
                    val tv = textView(activity, style, scaleFont).apply { layoutParams = lp }
                    tv.text = ad.headline
                    nativeAdView.addView(tv)
                    nativeAdView.headlineView = tv
                }

                "body" -> {
                    val tv = textView(activity, style, scaleFont).apply { layoutParams = lp }
                    // A missing body hides the view, but the view is still registered as bodyView.
                    if (ad.body != null) tv.text = ad.body else tv.visibility = View.GONE
                    nativeAdView.addView(tv)
                    nativeAdView.bodyView = tv
                }

                "cta" -> {
                    val bg = loadDrawable(activity.resources, el.optString("backgroundImage"))

                    val container = ImageView(activity).apply {
                        layoutParams = lp
                        isClickable = true

                        if (bg != null) {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            setImageDrawable(bg)
                        } else {
                            setBackgroundResource(R.drawable.bg_native_cta)
                        }
                    }

                    nativeAdView.addView(container)
                    ctaView = container
                }

                "ctaText" -> {
                    // Chỉ add text vào layout, chưa setCallToActionView vội
                    val tv = textView(activity, style, scaleFont).apply {
                        layoutParams = lp
                        text = ad.callToAction ?: ""
                        // The label takes neither taps nor focus, so touches pass through to views
                        // beneath it, such as the CTA container.
                        isClickable = false
                        isFocusable = false
                    }
                    nativeAdView.addView(tv)
                    ctaTextView = tv
                }

                "icon" -> {
                    val iv = ImageView(activity).apply {
                        layoutParams = lp
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        val d = ad.icon?.drawable
                        // A missing icon hides the view, but the view is still registered as
                        // iconView.
                        if (d != null) setImageDrawable(d) else visibility = View.GONE
                    }
                    nativeAdView.addView(iv)
                    nativeAdView.iconView = iv
                }

                "media" -> {
                    val mv = MediaView(activity)
                    ad.mediaContent?.let { mv.mediaContent = it }

                    // Masking applies only to non-video media. If the mask file fails to decode,
                    // the MediaView is used unmasked. Either way, the MediaView itself is what
                    // gets registered as mediaView.
                    val maskPath = el.optString("maskImage")
                    val isVideo = ad.mediaContent?.hasVideoContent() == true

                    // Nếu có mask (và không phải video), bọc mask layout bên ngoài
                    val wrapper: View = if (maskPath.isNotEmpty() && !isVideo) {
                        val maskBitmap = BitmapFactory.decodeFile(maskPath)
                        if (maskBitmap != null) {
                            val maskLayout = MaskedFrameLayout(activity, maskBitmap)
                            mv.layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
                            maskLayout.addView(mv)
                            maskLayout
                        } else mv
                    } else mv

                    wrapper.layoutParams = lp
                    nativeAdView.addView(wrapper)
                    nativeAdView.mediaView = mv
                }

                "stars" -> {
                    val rating = ad.starRating
                    // When the ad has no rating, no stars view is created or bound.
                    if (rating != null) {
                        val tv = TextView(activity).apply {
                            layoutParams = lp
                            includeFontPadding = false
                            maxLines = 1
                            gravity = Gravity.CENTER_VERTICAL or Gravity.START

                            // Kết quả gen ra sẽ là: "4.5 ★"
                            text = String.format(Locale.US, "%.1f ★", rating)

                            // Dùng AutoSize để ép font tự phình ra cho đầy kịch khung box (height)
                            // The autosize maximum is the box height in px, kept at least 8 so it
                            // stays above the 6 px minimum even for zero or MATCH_PARENT heights.
                            // TextViewCompat rejects a maximum that is not greater than the
                            // minimum.
                            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                                this,
                                6,
                                lp.height.coerceAtLeast(8),
                                1,
                                android.util.TypedValue.COMPLEX_UNIT_PX
                            )
                        }
                        nativeAdView.addView(tv)
                        nativeAdView.starRatingView = tv
                    }
                }

                "bg" -> {
                    val v = View(activity).apply {
                        layoutParams = lp
                        loadDrawable(activity.resources, el.optString("backgroundImage"))?.let {
                            background = it
                        } ?: setBackgroundResource(R.drawable.bg_immersive_default)
                    }
                    nativeAdView.addView(v)
                    // không bind view background
                }

                "divider" -> {
                    val v = View(activity).apply {
                        layoutParams = lp
                        setBackgroundColor(Color.parseColor("#22000000"))
                    }
                    nativeAdView.addView(v)
                }
            }
        }

        // ĐĂNG KÝ RIÊNG CHO NÚT CTA:
        if (ctaView != null) {
            // When both exist, the CTA container takes priority over the label; only one view is
            // registered as callToActionView.
            nativeAdView.callToActionView = ctaView
        } else if (ctaTextView != null) {
            nativeAdView.callToActionView = ctaTextView
        }

        // setNativeAd runs after every asset view is assigned, so AdMob registers them for clicks
        // and impressions.
        nativeAdView.setNativeAd(ad)
        return nativeAdView
    }

    // ====================================================================
    // Element factories
    // ====================================================================

    /** TextView mặc định kèm màu, cỡ chữ và căn lề đọc từ `style`. */
    private fun textView(ctx: Context, style: JSONObject?, scaleFont: Float): TextView {
        val tv = TextView(ctx).apply {
            includeFontPadding = false
        }

        val autoSizePx = style?.let { s ->
            s.optString("textColor").takeIf { it.isNotEmpty() }?.let {
                tv.setTextColor(parseColor(it))
            }
            // fontSize is multiplied by the font scale and truncated. A missing or non-positive
            // size keeps the default text size and enables no autosize.
            val rawPx = s.optDouble("fontSize", 0.0).toFloat()
            val calculatedPx = if (rawPx > 0) (rawPx * scaleFont).toInt() else 0

            // Unknown align values fall back to start alignment.
            tv.gravity = when (s.optString("align", "left")) {
                "center" -> Gravity.CENTER
                "right"  -> Gravity.END or Gravity.CENTER_VERTICAL
                else     -> Gravity.START or Gravity.CENTER_VERTICAL
            }
            calculatedPx
        } ?: 0

        // The size is passed as pixels. When it is 6 or less, 7 is used so the maximum stays above
        // the 6 px minimum, which TextViewCompat requires.
        if (autoSizePx > 0) {
            // min=6px, max ít nhất 7px
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                tv,
                6,
                if (autoSizePx > 6) autoSizePx else 7,
                1,
                android.util.TypedValue.COMPLEX_UNIT_PX
            )
        }

        return tv
    }

    /** Load Drawable từ file ảnh trên đĩa. Trả về null nếu không tìm thấy/lỗi. */
    private fun loadDrawable(res: Resources, path: String?): Drawable? {
        if (path.isNullOrEmpty()) return null
        // A missing path or an undecodable file yields null, so callers fall back to their default
        // resource.
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        return BitmapDrawable(res, bitmap)
    }

    /** Parse `#RRGGBB` hoặc `#RRGGBBAA` sang [Color]. Fallback: trắng đục. */
    private fun parseColor(hex: String): Int {
        return try {
            val h = hex.trim().removePrefix("#")
            // Color.parseColor reads eight digits as AARRGGBB, so the trailing alpha is moved to
            // the front: "#FF000080" becomes "#80FF0000". Other lengths, or parse errors, give
            // opaque white.
            when (h.length) {
                6 -> Color.parseColor("#$h")
                8 -> {
                    val r = h.substring(0, 2)
                    val g = h.substring(2, 4)
                    val b = h.substring(4, 6)
                    val a = h.substring(6, 8)
                    Color.parseColor("#$a$r$g$b")  // RGBA → ARGB
                }
                else -> Color.WHITE
            }
        } catch (_: Exception) { Color.WHITE }
    }

    // ====================================================================
    // Utilities
    // ====================================================================

    private fun removeOverlay(rootView: ViewGroup) {
        rootView.findViewWithTag<View>(TAG_OVERLAY)?.let { rootView.removeView(it) }
    }

    /** currentActivity được expose bởi lớp Unity; an toàn với ném exception. */
    private fun currentActivity(): Activity? {
        // Any exception while reading UnityPlayer.currentActivity is logged and treated as having
        // no activity.
        return try { UnityPlayer.currentActivity } catch (e: Exception) {
            Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
            null
        }
    }
}
