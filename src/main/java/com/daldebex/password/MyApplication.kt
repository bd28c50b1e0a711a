package com.daldebex.password

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

class MyApplication : Application() {

    companion object {
        /** The application context, for code that has no screen of its own at hand. */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        // Set in onCreate, which runs before any screen, so later readers find it set.
        context = applicationContext
    }
}
