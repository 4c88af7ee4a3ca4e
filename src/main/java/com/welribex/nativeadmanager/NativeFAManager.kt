package com.welribex.nativeadmanager

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.pow

/**
 * Singleton state with plain, unsynchronized collections. Loading and retry paths reach it through
 * runOnUiThread, the main-looper handler and SDK callbacks.
 */
object NativeFAManager {

    const val TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"

    private const val TAG = "NativeFAManager"

    private const val CB_ON_AD_LOADED               = "OnAdLoaded"
    private const val CB_ON_AD_FAILED               = "OnAdFailed"
    private const val CB_ON_AD_CLICKED              = "OnAdClicked"
    private const val CB_ON_AD_IMPRESSION           = "OnAdImpressionRecorded"
    private const val CB_ON_AD_SHOWN                = "OnAdShown"
    private const val CB_ON_AD_CLOSED               = "OnAdClosed"
    private const val CB_ON_AD_PAID                 = "OnAdPaid"
    // Bắn khi đã xử lý xong cả bộ id.
    private const val CB_ON_FA_TIER_DONE            = "OnFATierDone"
    private const val CB_ON_FS_OPENED               = "OnAdFullScreenContentOpened"
    private const val CB_ON_FS_CLOSED               = "OnAdFullScreenContentClosed"
    private const val CB_ON_FS_FAILED               = "OnAdFullScreenContentFailed"
    private const val CB_ON_FA_DUMMY_CLICK          = "OnFADummyArrowClick"
    /**
     * The display order here must match tierOrder, which orders the retries.
     */
    private val TIER_ORDER = listOf("hi", "me", "all")

    // Mọi ad đã cache theo thứ tự load; loadedByTier: tier → (adUnitId → ad).
    private val loadedAds = mutableListOf<NativeAd>()
    private val loadedByTier = linkedMapOf(
        "hi" to linkedMapOf<String, NativeAd>(),
        "me" to linkedMapOf<String, NativeAd>(),
        "all" to linkedMapOf<String, NativeAd>(),
    )

    // Ad đã được show vào row
    private val shownAds = mutableListOf<NativeAd>()
    // Ad hiện tại đang gắn vào layout
    private var displayedAd: NativeAd? = null

    private val isLoading = AtomicBoolean(false)

    private var unityGameObjectName: String = "NativeAdManager"

    // Đặt xem arrow có đăng ký storeView không.
    @JvmStatic
    var registerArrowAsCta: Boolean = true
    @JvmStatic
    var adClickHook: (() -> Unit)? = null

    // Vị trí dời ad đầu tiên tới trong orderedAds (< 1: không dời).
    @JvmStatic
    var preferredHiPosition: Int = -1

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pendingRetries = mutableListOf<Runnable>()
    private val failedIds = mutableListOf<Pair<String, String>>()   // (tier, id) bị fail
    private val retryAttempts = mutableMapOf<String, Int>()

    // Mỗi lần cancel/clear/destroy tăng generation; callback/retry của generation cũ bỏ qua.
    private var loadGeneration = 0

    fun loadFATriple(
        idHi: String, idMe: String, idAll: String,
        gameObjectName: String
    ) {
        // The game object name is set before any early return, so failure callbacks reach the new
        // receiver.
        unityGameObjectName = gameObjectName

        // Without a current activity this returns without any Unity callback.
        val activity = currentActivity() ?: return

        if (!AdmobInitializer.isInitialized) {
            Log.w(TAG, "SDK chưa init. Gọi initSdk() trước khi load.")
            sendToUnity(CB_ON_AD_FAILED, "false|SDK chưa init")
            return
        }

        val entry = buildEntry(idHi, idMe, idAll)

        activity.runOnUiThread {
            // isLoading stays true, even for an empty set, until startFARetry, cancelLoading,
            // clear or destroy.
            isLoading.set(true)

            // The generation is read on the UI thread. Every callback in this load chain compares
            // against it.
            val gen = loadGeneration

            if (entry.isEmpty()) {
                // Bộ rỗng (không id hợp lệ): báo tier done
                Log.d(TAG, "Bộ rỗng (không có id hợp lệ) -> báo tier done")
                reportTierDone()
                return@runOnUiThread
            }

            Log.d(TAG, "Load bộ ${entry.map { it.first }} = ${entry.map { it.second }}")
            loadEntry(activity, entry, 0, gen)
        }
    }

