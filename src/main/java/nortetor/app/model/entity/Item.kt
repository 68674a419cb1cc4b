/*
 * Holds two integers and two strings, all mutable and non-null, compared by value.
 */
package nortetor.app.model.entity

data class Item(
    var COUNTRYKEY: Int,
    var VALUE: String,
    var CCODE: Int,
    var FLAGIMG: String
)
