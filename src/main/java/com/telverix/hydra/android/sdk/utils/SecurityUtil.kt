package com.telverix.hydra.android.sdk.utils

import android.util.Base64

/**
 * XOR cipher over UTF-8 bytes, carried as Base64.
 */
object SecurityUtil {
    fun String.encrypt(key: String): String =
        Base64.encodeToString(xor(toByteArray(Charsets.UTF_8), key), Base64.NO_WRAP)

    /**
     * Returns null when the text is not Base64.
     */
    fun String.decrypt(key: String): String? = try {
        String(xor(Base64.decode(this, Base64.NO_WRAP), key), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun xor(data: ByteArray, key: String): ByteArray {
        val k = key.toByteArray(Charsets.UTF_8)
        return ByteArray(data.size) { (data[it].toInt() xor k[it % k.size].toInt()).toByte() }
    }
}
