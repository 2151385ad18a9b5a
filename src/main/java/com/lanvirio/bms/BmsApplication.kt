/*
 * Sets up app-wide services once, when the process starts. It first initializes the Parse SDK with
 * an application ID, a client key and a server, then starts Koin with three module sets.
 */
package com.lanvirio.bms

import android.app.Application

import com.parse.Parse
import com.lanvirio.bms.di.Modules

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class BmsApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Initialize Back4App
        Parse.initialize(
            Parse.Configuration.Builder(this)
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server("https://parseapi.back4app.com/")
                .build()
        )

        // Start koin
        startKoin {
            // Registers the application context in Koin so that modules can inject a Context.
            androidContext(this@BmsApplication)
            modules(
                Modules.appModule,
                Modules.viewModelModule,
                Modules.activityModule
            )
        }
    }
}
