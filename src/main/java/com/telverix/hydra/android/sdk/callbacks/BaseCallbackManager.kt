/*
 * Empty abstract type that EventManager and NetworkManager accept as their callback manager.
 */
package com.telverix.hydra.android.sdk.callbacks

abstract class BaseCallbackManager
