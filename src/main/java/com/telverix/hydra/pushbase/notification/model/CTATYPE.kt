/*
 * Enumerates two call-to-action target kinds, an external URL or a deep link.
 */
package com.telverix.hydra.pushbase.notification.model

enum class CTATYPE {
    EXTERNAL_URL,
    DEEP_LINK
}
