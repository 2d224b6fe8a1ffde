package com.telverix.hydra.pushbase.action

import android.app.Activity
import android.os.Bundle

/**
 * Opened by a tap on the notification or on one of its buttons; hands the tap on and closes.
 */
class PushActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val clickHandler = ClickHandler()
        clickHandler.onClick(this, intent)
        intent.extras?.let { clickHandler.postClickProcessing(this, it) }
        finish()
    }
}
