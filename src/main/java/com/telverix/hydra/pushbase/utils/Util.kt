package com.telverix.hydra.pushbase.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.telverix.hydra.android.sdk.utils.Logger
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object Util {
    /**
     * An image that cannot be had or decoded gives an empty 1x1 bitmap, so the push is still shown.
     */
    suspend fun downloadImageBitmap(url: String): Bitmap = withContext(Dispatchers.IO) {
        try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Logger.v("downloadImageBitmap() : $url $e")
            null
        } ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    /**
     * Scales a landscape image to the screen's width; null when it cannot be scaled.
     */
    fun scaleLandscapeBitmap(context: Context, bitmap: Bitmap): Bitmap? = try {
        if (bitmap.width <= bitmap.height) {
            bitmap
        } else {
            val width = context.resources.displayMetrics.widthPixels
            Bitmap.createScaledBitmap(bitmap, width, width * bitmap.height / bitmap.width, true)
        }
    } catch (e: Exception) {
        null
    }

    fun getPendingIntentBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(context, requestCode, intent, FLAGS)

    fun getPendingIntentActivity(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, FLAGS)

    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
