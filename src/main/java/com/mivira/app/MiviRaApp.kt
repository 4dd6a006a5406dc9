package com.mivira.app

import android.app.Application

import com.mivira.app.utils.AppLog

/**
 * Application entry: installs the crash handler first, then logs the start.
 */
class MiviRaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed before the first log so later startup crashes are caught.
        AppLog.installCrashHandler(this)
        AppLog.i("App", "started v1.0.1(2)")
    }
}
