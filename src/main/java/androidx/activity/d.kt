/*
 * Runs one of several unrelated deferred tasks through a single Runnable. The constructor stores a
 * task code and a target object, and run() switches on the code, casts the target to the type that
 * case expects and does that case's work on it. Callers must pair each code with a target of the
 * matching type, because a mismatch throws ClassCastException only when run() executes, not at
 * construction. Code 9, negative codes and codes above 16 match no branch, so run() returns
 * without doing anything for them. No state is shared between cases beyond the fields of the
 * target object each one touches.
 */
package androidx.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.j0

import com.appsflyer.internal.AFa1eSDK
import com.appsflyer.internal.AFc1sSDK
import com.appsflyer.internal.AFc1xSDK
import com.appsflyer.internal.AFf1hSDK
import com.google.android.gms.cloudmessaging.B
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.M
import com.google.firebase.perf.metrics.AppStartTrace

import java.io.IOException
import java.util.ArrayList

import nortetor.app.view.SplashScreenActivity

/**
 * Shared runnable: [a_4] selects which task runs on the target object [b].
 */
class d(
    @JvmField val a_4: Int,
    @JvmField val b: Any?
) : Runnable {

    override fun run() {
        when (a_4) {
            0 -> {
                val activity = b as ComponentActivity
                // invalidateOptionsMenu is the standard Activity call that makes the platform
                // rebuild the options menu on its next pass.
                activity.invalidateOptionsMenu()
            }
            1 -> {
                val runnableHolder = b as ComponentActivity.e
                val runnable = runnableHolder.b
                // The stored runnable runs at most once: b is cleared after it runs, so a second
                // run() on the same holder finds null and does nothing. If the runnable throws,
                // the clearing line is skipped and b keeps its value.
                if (runnable != null) {
                    runnable.run()
                    runnableHolder.b = null
                }
            }
            2 -> {
                val toolbar = b as Toolbar
                val holder = toolbar.L
                val items: androidx.appcompat.view.menu.j? = holder?.b
                // Both the holder L and its field b may be null, and collapseActionView is called
                // only when both are present.
                if (items != null) items.collapseActionView()
            }

            3 -> {
                val widgetTask = b as j0
                widgetTask.a()

            }
            4 -> {
                val roomComponent = b as androidx.room.g
                // g_3 is cleared and i.d() is called while the lock object l is held, so other
                // code that synchronizes on the same object sees both steps together.
                synchronized(roomComponent.l) {
                    roomComponent.g_3 = false
                    roomComponent.i.d()
                }

            }

            5 -> {
                val runnable = b as androidx.work.impl.background.systemalarm.e
                androidx.work.impl.background.systemalarm.e.c(runnable)
            }

            6 -> {
                val runnable = b as AFc1xSDK;
                AFa1eSDK.d(runnable);
            }

            7 -> {
                val runnable = b as AFc1sSDK;
                AFc1sSDK.d(runnable);
            }

            8 -> {
                val runnable = b as AFf1hSDK;
                AFf1hSDK.a(runnable);
            }

            10 -> {
                val visibilityChangedRunnable =
                    b as SideSheetBehavior.d;
                // b is set to false before any check, so it ends up false whichever branch below
                // runs, including when neither does.
                visibilityChangedRunnable.b = false
                val behavior = visibilityChangedRunnable.`this$0`
                val viewDragHelper = behavior.i_3
                // If the drag helper exists and its f() returns true, the runnable calls its own a
                // with its stored a. Otherwise x(a) runs on the behavior only when h_3 equals 2,
                // and with neither condition nothing more happens.
                if (viewDragHelper != null && viewDragHelper.f()) {
                    visibilityChangedRunnable.a(visibilityChangedRunnable.a)
                } else if (behavior.h_3 == 2) {
                    behavior.x(visibilityChangedRunnable.a)
                }
            }
            11 -> {
                val dropdownRunnable =
                    b as com.google.android.material.textfield.n;

                // The popup state is read once and the same value goes to t() and is stored in m,
                // so both see one consistent reading.
                val isDropDownPopupShowing: Boolean = dropdownRunnable.h.isPopupShowing()
                dropdownRunnable.t(isDropDownPopupShowing)
                dropdownRunnable.m = isDropDownPopupShowing
            }

            12 -> {
                val timePickerTask =
                    b as com.google.android.material.timepicker.c;
                timePickerTask.k()
            }

            13 -> {
                val installations = b as com.google.firebase.installations.e;
                installations.c(false);

            }

            14 -> {
                val messaging = b as FirebaseMessaging;
                val context: Context = messaging.c
                com.google.firebase.messaging.v.a(context)
                val retain = messaging.g()
                // On API 29 and above, the retention flag from g() is sent only when the stored
                // "proxy_retention" preference is missing or differs from it. For example, a
                // stored true with retain true sends nothing, while a stored false with retain
                // true sends.
                if (Build.VERSION.SDK_INT >= 29) {
                    val sharedPreferences: SharedPreferences = com.google.firebase.messaging.x.a(context)
                    if (!sharedPreferences.contains("proxy_retention")
                        || sharedPreferences.getBoolean(
                            "proxy_retention",
                            false
                        ) != retain
                    ) {
                        val client: com.google.android.gms.cloudmessaging.c = messaging.d.c_3
                        // When client.c.a() is at least 241100000, a Bundle holding the flag is
                        // passed to b(4, bundle). Below that value the task is created already
                        // failed with IOException("SERVICE_NOT_AVAILABLE").
                        val task = if (client.c.a() >= 241100000) {
                            val bundle = Bundle()
                            bundle.putBoolean("proxy_retention", retain)
                            B.a(client.b)
                                .b(4, bundle)
                        } else {
                            com.google.android.gms.tasks.k.d(IOException("SERVICE_NOT_AVAILABLE"))
                        }
                        // Both kinds of task get the same listener, a w built from the context and
                        // the flag, run on the executor from f(3).
                        task.e(
                            androidx.privacysandbox.ads.adservices.measurement.f(3),
                            com.google.firebase.messaging.w(
                                context, retain
                            )
                        )
                    }
                }
                // This check does not depend on the API level, and it calls g() again instead of
                // reusing retain.
                if (messaging.g()) {
                    messaging.e()
                }

            }

            15 -> {
                val request = b as M.a
                // Logs the action with a warning, then calls d(null) on request.b.
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + request.a.action + " finishing."
                );
                request.b.d(null);

            }
            16 -> {
                val appStartTrace = b as AppStartTrace;
                // Every builder here gets a name through t, a start value through r taken from one
                // timestamp's field a, and a value through s computed by that timestamp's b(...)
                // against a second timestamp. The "_as" trace uses d() against l.
                val traceBuilder: com.google.firebase.perf.v1.n.a = com.google.firebase.perf.v1.n.W()
                traceBuilder.t("_as")
                traceBuilder.r(appStartTrace.d().a)
                traceBuilder.s(
                    appStartTrace.d().b(appStartTrace.l)
                )
                // A capacity of 3 matches the largest number of subtraces added: "_astui" is
                // always added, and two more are added only when k is set.
                val arrayList: MutableList<com.google.firebase.perf.v1.n> =
                    ArrayList<com.google.firebase.perf.v1.n>(3)
                val firstSubtrace: com.google.firebase.perf.v1.n.a = com.google.firebase.perf.v1.n.W()
                firstSubtrace.t("_astui")
                firstSubtrace.r(appStartTrace.d().a)
                firstSubtrace.s(
                    appStartTrace.d().b(appStartTrace.j)
                )
                arrayList.add(firstSubtrace.l() as com.google.firebase.perf.v1.n)
                // When k is null, only "_astui" (d() against j) is in the list. Otherwise "_astfd"
                // uses j against k and "_asti" uses k against l, so each one starts from the
                // timestamp where the previous one ends.
                if (appStartTrace.k != null) {
                    val secondSubtrace: com.google.firebase.perf.v1.n.a = com.google.firebase.perf.v1.n.W()
                    secondSubtrace.t("_astfd")
                    secondSubtrace.r(appStartTrace.j.a)
                    secondSubtrace.s(
                        appStartTrace.j.b(
                            appStartTrace.k
                        )
                    )
                    arrayList.add(secondSubtrace.l() as com.google.firebase.perf.v1.n)
                    val thirdSubtrace: com.google.firebase.perf.v1.n.a = com.google.firebase.perf.v1.n.W()
                    thirdSubtrace.t("_asti")
                    thirdSubtrace.r(appStartTrace.k.a)
                    thirdSubtrace.s(
                        appStartTrace.k.b(
                            appStartTrace.l
                        )
                    )
                    arrayList.add(thirdSubtrace.l() as com.google.firebase.perf.v1.n)
                }
                traceBuilder.n()
                com.google.firebase.perf.v1.n.G(traceBuilder.b_3, arrayList)
                val perfSession: com.google.firebase.perf.v1.l =
                    appStartTrace.r.a()
                traceBuilder.n()
                com.google.firebase.perf.v1.n.I(traceBuilder.b_3, perfSession)


                val trace: com.google.firebase.perf.v1.n = traceBuilder.l() as com.google.firebase.perf.v1.n;
                // The finished trace goes to b.c together with the FOREGROUND_BACKGROUND state.
                val appState: com.google.firebase.perf.v1.d = com.google.firebase.perf.v1.d.FOREGROUND_BACKGROUND
                appStartTrace.b.c(trace, appState)


            }

        }
    }
}
