package com.daldebex.password.utils

import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.daldebex.password.MyApplication

object FingerprintUtils {
    /** True when the device has a fingerprint reader with at least one finger enrolled. */
    fun isSupportFingerprint(): Boolean {
        val manager = FingerprintManagerCompat.from(MyApplication.context)
        // Both are needed: a reader with no enrolled finger cannot authenticate.
        return manager.isHardwareDetected && manager.hasEnrolledFingerprints()
    }
}
