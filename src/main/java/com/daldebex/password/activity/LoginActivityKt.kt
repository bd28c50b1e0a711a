package com.daldebex.password.activity

const val USE_FINGERPRINT = 2178
const val USE_KEYBOARD = 2172
