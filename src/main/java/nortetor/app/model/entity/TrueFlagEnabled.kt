/*
 * Wraps one nullable TRUECALLENABLE string that stays null when absent.
 */
package nortetor.app.model.entity

data class TrueFlagEnabled(
        var TRUECALLENABLE: String?
)
