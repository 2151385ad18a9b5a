/*
 * Splash screen that shows its layout for a fixed delay, then moves on to the main screen.
 */
package com.lanvirio.bms.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.lanvirio.bms.R
import com.lanvirio.bms.ui.base.BaseActivity
import com.lanvirio.bms.ui.main.MainActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashActivity : BaseActivity() {
    val viewModel by viewModel<SplashViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Posted on the main looper with a 2000 ms delay, so the switch happens on the UI thread.
        Handler(Looper.getMainLooper()).postDelayed( {
            intentMain()
        }, 2000)
    }

    private fun intentMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish()
    }
}
