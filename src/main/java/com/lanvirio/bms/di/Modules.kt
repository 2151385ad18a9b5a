package com.lanvirio.bms.di

import com.lanvirio.bms.data.DataManager
import com.lanvirio.bms.data.preferences.AppPreferencesManager
import com.lanvirio.bms.ui.assistance.AssistanceViewModel
import com.lanvirio.bms.ui.batteryinfo.BatteryInfoViewModel
import com.lanvirio.bms.ui.codes.CodesViewModel
import com.lanvirio.bms.ui.main.MainViewModel
import com.lanvirio.bms.ui.scan.ScanDevicesViewModel
import com.lanvirio.bms.ui.splash.SplashViewModel
import com.lanvirio.bms.utils.REQUEST_TIMER
import com.lanvirio.bms.utils.RESPONSE_TIMER

import eu.talvazo.blelibrary.BleManager

import io.reactivex.disposables.CompositeDisposable

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

object Modules {

    /**
     * One BleManager for the whole app, so a connection made on one screen is seen by the next.
     * Each view model gets its own CompositeDisposable, since it disposes it when cleared.
     */
    val appModule = module {
        single {
            BleManager(androidContext()).apply {
                setRequestTimer(REQUEST_TIMER)
                setResponseTimer(RESPONSE_TIMER)
            }
        }
        single { AppPreferencesManager(androidContext()) }
        single { DataManager(androidContext(), get()) }
        factory { CompositeDisposable() }
    }

    val viewModelModule = module {
        viewModel { SplashViewModel() }
        viewModel { MainViewModel(get(), get()) }
        viewModel { BatteryInfoViewModel(get(), get(), get()) }
        viewModel { ScanDevicesViewModel(get()) }
        viewModel { CodesViewModel(get()) }
        viewModel { AssistanceViewModel(get()) }
    }

    /**
     * The activities take all they need through their view models.
     */
    val activityModule = module { }
}
