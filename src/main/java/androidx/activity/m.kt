/*
 * Top-level helpers compiled into a class named m. Three of them validate small integers,
 * returning the input or a boolean and throwing NullPointerException for any other value. The rest
 * build strings and StringBuilders, add a size sum, create a one-entry encoder map and return an
 * iterator over one coroutine service provider.
 */
@file:JvmName("m")

package androidx.activity

import android.content.Context

import java.util.Arrays
import java.util.HashMap
import java.util.ServiceConfigurationError


import kotlin.jvm.internal.Intrinsics

// Accepts 1..4 and returns it unchanged; any other value throws.
fun a(n: Int): Int =
    when (n) {
        1 -> 1
        2 -> 2
        3 -> 3
        4 -> 4
        else -> throw NullPointerException()
    }

// False for 1..3, true for 4 and 5; any other value throws.
fun b(n: Int): Boolean =
                when (n) {
                    1 -> false
                    2 -> false
                    3 -> false
                    4 -> true
                    5 -> true
                    else -> throw NullPointerException()
                }

// Accepts 1 or 2 and returns it unchanged; any other value throws.
fun c(n: Int): Int =
        when (n) {
            1 -> 1
            2 -> 2
            else -> throw NullPointerException()
        }

/**
 * Adds the three counts to i.w(value). For example, first 1, second 2 and size 3 give w(value) +
 * 6.
 */
fun  d(value: Int, first: Int, second: Int, size: Int): Int =
    com.google.protobuf.i.w(value) + first + second + size

/**
 * For example, e("id=", 5, ";") returns "id=5;".
 */
fun e(prefix: String, number: Int, suffix: String): String =
    prefix + number + suffix

/**
 * Concatenating a null value renders it as the text null, so f("x", null) returns "xnull".
 */
fun f(prefix: String, value: Any?): String =
    prefix + value

fun g(prefix: String, number: Int, suffix: String): StringBuilder =
    StringBuilder(prefix).append(number).append(suffix)

fun h(a: String, b: String, c: String, d: String, e: String): StringBuilder =
    StringBuilder(a).append(b).append(c).append(d).append(e)

/**
 * A new map holding exactly one entry is created on each call.
 */
fun i(clazz: Class<*>, encoder: com.google.firebase.encoders.proto.a): HashMap<Class<*>, com.google.firebase.encoders.proto.a> =
    HashMap<Class<*>, com.google.firebase.encoders.proto.a>().apply {
        put(clazz, encoder)
    }

// Iterator over the single bundled coroutines service provider.
fun j(): Iterator<kotlinx.coroutines.internal.p> {
    // Any failure while creating the provider or the list is rethrown as
    // ServiceConfigurationError, keeping the original message and cause.
    try {
        return Arrays.asList<kotlinx.coroutines.internal.p>(kotlinx.coroutines.android.a()).iterator()
    } catch(e: Throwable) {
        throw ServiceConfigurationError(e.message, e);
    }
}

fun k() {
    throw NullPointerException();
}

fun l(value: Any?) {
    // Only null passes; any non-null argument throws ClassCastException.
    if (value != null) throw ClassCastException()
}

fun n(value: Any?) {
    throw NullPointerException();
}
