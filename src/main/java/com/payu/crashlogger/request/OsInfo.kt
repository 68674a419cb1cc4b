/*
 * Holds the OS build, kernel version and version strings, with name fixed to "Android".
 */
package com.payu.crashlogger.request

data class OsInfo(
        val build: String,
        val kernel_version: String,
        val version: String
) {
    val name: String = "Android"

    /**
     * Because name sits in the class body, the generated members skip it; this hash folds in all
     * four fields using multiplier 31.
     */
    override fun hashCode(): Int {
        var result = build.hashCode()
        result = 31 * result + kernel_version.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + version.hashCode()
        return result
    }

    override fun toString(): String =
        "Os(build=$build, kernel_version=$kernel_version, name=$name, version=$version)"
}
