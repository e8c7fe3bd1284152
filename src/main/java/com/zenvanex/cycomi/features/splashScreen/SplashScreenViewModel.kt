/*
 * Holds the Compose state the splash view reads: a visibility flag that starts true and two
 * progress strings that start empty.
 */
package com.zenvanex.cycomi.features.splashScreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class SplashScreenViewModel {
    var isShowingSplashScreen: MutableState<Boolean> = mutableStateOf(true)
    var frontProgressStatusText: MutableState<String> = mutableStateOf("")
    var frontProgressPercent: MutableState<String> = mutableStateOf("")
}
