/*
 * Exception that carries only a message and adds no fields.
 */
package com.telverix.hydra.android.sdk.exceptions

class HydraConfigurationException(message: String) : Exception(message)