    /** Id "test" → dùng id test của Google. */
    private fun normalizeId(id: String): String {
        val t = id.trim()
        // Only the exact word test, after trimming, is swapped for the test unit id.
        return if (t == "test") TEST_AD_UNIT_ID else t
    }

    private fun buildEntry(idHi: String, idMe: String, idAll: String): List<Pair<String, String>> =
        listOf("hi" to idHi, "me" to idMe, "all" to idAll)
            .map { it.first to normalizeId(it.second) }
            .filter { it.second.isNotEmpty() }

    // Load TUẦN TỰ từng id trong bộ theo thứ tự hi → me → all; id đã có ad cache thì bỏ qua.
    // Hết bộ thì báo tier done.
    private fun loadEntry(
        activity: Activity, entry: List<Pair<String, String>>, i: Int, gen: Int
    ) {
        if (gen != loadGeneration) return
        // Reaching the end of the set, whether by success, failure or skip, always sends
        // OnFATierDone once.
        if (i >= entry.size) { reportTierDone(); return }

        val (tier, adUnitId) = entry[i]
        // An id is checked against every tier, so an id listed under two tiers is loaded only
        // once.
        if (isIdCached(adUnitId)) {
            Log.d(TAG, "Bỏ qua [$tier] $adUnitId (đã có ad cache)")
            loadEntry(activity, entry, i + 1, gen)
            return
        }

        loadOne(activity, adUnitId, tier, gen) { ok ->
            if (gen != loadGeneration) return@loadOne
            if (!ok) rememberFailed(tier, adUnitId)
            loadEntry(activity, entry, i + 1, gen)
        }
    }

    private fun isIdCached(adUnitId: String): Boolean =
        loadedByTier.values.any { it.containsKey(adUnitId) }

    private fun rememberFailed(tier: String, adUnitId: String) {
        // Failures are deduplicated by id alone, and the first tier recorded for that id is kept.
        if (failedIds.none { it.second == adUnitId }) failedIds.add(tier to adUnitId)
    }

