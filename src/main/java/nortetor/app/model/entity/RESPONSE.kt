/*
 * Immutable holder of three non-null strings, with equality and copy from the data class.
 */
package nortetor.app.model.entity

data class RESPONSE(val ID: String, val MSGTYPE: String, val COMMONDATA: String)
