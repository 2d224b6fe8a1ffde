/*
 * Routes a tapped notification action by its type: external-URL and deep-link actions go to the
 * message handler obtained from HydraPushBaseManager, and every other type is only logged. Any
 * exception during dispatch is caught and logged, so a bad action does not propagate to the
 * calling activity.
 */
package com.telverix.hydra.pushbase.action

import android.app.Activity
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.HydraPushBaseManager
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.CTATYPE
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

internal class ActionHandler {

    fun onActionPerformed(activity: Activity, cta: CTA, payload: NotificationPayload) {

        try{

            Logger.v("onActionPerformed() : $cta")

            when(cta.type){

                CTATYPE.EXTERNAL_URL,CTATYPE.DEEP_LINK ->{
                    navigationAction(activity, cta, payload)
                }
                else -> {
                    Logger.v("onActionPerformed() :  Did not find a suitable action")
                }
            }
        }catch (e:Exception){
            Logger.v("onActionPerformed() : $e")
        }

    }

    fun navigationAction(activity: Activity, cta: CTA, payload: NotificationPayload){

        Logger.v("navigationAction() : Navigation action $cta")

        // The handler is looked up with the application context; if no handler is returned, the
        // action is dropped without any error.
        HydraPushBaseManager.getMessageHandler(activity.applicationContext)
            ?.onActionClick(activity, payload, cta)

    }
}
