/*
 * Sends screen views and custom events to Firebase Analytics and writes each one to the debug log.
 * trackScreen logs the standard screen-view event and passes the name as both screen name and
 * screen class. EventTracker.logEvent builds the event name from the category and attaches
 * category, action, label and a fixed value of 0.
 */
package nortetor.app.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import nortetor.app.view.HomeScreenActivity

object AppAnalyticsManager{

    /** Send Screen View to Analytics */
    fun trackScreen( context : Context  , screenName : String  ){

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)


        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        Log.d("AppAnalyticsManager-Screen", screenName)

    }


    object EventTracker {

        fun logEvent(context: Context, category : String, action : String, label : String ){


            FirebaseAnalytics.getInstance(context)


            // The class spans space through period, so spaces, hyphens, commas, periods and
            // similar marks are dropped: "Home Screen-v1.2" becomes "HomeScreenv12", which is used
            // as both the event name and the category.
            val categoryExperimental = category.replace("[ -.]".toRegex(), "" )

            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)


            val properties = Bundle().apply {
                putString("category" ,   categoryExperimental.toString())
                putString("action" ,   action)
                putString("label" ,   label)
                putInt("value" ,   0)
            }

            firebaseAnalytics.logEvent(categoryExperimental.toString()  , properties)

            Log.d("AppAnalyticsManager-Event",  "${category} ~ ${action} ~ ${label}"  )

        }
    }


}
