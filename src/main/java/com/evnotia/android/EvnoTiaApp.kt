/*
 * Application entry point; the annotation has Hilt generate its injection base class.
 */
package com.evnotia.android

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class EvnoTiaApp : Hilt_EvnoTiaApp()
