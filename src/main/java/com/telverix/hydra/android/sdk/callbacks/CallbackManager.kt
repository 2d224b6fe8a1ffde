/*
 * Concrete callback manager that adds nothing to its empty base.
 */
package com.telverix.hydra.android.sdk.callbacks

class CallbackManager : BaseCallbackManager()
