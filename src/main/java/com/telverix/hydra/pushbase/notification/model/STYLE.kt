package com.telverix.hydra.pushbase.notification.model

/**
 * How the expanded notification looks; DEFAULT keeps the plain title and text.
 */
enum class STYLE {
    DEFAULT,
    BIG_TEXT,
    BIG_PICTURE
}
