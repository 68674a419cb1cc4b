/*
 * Returns one configuration value chosen by an integer kind fixed at construction. a() reports
 * that kind, and d() maps it to one getter: it reads a shared supplier's b field, casts the result
 * and calls one method on it. Several kinds read the same supplier through different methods. Some
 * results are narrowed with an int cast before being boxed into the returned Object.
 */
package com.soltefen.mobile.capture;

import com.google.android.gms.internal.measurement.A5;
import com.google.android.gms.internal.measurement.B5;
import com.google.android.gms.internal.measurement.D4;
import com.google.android.gms.internal.measurement.E4;
import com.google.android.gms.internal.measurement.F4;
import com.google.android.gms.internal.measurement.I4;
import com.google.android.gms.internal.measurement.b5;
import com.google.android.gms.internal.measurement.c5;
import com.google.android.gms.internal.measurement.h4;
import com.google.android.gms.internal.measurement.h5;
import com.google.android.gms.internal.measurement.j5;
import com.google.android.gms.internal.measurement.k4;
import com.google.android.gms.internal.measurement.o5;
import com.google.android.gms.internal.measurement.p5;
import com.google.android.gms.internal.measurement.r4;
import com.google.android.gms.internal.measurement.s4;
import com.google.android.gms.internal.measurement.t4;
import com.google.android.gms.internal.measurement.u5;
import com.google.android.gms.internal.measurement.v5;
import com.google.android.gms.internal.measurement.w4;
import com.google.android.gms.internal.measurement.w5;
import com.google.android.gms.internal.measurement.x4;
import com.google.android.gms.internal.measurement.y4;
import com.google.android.gms.internal.measurement.z5;
import com.google.android.gms.measurement.internal.A;
import com.google.android.gms.measurement.internal.J;

import java.util.List;

import kotlinx.coroutines.scheduling.h;

public final class FlagValueProvider implements J, h {

    public static FlagValueProvider instance;

    /**
     * Selector for d(). Values 2 to 26 have their own branches, and any other value, including 0,
     * 1 and negatives, goes to the default branch.
     */
    public final int kind;

    public FlagValueProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public int a() {
        return kind;
    }

    @Override
    public Object d() {
        // Kind 24 is answered before A.a is read, so neither that read nor the switch below runs
        // for it.
        if (kind == 24) {
            return ((u5) v5.b.get()).b();
        }
        // Reading A.a makes sure A is initialized before the flag lookup
        List list = A.a;
        switch (kind) {
            case 2:
                return ((I4) F4.b.get()).e();
            case 3:
                // The (int) cast turns the result into a boxed Integer, as it also does for kinds
                // 8, 12, 16 and 26; a value of a wider numeric type would be truncated.
                return (int) ((k4) h4.b.get()).Y();
            case 4:
                return ((k4) h4.b.get()).q();
            case 5:
                return ((k4) h4.b.get()).E();
            case 6:
                return ((k4) h4.b.get()).R();
            case 7:
                return ((k4) h4.b.get()).t();
            case 8:
                return (int) ((k4) h4.b.get()).m();
            case 9:
                return ((r4) s4.b.get()).h();
            case 10:
                return ((h5) j5.b.get()).i();
            case 11:
                return ((h5) j5.b.get()).d();
            case 12:
                return (int) ((k4) h4.b.get()).z();
            case 13:
                return ((k4) h4.b.get()).o();
            case 14:
                return ((k4) h4.b.get()).W();
            case 15:
                return ((k4) h4.b.get()).B();
            case 16:
                return (int) ((k4) h4.b.get()).s();
            case 17:
                return ((A5) B5.b.get()).b();
            case 18:
                return ((D4) E4.b.get()).e();
            case 19:
                return ((z5) w5.b.get()).e();
            case 20:
                return ((z5) w5.b.get()).b();
            case 21:
                return ((b5) c5.b.get()).e();
            case 22:
                return ((o5) p5.b.get()).k();
            case 23:
                return ((o5) p5.b.get()).i();
            case 25:
                return ((w4) t4.b.get()).b();
            case 26:
                return (int) ((k4) h4.b.get()).V();
            // Reached for kinds 0 and 1 and for anything outside 2 to 26 (24 has already
            // returned), so an unexpected kind still yields a value instead of an exception.
            default:
                return ((x4) y4.b.get()).b();
        }
    }
}
