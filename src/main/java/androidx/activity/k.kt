/*
 * Runs one of several deferred tasks chosen by a task code, with the target object fixed at
 * construction and cast in each case of run(). The longest case hands a background job to a
 * delegate worker. It goes ahead only when a class name is given, the delegate can be created, its
 * stored spec exists and its constraints hold. In every other outcome it settles the worker's
 * result future h with one of two results. Other cases show views, request a layout or record a
 * start timestamp once. Code 12 has no branch, so it falls into the else branch together with
 * every other unlisted code.
 */
package androidx.activity

import android.util.Log
import android.view.View

import androidx.work.impl.workers.ConstraintTrackingWorker

import com.appsflyer.internal.AFa1eSDK
import com.appsflyer.internal.AFc1sSDK
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.perf.metrics.AppStartTrace

import nortetor.app.view.SplashScreenActivity
import nortetor.app.view.login.LoginOTPVerifyActivity
import nortetor.app.view.photo.ChoosePhotosFromActivity

import kotlin.jvm.internal.Intrinsics

/**
 * Shared runnable: [a_4] selects which task runs on the target object [b].
 */
class k(
    @JvmField val a_4: Int,
    @JvmField val b: Any?
) : Runnable {

    override fun run() {
        when (a_4) {
            0 -> {
                n.b(b as n)
            }
            1 -> {
                val emojiTask = b as androidx.emoji2.text.m.b
                emojiTask.c()
            }
            2 -> {
                l(b)
                throw NullPointerException()
            }
            3 -> {
                a()
            }
            4 -> {
                val callback = b as androidx.room.n
                throw NullPointerException()
            }
            5 -> {
                val callback = b as androidx.room.p
                throw NullPointerException()
            }
            6 -> {
                val worker = b as ConstraintTrackingWorker
                // Returns at once when h's a_4 field is an instance of futures.a.b, so none of the
                // later steps run for such a future.
                if (worker.h.a_4 is androidx.work.impl.utils.futures.a.b) {
                    return
                }
                val className =
                    worker.b_3.b.b("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
                val logger = androidx.work.p.d()
                // A null or empty class name ends the job by setting a_2() on h. The same result
                // is set when the factory returns no delegate or when no spec is found for the id.
                if (className == null || className.isEmpty()) {
                    logger.b(androidx.work.impl.workers.a.a, "No worker to delegate to.")
                    val future = worker.h
                    future.j(androidx.work.o.a.a_2())
                    return
                }
                val delegate =
                    worker.b_3.e.a(
                        worker.a_4, className, worker.e)

                // The delegate is stored in i before the null check, so i holds null whenever that
                // check fails.
                worker.i = delegate
                if (delegate == null) {
                    logger.a(
                        androidx.work.impl.workers.a.a,
                        "No worker to delegate to."
                    )
                    val future = worker.h
                    future.j(androidx.work.o.a.a_2())
                    return
                }


                val workManager = androidx.work.impl.L.d(worker.a_4)

                val workSpecDao = workManager.c.u()
                val id = worker.b_3.a.toString()


                val workSpec: androidx.work.impl.model.s? = workSpecDao.o(id)
                if (workSpec == null) {

                    val future = worker.h
                    future.j(androidx.work.o.a.a_2())
                    return
                }


                val trackers = workManager.j
                val constraintsTracker = androidx.work.impl.constraints.e(trackers)

                val dispatcher =
                    workManager.d.d()

                val workJob = androidx.work.impl.constraints.h.a(
                    constraintsTracker, workSpec, dispatcher, worker
                )
                // The callback o(7, workJob) is registered on h with the s() executor before any
                // of the branches below sets a result.
                worker.h.h(o(7, workJob),
                    androidx.work.impl.utils.s()
                )

                // The delegate is started only when the tracker reports the constraints as met for
                // this spec. Otherwise h gets b(), which the log line describes as a retry.
                val constraintsMet = constraintsTracker.a(workSpec)
                if (constraintsMet) {
                    logger.a(
                        androidx.work.impl.workers.a.a, "Constraints met for delegate $className")

                    try {
                        val delegate = worker.i

                        val startFuture =
                            delegate!!.d()

                        // The delegate's start future gets the listener h(worker, 5, startFuture)
                        // on executor b_3.c, so its outcome is handled there and not in this
                        // method.
                        startFuture.h(androidx.core.content.res.h(worker, 5,
                            startFuture), worker.b_3.c)
                    } catch (t: Throwable) {
                        val tag = androidx.work.impl.workers.a.a

                        val workerName = className
                        // The debug line is written only when the logger's level c is at most 3,
                        // which is the value of Log.DEBUG.
                        if ((logger as androidx.work.p.a).c <= 3) {
                            Log.d(tag, "Delegated worker $workerName threw exception in startWork.", t)
                        }
                        // If the start throws, flag g is read under lock f. When g is set, h gets
                        // b(); otherwise h gets a_2().
                        synchronized(worker.f) {
                            if (worker.g) {
                                logger.a(
                                    tag,
                                    "Constraints were unmet, Retrying."
                                )
                                val future = worker.h
                                future.j(androidx.work.o.a.b())
                            } else {
                                val future = worker.h
                                future.j(androidx.work.o.a.a_2())
                                return
                            }
                        }
                    }
                } else {
                    logger.a(
                        androidx.work.impl.workers.a.a, "Constraints not met for delegate $className. Requesting retry.")
                    val future = worker.h
                    future.j(androidx.work.o.a.b())
                }


            }

            7 ->
            {
                val listener = b as AFa1eSDK
                AFa1eSDK.e(listener)
            }

            8 ->
            {
                val listener = b as AFc1sSDK
                AFc1sSDK.b(listener)
            }

            9 ->
            {
                val textInputLayout =
                    b as TextInputLayout
                textInputLayout.d_3.requestLayout()

            }

            10 ->
            {
                val messaging = b as FirebaseMessaging
                val settings = messaging.f_3
                // h() is called only when the settings object's b() returns true.
                if (settings.b()) {
                    messaging.h()
                }
            }
            11 ->
            {
                val appStartTrace = b as AppStartTrace
                // The null check makes the timestamp record happen only on the first run. o gets a
                // new i(), builder e_3 gets g().a and g().b(o), and i() then receives the builder.
                // Later runs leave o and e_3 unchanged.
                if (appStartTrace.o == null) {
                    appStartTrace.o = com.google.firebase.perf.util.i()
                    val startTime = appStartTrace.g().a
                    val builder = appStartTrace.e_3
                    builder.r(startTime)
                    builder.s(appStartTrace.g()
                        .b(appStartTrace.o))
                    appStartTrace.i(builder)
                }
            }
            13 ->
            {
                val activity = b as SplashScreenActivity
                val progressBar =
                    activity.binding.secondarySplashPgLoader
                // Unlike code 14 and the else branch, this case shows the loader without checking
                // whether the activity is finishing.
                progressBar.setVisibility(View.VISIBLE)

            }

            14 ->
            {
                val activity = b as LoginOTPVerifyActivity
                // Skipped when the activity is finishing, so a run that happens after finish()
                // leaves the status view untouched.
                if (!activity.isFinishing) {
                    activity.getBinding().statusView.setVisibility(View.VISIBLE)
                }

            }

            else ->
            {
                // Every code not matched above, including 12 and any negative code, lands here, so
                // the target for those codes must be a ChoosePhotosFromActivity.
                val activity = b as ChoosePhotosFromActivity
                if (!activity.isFinishing) {
                    activity.runPendingAction()
                }
            }
        }
    }

    // The "observer" property is never set here, so this always throws.
    private fun a()
    {
        val firebaseApp = b as com.google.firebase.b
        Intrinsics.k("observer")
        throw NullPointerException()
    }

}
