/*
 * Groups the app, device and OS records into one value.
 */
package com.payu.crashlogger.request

data class Contexts(
        val app: AppInfo,
        val device: DeviceInfo,
        val os: OsInfo
)
