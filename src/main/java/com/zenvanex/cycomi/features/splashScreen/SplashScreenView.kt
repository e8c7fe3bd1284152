/*
 * Shows a full-screen splash while the view model's flag is true, and hides the status and
 * navigation bars for as long as it stays on screen. The splash image fills a white Box. The app
 * version and any stored contact ID are stacked at the top right, and the progress status and
 * percent are centred near the bottom. All three view model values are read through MutableState,
 * so updating them redraws this view, and setting the flag false removes the view and brings the
 * bars back.
 */
package com.zenvanex.cycomi.features.splashScreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenvanex.cycomi.R
import com.zenvanex.cycomi.features.core.LocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataKeys
import com.google.accompanist.systemuicontroller.rememberSystemUiController

@Composable
fun SplashScreenView(viewModel: SplashScreenViewModel) {
    // Reading .value here subscribes to the flag, so setting it false drops the inner view from
    // composition and runs its onDispose.
    if (viewModel.isShowingSplashScreen.value) {
        SplashScreenViewImple(viewModel = viewModel)
    }
}

@Composable
fun SplashScreenViewImple(viewModel: SplashScreenViewModel) {
    val shared = LocalDataAccessor.instance

    val context = LocalContext.current
    val appContext = context.applicationContext
    val systemUiController = rememberSystemUiController()

    // Keyed on Unit, so the bars are hidden once when the splash appears rather than on each
    // recomposition.
    DisposableEffect(Unit) {
        systemUiController.isStatusBarVisible = false
        systemUiController.isNavigationBarVisible = false
        onDispose {
            systemUiController.isStatusBarVisible = true
            systemUiController.isNavigationBarVisible = true
        }
    }
    // Children draw in order, so both text groups sit on top of the image.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // Fit scales the whole image in without cropping, so any uncovered area shows the white
        // background.
        Image(
            painter = painterResource(id = R.drawable.splash),
            contentDescription = "Splash Screen",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )

        // Together with each Text's own 8dp end padding, every line ends 16dp from the right edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 52.dp, end = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // バージョン情報
            Text(
                text = "Version: ${appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName}",
                modifier = Modifier.padding(end = 8.dp),
                color = Color(0xFF151515),
                fontSize = 9.sp,
                lineHeight = 12.sp
            )
            // コンタクトID
            shared.get(LocalDataKeys.contactId)?.let {
                // Drawn only when a contact ID is stored; with none, just the version line shows.
                Text(
                    text = "ID：${it}",
                    modifier = Modifier.padding(end = 8.dp),
                    color = Color(0xFF151515),
                    fontSize = 9.sp,
                    lineHeight = 12.sp,
                    textAlign = TextAlign.End
                )
            }
        }

        // align pins the row to the bottom of the Box, 56dp above its edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(start = 8.dp, end = 8.dp, bottom = 56.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both strings start empty, so the row shows nothing until the view model sets them.
            Text(
                text = viewModel.frontProgressStatusText.value,
                color = Color(0xFF333333),
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.width(2.dp))
            Text(
                text = viewModel.frontProgressPercent.value,
                color = Color(0xFF333333),
                fontSize = 12.sp
            )
        }
    }
}
