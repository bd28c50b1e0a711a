package com.daldebex.password.logic.entity

/** One saved account; id is the database row, 0 until it is stored. */
class Password(
    var appName: String,
    var account: String,
    var password: String,
    var remark: String,
    var packageName: String
) {
    /**
     * Set by insertPassword; updates and deletes find their row by this id.
     */
    var id: Int = 0
}
