/*
 * Clips all child views to the shape of a mask bitmap. Children are drawn into an offscreen layer,
 * then the mask, stretched to the view's current size, is drawn over them with DST_IN so only
 * pixels under opaque mask areas remain.
 */
package com.welribex.nativeadmanager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.widget.FrameLayout

/**
 * FrameLayout tự mask toàn bộ view con theo mask bitmap dùng Canvas PorterDuff DST_IN.
 */
internal class MaskedFrameLayout(
    context: Context,
    private val mask: Bitmap
) : FrameLayout(context) {

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private var scaledMask: Bitmap? = null

    init {
        setWillNotDraw(false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Rescaled on every size change; a zero width or height leaves no mask, and children then
        // draw unclipped.
        scaledMask = if (w > 0 && h > 0) Bitmap.createScaledBitmap(mask, w, h, true) else null
    }

    override fun dispatchDraw(canvas: Canvas) {
        val layerId = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)
        scaledMask?.let { canvas.drawBitmap(it, 0f, 0f, maskPaint) }
        canvas.restoreToCount(layerId)
    }
}
