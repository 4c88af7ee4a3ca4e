package com.welribex.nativeadmanager

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.MobileAds
import com.unity3d.player.UnityPlayer

/**
 * Khởi tạo Google Mobile Ads SDK.
 */
object AdmobInitializer {
    private const val TAG = "AdmobInitializer"
    private const val CB_ON_INIT = "OnInitialized"

    /**
     * Volatile because the SDK completion callback sets this on its own thread while initialize()
     * may read it from another.
     */
    @Volatile
    var isInitialized = false
        private set

    /**
     * Khởi tạo SDK; nếu đã khởi tạo thì chỉ gửi lại callback thành công.
     * @param context  Context (dùng applicationContext)
     * @param gameObjectName Tên GameObject Unity nhận callback
     */
    fun initialize(context: Context, gameObjectName: String) {
        // A repeat call does not initialize the SDK again; it only reports success to Unity right
        // away.
        if (isInitialized) {
            sendToUnity(gameObjectName, CB_ON_INIT, "true")
            return
        }

        try {
            MobileAds.initialize(context.applicationContext) {
                isInitialized = true
                Log.d(TAG, "MobileAds SDK initialized")
                sendToUnity(gameObjectName, CB_ON_INIT, "true")
            }
        } catch (e: Exception) {
            Log.e(TAG, "initialize failed: ${e.message}", e)
            // The failure payload is "false|" followed by the exception message.
            sendToUnity(gameObjectName, CB_ON_INIT, "false|${e.message}")
        }
    }

    /**
     * Exceptions from UnitySendMessage are logged and swallowed, so a failed callback never
     * escapes to the caller.
     */
    private fun sendToUnity(gameObject: String, method: String, param: String) {
        try {
            UnityPlayer.UnitySendMessage(gameObject, method, param)
            Log.d(TAG, "Sent to Unity [$gameObject.$method]: $param")
        } catch (e: Exception) {
            Log.e(TAG, "UnitySendMessage failed: ${e.message}")
        }
    }
}
