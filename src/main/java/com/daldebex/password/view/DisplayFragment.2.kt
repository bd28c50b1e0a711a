package com.daldebex.password.view

/**
 * Request codes that tell apart activity results, so they must differ from each other and from any
 * other code this screen uses.
 */
const val PICK_FILE = 234
const val WRITE_REQUEST_CODE = 43
