/*
 * Decides where to send the user after a notification tap. A secondary action is used when given,
 * otherwise the notification body's own action, otherwise the app's launcher activity. An action
 * with a non-blank target is opened according to its type: a view intent for an external URL, or a
 * deep link that carries the payload extras. A blank target falls back to the launcher.
 */
package com.telverix.hydra.pushbase.action

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.CTATYPE
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

internal class RedirectionHandler {

    fun onHandleRedirection(activity: Activity, payload: NotificationPayload, secondaryCTA: CTA? = null) {

        // Exceptions are logged and swallowed, for example when no activity can handle a view
        // intent.
        try{

            Logger.v("onHandleRedirection() : Will redirect user")

            val primaryCTA = payload.notificationBody.cta

            // The secondary action fully overrides the primary one; the early return means the
            // body's action is never considered.
            if(secondaryCTA != null){

                if(!secondaryCTA.action.isNullOrBlank()){
                    Logger.v("onHandleRedirection() : Handling secondaryCTA redirectionAction $secondaryCTA ")
                    handleRedirectionAction(activity, secondaryCTA, payload)
                }else{
                    Logger.v("onHandleRedirection() : Handling secondaryCTA defaultAction $secondaryCTA ")
                    handleDefaultAction(activity)
                }

                return
            }


            if(primaryCTA != null){

                if(!primaryCTA.action.isNullOrBlank()){
                    Logger.v("onHandleRedirection() : Handling primaryCTA redirectionAction $primaryCTA ")
                    handleRedirectionAction(activity, primaryCTA, payload)

                }else{
                    Logger.v("onHandleRedirection() : Handling primaryCTA defaultAction $primaryCTA ")
                    handleDefaultAction(activity)
                }

                return
            }

            handleDefaultAction(activity)

        }catch (e:Exception){
            Logger.v("onHandleRedirection() : exception $e")
        }

    }

    fun handleRedirectionAction(activity: Activity, cta: CTA, payload: NotificationPayload){

        // Types other than EXTERNAL_URL and DEEP_LINK do nothing, so no activity is started even
        // though the target is non-blank.
        when(cta.type){
            CTATYPE.EXTERNAL_URL -> handleExternalURL(activity, cta)
            CTATYPE.DEEP_LINK -> handleDeeplink(activity, cta, payload)
            else ->{}
        }

    }

    fun handleDefaultAction(activity: Activity){
        val intent = getLauncherActivityIntent(activity)
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and in
        // that case nothing is started.
        if(intent != null){
            Logger.v("onHandleRedirection() : launching intent")
            activity.startActivity(intent)
        }
    }


    fun handleExternalURL(activity: Activity, cta: CTA){
        Logger.v("handleExternalURL() : Open External URL for cta $cta ")

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(cta.action)
        activity.startActivity(intent)
    }

    fun handleDeeplink(activity: Activity, cta: CTA, notificationPayload: NotificationPayload){
        Logger.v("handleExternalURL() : handling Deeplink url for cta $cta ")

        cta.action?.let {
            val uri = Uri.parse(it)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            // The payload's extras are copied onto the intent so the screen that receives the deep
            // link can read them.
            intent.putExtras(notificationPayload.payload)

            activity.startActivity(intent)
        }
    }

    fun getLauncherActivityIntent(context: Context): Intent? {

        return context.packageManager.getLaunchIntentForPackage(context.packageName)
    }
}
