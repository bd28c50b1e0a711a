/*
 * Gives the UI access to stored passwords by forwarding each call unchanged to a
 * PasswordRepository that this view model owns.
 */
package com.daldebex.password.view

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.daldebex.password.logic.PasswordRepository
import com.daldebex.password.logic.entity.Password

class PasswordViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every method below uses this one repository. The allPassword getter calls getAllPasswords
     * again on each read rather than caching one LiveData.
     */
    private val passwordRepository = PasswordRepository()

    /**
     * 获取所有数据
     */
    val allPassword: LiveData<List<Password>>
        get() = passwordRepository.getAllPasswords()

    /**
     * 根据 pattern 匹配所需要的密码
     *
     * @param pattern 匹配的字符串
     */
    fun findPassword(pattern: String) = passwordRepository.findPasswords(pattern)

    /**
     * 增加一个密码
     *
     * @param password 所需要增加的密码
     */
    fun insertPassword(password: Password) {
        // Returns Unit, so callers get no signal of when or whether the insert finished.
        passwordRepository.insertPassword(password)
    }

    /**
     * 删除一个密码
     *
     * @param password 所需要删除的密码
     */
    fun deletePassword(password: Password) {
        passwordRepository.deletePassword(password)
    }

    /**
     * 更新一个密码
     *
     * @param password 所需要进行更新的密码
     */
    fun updatePassword(password: Password) {
        passwordRepository.updatePassword(password)
    }
}
