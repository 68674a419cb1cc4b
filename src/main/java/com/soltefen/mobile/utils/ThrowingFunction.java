/*
 * Declares a one-argument function whose apply may throw any checked exception.
 */
package com.soltefen.mobile.utils;

public interface ThrowingFunction<INPUT, OUTPUT> {
    OUTPUT apply(INPUT input) throws Exception;
}
