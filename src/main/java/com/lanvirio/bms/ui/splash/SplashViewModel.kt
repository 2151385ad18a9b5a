package com.lanvirio.bms.ui.splash

import androidx.lifecycle.ViewModel

/**
 * The splash only waits, so it holds no state.
 */
class SplashViewModel : ViewModel()
