/*
 * Clips its children to the alpha of a mask bitmap. The children are drawn into an offscreen
 * layer, then the mask, stretched to the view's size, is drawn over them so only pixels where the
 * mask is opaque stay visible. The stretched copy is rebuilt on each size change and reused on
 * every draw.
 */
package com.welribex.nativeadmanager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.widget.FrameLayout

internal class NativeMaskedFrameLayout(
    context: Context,
    private val mask: Bitmap
) : FrameLayout(context) {

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // DST_IN keeps the children's pixels, scaled by the mask's alpha at each point.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    private var scaledMask: Bitmap? = null

    init {
        setWillNotDraw(false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scaledMask = if (w > 0 && h > 0) {
            // Stretched to the exact view size without keeping its aspect ratio, with filtering
            // on.
            Bitmap.createScaledBitmap(mask, w, h, true)
        } else {
            // At zero size there is no mask, and the children draw unclipped.
            null
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The offscreen layer limits DST_IN to the children; without it the mask would also cut
        // into whatever lies beneath this view.
        val save = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)
        scaledMask?.let { canvas.drawBitmap(it, 0f, 0f, maskPaint) }
        canvas.restoreToCount(save)
    }
}
