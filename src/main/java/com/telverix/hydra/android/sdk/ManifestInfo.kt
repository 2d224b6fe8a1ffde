/*
 * Reads the app's manifest metadata once and keeps a package name, taken from the "packageName"
 * metadata entry or, when that is missing or empty, from the context. One shared instance is built
 * by the first getInstance(context) call, and the no-argument getInstance returns null until then.
 */
package com.telverix.hydra.android.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

class ManifestInfo(context: Context) {

    companion object {
        @Volatile
        private var instance: ManifestInfo? = null

        fun getInstance(context: Context): ManifestInfo {
            // The volatile read skips the lock once an instance exists, and the second null check
            // inside the lock stops two racing threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: ManifestInfo(context).also { info ->
                    instance = info
                }
            }
        }

        fun getInstance(): ManifestInfo? {
            return instance
        }
    }

    // Package Name
    var packageName: String? = null
        private set

    init {
        // Load Manifest MetaData
        var manifest: Bundle? = null
        // If the lookup throws or the app has no metadata, the bundle is swapped for an empty one,
        // so every key simply reads as absent.
        try {
            manifest = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: Throwable) {}
        if (manifest == null) {
            manifest = Bundle()
        }

        // Read the package name from the metadata, falling back to the context's package name
        if (this.packageName == null) {
            this.packageName = _getManifestStringValueForKey(manifest, "packageName")
            if (this.packageName.isNullOrEmpty()) {
                this.packageName = context.packageName
            }
        }
    }

    private fun _getManifestStringValueForKey(manifest: Bundle, name: String): String? {
        var result: String? = null
        try {
            // Any stored type is turned into text, so an integer entry 42 yields "42".
            val value = manifest.get(name)
            if (value != null) {
                result = value.toString()
            }
        } catch (e: Throwable) {
            result = null
        }
        return result
    }
}
