/*
 * Function object that appends each string it receives to the builder.
 */
package com.payu.crashlogger.network

class AppendToBuilder(val builder: StringBuilder) : (String) -> Unit {
    override fun invoke(it: String) {
        builder.append(it)
    }
}