    // loadOne(done=true) khi load THÀNH CÔNG; false khi FAIL. Generation cũ → không callback.
    private fun loadOne(
        activity: Activity, adUnitId: String, tier: String, gen: Int, done: (Boolean) -> Unit
    ) {
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()
        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
            .build()

        val adLoader = AdLoader.Builder(activity, adUnitId)
            .forNativeAd { ad -> if (gen != loadGeneration) { ad.destroy(); return@forNativeAd }
                // The paid payload is valueMicros|currencyCode|precisionType.
                ad.setOnPaidEventListener { adValue ->
                    sendToUnity(CB_ON_AD_PAID,
                        "${adValue.valueMicros}|${adValue.currencyCode}|${adValue.precisionType}")
                }
                storeAd(tier, adUnitId, ad)
                Log.d(TAG, "Loaded [$tier] $adUnitId (tổng ${loadedAds.size})")
                done(true)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (gen != loadGeneration) return
                    Log.e(TAG, "Load lỗi [$tier] $adUnitId [${error.code}]: ${error.message}")
                    done(false)
                }

                override fun onAdClicked() {
                    // The host hook runs before Unity is told about the click.
                    adClickHook?.invoke()
                    sendToUnity(CB_ON_AD_CLICKED, "Ad clicked")
                }
                override fun onAdImpression() {
                    sendToUnity(CB_ON_AD_IMPRESSION, "Ad impression")
                }
            })
            .withNativeAdOptions(adOptions)
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    // Lưu ad vào loadedAds. Nếu trước đó chưa có ad nào → bắn OnAdLoaded để báo
    // Unity đã có ad.
    private fun storeAd(tier: String, adUnitId: String, ad: NativeAd) {
        val wasEmpty = loadedAds.isEmpty()
        loadedAds.add(ad)
        loadedByTier.getOrPut(tier) { linkedMapOf() }[adUnitId] = ad
        // OnAdLoaded fires only when the cache goes from zero ads to one. It fires again once the
        // cache has been emptied and a new ad loads.
        if (wasEmpty) sendToUnity(CB_ON_AD_LOADED, "true")
    }

    // Báo Unity: đã xử lý xong bộ id (thành công, fail hoặc bỏ qua).
    private fun reportTierDone() { sendToUnity(CB_ON_FA_TIER_DONE, "done") }

    // Retry mọi id fail (ưu tiên hi → me → all); nếu chưa có ad nào thì báo OnAdFailed.
    fun startFARetry() {
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            // isLoading is cleared before retries start, and the retries never set it again.
            isLoading.set(false)
            // OnAdFailed is sent when nothing is cached, but the failed ids are still retried
            // below.
            if (loadedAds.isEmpty()) {
                Log.w(TAG, "Hết list, chưa có ad nào -> OnAdFailed")
                sendToUnity(CB_ON_AD_FAILED, "false|Không load được ad nào")
            }

            val gen = loadGeneration
            val toRetry = failedIds.sortedBy { tierOrder(it.first) }
            // failedIds is emptied here. An id that fails again during retry schedules its own
            // next try and is not re-added.
            failedIds.clear()
            Log.d(TAG, "startFARetry: ${toRetry.size} id fail sẽ retry")
            for ((tier, id) in toRetry) scheduleIdRetry(activity, tier, id, gen)
        }
    }

    private fun tierOrder(tier: String): Int = when (tier) {
        "hi" -> 0; "me" -> 1; else -> 2
    }

    // Retry 1 id fail, chờ 2^lần giây mỗi lần fail (tối đa 64s). Gen cũ hoặc id đã có cache → bỏ qua.
    // Fail tiếp → tự lên lịch mới.
    private fun scheduleIdRetry(activity: Activity, tier: String, adUnitId: String, gen: Int) {
        val attempt = (retryAttempts[adUnitId] ?: 0) + 1
        retryAttempts[adUnitId] = attempt
        // The delay doubles per failure of the same id and caps at 64s: attempt 1 waits 2s,
        // attempt 2 waits 4s, and attempt 6 or later waits 64s. The count is kept across
        // startFARetry calls and is reset only by destroyLoaded.
        val delaySeconds = 2.0.pow(minOf(6, attempt)).toLong()
        Log.d(TAG, "Hẹn retry [$tier] $adUnitId sau ${delaySeconds}s (lần ${attempt})")

        val runnable = object : Runnable {
            override fun run() {
                // The runnable drops itself from pendingRetries first, so invalidateLoading never
                // tries to cancel one that has already run.
                pendingRetries.remove(this)
                // Skipped when the id got an ad meanwhile, since a second ad under the same id
                // would replace the first in loadedByTier while loadedAds keeps both.
                if (gen != loadGeneration || isIdCached(adUnitId)) return

                loadOne(activity, adUnitId, tier, gen) { ok ->
                    if (gen != loadGeneration) return@loadOne
                    if (!ok) scheduleIdRetry(activity, tier, adUnitId, gen)
                }
            }
        }
        pendingRetries.add(runnable)
        mainHandler.postDelayed(runnable, delaySeconds * 1000L)
    }

    private fun invalidateLoading() {
        // Bumping the generation before cancelling the posted retries also drops loads already in
        // flight, because their callbacks check gen.
        loadGeneration++
        for (r in pendingRetries) mainHandler.removeCallbacks(r)
        pendingRetries.clear()
    }

    // Dừng đang load/retry. KHÔNG destroy ad đã cache; callback của lần load đang chạy sẽ bị bỏ qua.
    fun cancelLoading() {
        invalidateLoading()
        isLoading.set(false)
        Log.d(TAG, "cancelLoading: chốt ${loadedAds.size} ad")
    }

    // Hiện ad thứ index (theo orderedAds) vào container.
    fun showAt(index: Int, container: ViewGroup, activity: Activity, layoutResId: Int): Boolean {
        val ads = orderedAds()
        if (index !in ads.indices) {
            Log.w(TAG, "showAt: index $index ngoài phạm vi (${ads.size})")
            return false
        }
        return try {
            val ad = ads[index]
            val inflater = LayoutInflater.from(activity)
            val inflated = inflater.inflate(layoutResId, container, false)
            // If the layout root is not a NativeAdView, the cast throws and showAt returns false.
            val adView = inflated as NativeAdView
            bindAdToView(ad, adView)
            // Asset views are registered in bindAdToView before setNativeAd attaches the ad to the
            // view.
            adView.setNativeAd(ad)

            // The container is cleared only after inflating and binding succeed, so a failure
            // leaves the previous view in place.
            container.removeAllViews()
            container.addView(adView)

            if (!shownAds.contains(ad)) shownAds.add(ad)
            displayedAd = ad

            Log.d(TAG, "Show ad #${index + 1}/${ads.size} [tier theo hi→me→all]")
            sendToUnity(CB_ON_AD_SHOWN, "Ad shown")
            true
        } catch (e: Exception) {
            Log.e(TAG, "showAt error: ${e.message}", e)
            false
        }
    }

    // Ad theo tier hi → me → all; nếu preferredHiPosition >= 1 thì dời ad đầu tiên tới vị trí đó.
    private fun orderedAds(): List<NativeAd> {
        val all = mutableListOf<NativeAd>()
        // The order comes from the tier maps, not from load order, so an index passed to showAt
        // can point to a different ad after any load or removeShownAds.
        for (tier in TIER_ORDER) loadedByTier[tier]?.values?.let { all.addAll(it) }
        // Example: with ads [A, B, C, D] and preferredHiPosition 2, A is taken out to give [B, C,
        // D], then inserted at 2 to give [B, C, A, D]. A position past the end appends. This needs
        // at least two ads.
        if (preferredHiPosition >= 1 && all.size >= 2) {
            val first = all.removeAt(0)
            all.add(preferredHiPosition.coerceAtMost(all.size), first)
        }
        return all
    }

    // Số ad đang cache.
    fun getLoadedCount(): Int = loadedAds.size

    // Báo Unity interstitial của game đã mở.
    fun notifyInterstitialOpened() { sendToUnity(CB_ON_FS_OPENED, "Interstitial opened") }

    // Báo Unity interstitial đã đóng / lỗi, gửi cả callback thường lẫn callback FS*.
    fun notifyInterstitialClosed() {
        sendToUnity(CB_ON_AD_CLOSED, "Interstitial closed")
        sendToUnity(CB_ON_FS_CLOSED, "Interstitial closed")
    }

    fun notifyInterstitialFailed(reason: String) {
        sendToUnity(CB_ON_AD_FAILED, reason)
        sendToUnity(CB_ON_FS_FAILED, reason)
    }

    fun isAdReady(): Boolean = loadedAds.isNotEmpty()
    fun isLoading(): Boolean = isLoading.get()

    // Destroy chỉ ad đang show và gỡ nó khỏi cache; giữ các ad còn lại trong loadedAds
    fun releaseDisplayedAd() {
        displayedAd?.let { ad ->
            ad.destroy()
            loadedAds.remove(ad)
            shownAds.remove(ad)
            loadedByTier.values.forEach { it.entries.removeAll { e -> e.value === ad } }
        }
        displayedAd = null
    }

    // Destroy và xoá các ad đã show, giữ lại ad chưa show
    fun removeShownAds() {
        if (shownAds.isEmpty()) {
            // With nothing shown, displayedAd is cleared without being destroyed.
            displayedAd = null
            return
        }
        for (ad in shownAds) {
            ad.destroy()
            loadedAds.remove(ad)
            // Ads are matched by identity and removed from every tier map.
            loadedByTier.values.forEach { it.entries.removeAll { e -> e.value === ad } }
        }
        Log.d(TAG, "removeShownAds: gỡ ${shownAds.size} ad đã show, còn ${loadedAds.size} ad chưa show")
        shownAds.clear()
        displayedAd = null
    }

    // Reset ad/callback/state, KHÔNG đụng SDK. Destroy cả ad đã show lẫn chưa show.
    fun clear() {
        invalidateLoading()
        destroyLoaded()
        displayedAd?.destroy()
        displayedAd = null
        isLoading.set(false)
        Log.d(TAG, "NativeFAManager cleared (SDK vẫn giữ)")
    }

    private fun destroyLoaded() {
        for (ad in loadedAds) ad.destroy()
        loadedAds.clear()
        loadedByTier.values.forEach { it.clear() }
        shownAds.clear()
        failedIds.clear()
        retryAttempts.clear()
    }

    private fun bindAdToView(ad: NativeAd, adView: NativeAdView) {
        // Headline
        adView.findViewById<TextView>(R.id.ad_headline)?.let {
            it.text = ad.headline
            adView.headlineView = it
        }
        // Body
        adView.findViewById<TextView>(R.id.ad_body)?.let {
            if (ad.body != null) { it.visibility = View.VISIBLE; it.text = ad.body }
            else it.visibility = View.GONE
            adView.bodyView = it
        }
        // Call to Action
        adView.findViewById<Button>(R.id.ad_call_to_action)?.let {
            if (ad.callToAction != null) { it.visibility = View.VISIBLE; it.text = ad.callToAction }
            else it.visibility = View.GONE
            adView.callToActionView = it
        }
        // App Icon
        adView.findViewById<ImageView>(R.id.ad_app_icon)?.let {
            if (ad.icon != null) { it.visibility = View.VISIBLE; it.setImageDrawable(ad.icon?.drawable) }
            else it.visibility = View.GONE
            adView.iconView = it
        }
        // MediaView — ảnh/video của quảng cáo. Luôn đăng ký; ẩn nếu SDK không có mediaContent.
        adView.findViewById<MediaView>(R.id.ad_media)?.let {
            if (ad.mediaContent != null) {
                it.visibility = View.VISIBLE
                it.setMediaContent(ad.mediaContent!!)
            } else it.visibility = View.GONE
            adView.mediaView = it
        }
        // Advertiser: chỉ hiện khi có; không có thì ẩn label.
        adView.findViewById<TextView>(R.id.ad_advertiser)?.let {
            if (ad.advertiser != null) { it.visibility = View.VISIBLE; it.text = ad.advertiser }
            else it.visibility = View.GONE
            adView.advertiserView = it
        }
        // StarRating — hiện theo data; không rating thì ẩn.
        adView.findViewById<RatingBar>(R.id.ad_stars)?.let {
            // starRating is a Double, and RatingBar takes a Float.
            if (ad.starRating != null) { it.visibility = View.VISIBLE; it.rating = ad.starRating!!.toFloat() }
            else it.visibility = View.GONE
            adView.starRatingView = it
        }
        // Arrow bo góc (ad_corner_btn) đăng ký như storeView để click vào arrow được tính là click ad.
        if (registerArrowAsCta) {
            adView.findViewById<ImageView>(R.id.ad_corner_btn)?.let {
                adView.storeView = it
            }
        }
    }

    // Báo Unity: arrow dummy bị bấm (adNumber|total).
    fun notifyDummyArrowClick(adNumber: Int, total: Int) {
        sendToUnity(CB_ON_FA_DUMMY_CLICK, "$adNumber|$total")
    }

    // Hủy toàn bộ native ad và load đang chạy. Giữ lại SDK.
    fun destroy() {
        invalidateLoading()
        destroyLoaded()
        displayedAd?.destroy()
        displayedAd = null
        isLoading.set(false)
        Log.d(TAG, "NativeFAManager destroyed")
    }

    private fun currentActivity(): Activity? = try {
        UnityPlayer.currentActivity
    } catch (e: Exception) {
        Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
        null
    }

    /**
     * A failed UnitySendMessage is logged and never thrown, so callbacks cannot break the load
     * chain.
     */
    private fun sendToUnity(method: String, param: String = "") {
        try {
            UnityPlayer.UnitySendMessage(unityGameObjectName, method, param)
            Log.d(TAG, "Sent to Unity [$unityGameObjectName.$method]: $param")
        } catch (e: Exception) {
            Log.e(TAG, "UnitySendMessage failed: ${e.message}")
        }
    }
}
