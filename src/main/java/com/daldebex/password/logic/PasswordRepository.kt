/*
 * Stores and reads account entries in one SQLite table and hands out lists of them as LiveData.
 * Every repository instance shares one helper and one set of observed lists. A list joins that set
 * while it has active observers and loads its rows at that moment. Each insert, delete or update
 * then reloads every list in the set, so screens follow changes made through any repository. Rows
 * come back with the highest id first.
 */
package com.daldebex.password.logic

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.lifecycle.LiveData
import com.daldebex.password.MyApplication
import com.daldebex.password.logic.entity.Password

/**
 * The saved accounts, kept in the SQLite database password.db. Lists are LiveData that load when
 * observed and load again after every change made through any repository.
 */
class PasswordRepository {

    /**
     * Obtained from the companion, so repositories built on the same context share one open
     * helper.
     */
    private val helper = database(MyApplication.context)

    fun getAllPasswords(): LiveData<List<Password>> = PasswordListLiveData(null)

    /** The entries whose app name is LIKE [pattern], e.g. "%mail%". */
    fun findPasswords(pattern: String): LiveData<List<Password>> = PasswordListLiveData(pattern)

    fun insertPassword(password: Password) {
        val values = password.toValues()
        // An entry that had a row (an undone delete) goes back under its old id.
        if (password.id != 0) values.put("id", password.id)
        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // entry's id.
        password.id = helper.writableDatabase.insert(TABLE, null, values).toInt()
        changed()
    }

    fun deletePassword(password: Password) {
        // Matches by id only, so an entry whose id is still 0 deletes nothing.
        helper.writableDatabase.delete(TABLE, "id = ?", arrayOf(password.id.toString()))
        changed()
    }

    fun updatePassword(password: Password) {
        // Every column but id is overwritten from the entry, for the row whose id matches.
        helper.writableDatabase.update(
            TABLE, password.toValues(), "id = ?", arrayOf(password.id.toString())
        )
        changed()
    }

    private fun Password.toValues() = ContentValues().apply {
        put("appName", appName)
        put("account", account)
        put("password", password)
        put("remark", remark)
        put("packageName", packageName)
    }

    private fun query(pattern: String?): List<Password> {
        // A null pattern lists every row. Otherwise the pattern is bound as the LIKE argument, so
        // % and _ inside it act as wildcards. Both queries sort by id descending: ids 1, 2, 3 come
        // back as 3, 2, 1.
        val cursor = if (pattern == null) {
            helper.readableDatabase.rawQuery("SELECT * FROM $TABLE ORDER BY id DESC", null)
        } else {
            helper.readableDatabase.rawQuery(
                "SELECT * FROM $TABLE WHERE appName LIKE ? ORDER BY id DESC", arrayOf(pattern)
            )
        }
        val list = ArrayList<Password>()
        // use closes the cursor even when reading a column throws.
        cursor.use {
            while (it.moveToNext()) {
                // id is not a constructor parameter, so it is set after the entry is built, from
                // the same row.
                list.add(Password(
                    it.getString(it.getColumnIndexOrThrow("appName")),
                    it.getString(it.getColumnIndexOrThrow("account")),
                    it.getString(it.getColumnIndexOrThrow("password")),
                    it.getString(it.getColumnIndexOrThrow("remark")),
                    it.getString(it.getColumnIndexOrThrow("packageName"))
                ).apply { id = it.getInt(it.getColumnIndexOrThrow("id")) })
            }
        }
        return list
    }

    private inner class PasswordListLiveData(private val pattern: String?) :
        LiveData<List<Password>>() {
        fun load() {
            // Setting value must happen on the main thread and notifies active observers at once.
            value = query(pattern)
        }

        override fun onActive() {
            // Registered before loading, so a change that arrives later reaches this list too.
            observed.add(this)
            load()
        }

        override fun onInactive() {
            // Once removed, the list no longer reloads on changes; its next onActive loads afresh.
            observed.remove(this)
        }
    }

    /**
     * The context is kept so the companion can tell whether a cached helper belongs to the current
     * context.
     */
    private class PasswordDatabase(val context: Context) :
        SQLiteOpenHelper(context, "password.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, appName TEXT NOT NULL, " +
                    "account TEXT NOT NULL, password TEXT NOT NULL, remark TEXT NOT NULL, " +
                    "packageName TEXT NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        private const val TABLE = "password"

        /** One open database for all repositories of the running application. */
        private var database: PasswordDatabase? = null

        private fun database(context: Context): PasswordDatabase {
            // A helper built for another context is closed and replaced, so only one is held at a
            // time.
            database?.takeIf { it.context == context }?.let { return it }
            database?.close()
            return PasswordDatabase(context).also { database = it }
        }

        /** The lists being observed now, in every repository. */
        private val observed = HashSet<PasswordListLiveData>()

        private fun changed() {
            // The set is copied first, because load notifies observers, and they may activate or
            // deactivate lists and change the set during the loop.
            observed.toList().forEach { it.load() }
        }
    }
}
