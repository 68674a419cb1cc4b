/*
 * Holds four non-null, mutable strings and, as a data class, compares by value.
 */
package nortetor.app.model.entity

data class ProfileDeactivate(
    var TITLE: String,
    var BODY: String,
    var CTA: String,
    var WCTA: String
)
