/*
 * Pairs a mutable list of Item entries with an integer code.
 */
package nortetor.app.model.entity

import java.util.ArrayList

data class CountryCodeList(
    var TOPCOUNTRYLIST: ArrayList<Item>,
    var CCODE: Int
)
